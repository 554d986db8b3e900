/*
 * When repayment application bills are unaudited, looks up the repayment bills linked to each one,
 * deletes them, and sets the application's business status back to the apply value. getSelector
 * loads the business status field so that process can write it.
 */
package kd.tmc.cfm.business.opservice.repayapply;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.operate.RepaymentBillOperate;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款申请单撤销后，联动删除还款单
 *
 */
public class RepayApplyBillUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // The business status field is added to the inherited field list because doDelRepayBill
        // sets it on each entity.
        List<String> sic = super.getSelector();
        sic.add("businessstatus");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject repayApplyBill : dataEntities) {
            doDelRepayBill(repayApplyBill);
        }
    }

    /**
     * 删除还款单
     *
     * @param repayApplyBill
     */
    private void doDelRepayBill(DynamicObject repayApplyBill) {
        Object[] repayIds = RepaymentBillRepository.queryRepaymentBillIdByRepayApply(repayApplyBill.getPkValue());
        // With no linked repayment bills, nothing is deleted and the status is left unchanged.
        if (EmptyUtil.isNoEmpty(repayIds)) {
            RepaymentBillOperate.delete(repayIds, OperateOption.create());
            repayApplyBill.set("businessstatus", ApplyBusinessStatusEnum.APPLY.getValue());
        }
    }
}
