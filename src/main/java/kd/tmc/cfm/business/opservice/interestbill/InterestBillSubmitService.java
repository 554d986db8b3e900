/*
 * Submits interest bills in a fixed sequence on the same array: fill the fields to save, clear
 * each bill's return reason, compute interest with InterestCalService, handle attachments, then
 * write back the repayment plan. Because the write-back comes last, it runs on bills whose
 * interest has already been calculated in this call. getSelector loads header fields plus
 * per-entry fields under the entrys prefix so the calculation step has the entry rows available.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * description: 接息单提交服务
 */
public class InterestBillSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> ias = super.getSelector();
        ias.add("sourcebillid");
        ias.add("predictinstamt");
        ias.add("actualinstamt");
        ias.add("endinstdate");
        ias.add("entrys");
        ias.add("billstatus");
        ias.add("confirmratedate");
        ias.add("lookdays");
        // Entry-row fields use the entrys. prefix, for example entrys.instamt, so each interest
        // entry's dates, principal, rate and amounts are loaded along with the header.
        ias.add("entrys.seq");
        ias.add("entrys.inststartdate");
        ias.add("entrys.instenddate");
        ias.add("entrys.instdays");
        ias.add("entrys.instprincipalamt");
        ias.add("entrys.rate");
        ias.add("entrys.ratetrandays");
        ias.add("entrys.instamt");
        ias.add("entrys.instctg");
        ias.add("entrys.floatint");
        ias.add("entrys.floatrate");
        ias.add("entrys.curtotalint");
        ias.add("entrys.totalint");
        ias.add("datasource");
        ias.add("org");
        ias.add("creditorg");
        ias.add("registorg");
        ias.add("returnreason");
        ias.add("textcreditor");
        ias.add("textdebtor");
        ias.add("creditor");
        ias.add("creditortype");
        ias.add("debtortype");
        ias.add("debtor");
        ias.add("lendernature");
        ias.add("calcoverint");
        ias.add("instbillctg");
        ias.add("repaymentid");
        ias.add("loaneracctbank");
        ias.add("lendernature");
        return ias;
    }

    /**
     * 处理接息单-提交
     *
     * @param dataEntities
     * @throws KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 处理需保存字段
        CfmBillCommonHelper.setNeedSaveFieldValue(dataEntities);
        // 提交时，清除退回原因的值
        for (DynamicObject interestEntity : dataEntities) {
            // Done for every bill before interest is calculated, so a resubmitted bill no longer
            // carries the reason it was previously returned.
            BusinessHelper.clearReturnreason(interestEntity);
        }
        // 计息,接息单自动计息
        new InterestCalService().process(dataEntities);
        // 处理附件
        CfmAttachmentHelper.dealAttachment(dataEntities);
        // 回写还款计划
        InterestServiceHelper.writeBackRePayment(dataEntities);
    }

}
