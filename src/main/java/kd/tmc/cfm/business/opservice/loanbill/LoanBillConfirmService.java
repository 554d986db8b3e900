/*
 * Confirms a batch of loan bills. `process` marks each bill as drawn, fills in confirmation data
 * and moves the linked draw applications to the handed status. It then saves the bills. The
 * `beforeCommit` hook writes the confirmed bills back to their loan contracts, and `afterProcess`
 * handles the bills' attachments once the parent's after-processing has run.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class LoanBillConfirmService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(LoanBillConfirmService.class);

    @Override
    public List<String> getSelector() {
        // Builds on the parent's field list instead of a new one, so the base operation still
        // loads its own fields along with the confirmation, party, contract and draw-application
        // fields used below.
        List<String> selector = super.getSelector();
        selector.add("drawtype");
        selector.add("sourcebillid");
        selector.add("confirmstatus");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("accountbank");
        selector.add("loaneracctbank");
        selector.add("calculaterateamount");
        selector.add("notrepayamount");
        selector.add("amount");
        selector.add("drawamount");
        selector.add("amount");
        selector.add("drawamount");
        selector.add("productfactory");
        selector.add("isinit");
        selector.add("lendernature");
        selector.add("creditorg");
        selector.add("creditor");
        selector.add("creditortype");
        selector.add("textcreditor");
        selector.add("debtortype");
        selector.add("debtor");
        selector.add("textdebtor");
        selector.add("loancontractbill");
        selector.add("loantype");
        selector.add("drawapplybill");
        selector.add("datasource");//数据来源
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Sets the drawn type on each bill before the helpers run, so the save below persists it
        // together with the confirmation data.
        for (DynamicObject loanBill : dataEntities) {
            loanBill.set("drawtype", DrawTypeEnum.DRAWED.getValue());
        }
        // Arrays.asList is a fixed-size view backed by the same array, so changes the helpers make
        // to these bills are the ones saved from `dataEntities`.
        List<DynamicObject> loanBills = Arrays.asList(dataEntities);
        BusinessHelper.fillConfirmInfo(loanBills);
        // Uses each bill's `drawapplybill` reference to find records of `cfm_draw_apply` and sets
        // their business status to handed.
        CfmBillCommonHelper.updateApplyBizStatus(loanBills,"drawapplybill","cfm_draw_apply", ApplyBusinessStatusEnum.HANDED.getValue());
        // Saves only after the draw type, confirmation info and application status steps above
        // have all run.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Builds one write-back parameter from all bills in the batch and applies the
        // contract-update write-back type, so contract figures follow the confirmed bills.
        LoanWriteBackHelper.writeBack(LoanWriteParam.buildLoanBill(Arrays.asList(dataEntities), LoanWBTypeEnum.UPDATECONTRACT));
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Runs the parent's after-processing before the attachments are handled.
        super.afterProcess(dataEntities);
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }
}
