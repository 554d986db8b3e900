/*
 * Audits repayment application bills by first marking each one as being handled and then running
 * the push-to-repayment operation on the whole batch in one call. The fields loaded beforehand
 * cover what that push reads from the bill and its loan entries, including payee data and the
 * creator.
 */
package kd.tmc.cfm.business.opservice.repayapply;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class RepayApplyBillAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Extends the base field list so the loaded bills carry the loan entry, interest, payee
        // and handler fields.
        List<String> sic = super.getSelector();
        sic.add("businessstatus");
        sic.add("loans");
        sic.add("e_loanbill");
        sic.add("isratio");
        sic.add("isrelcash");
        sic.add("amount");
        sic.add("instamt");
        sic.add("totalamt");
        sic.add("e_repayamount");
        sic.add("e_ispayinst");
        sic.add("e_preintamt");
        sic.add("e_combineinst");
        sic.add("loancontractbill");
        sic.add("prerepaydate");
        sic.add("businessstatus");
        sic.add("e_calintamt");
        sic.add("intdetail");
        sic.add("intdetail_tag");
        // 债券回购新增字段
        sic.add("payeetype");
        sic.add("payee");
        sic.add("payeetext");
        sic.add("payeeaccttext");
        sic.add("payeebank");
        sic.add("accountbank");
        sic.add("isbuyback");
        // 经办人
        sic.add("creator");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject repayApplyBill : dataEntities) {
            // 设置状态
            repayApplyBill.set("businessstatus", ApplyBusinessStatusEnum.HANDING.getValue());
        }
        // This runs only after every bill's status has been set. The entity name is fixed, so the
        // push is always addressed to cfm_repayapplybill, whatever type the bills actually have.
        TmcOperateServiceHelper.execOperate("push2repay", "cfm_repayapplybill", dataEntities, OperateOption.create());
    }
}
