/*
 * Reverses the push when draw applications are unaudited: each application's status goes back to
 * the applying state, and every loan bill linked to it is deleted through the loan bill delete
 * operation.
 */
package kd.tmc.cfm.business.opservice.drawapply;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.operate.LoanBillOperate;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 提款申请单反审核服务类
 */
public class DrawApplyBillUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // businessstatus is loaded because doDelLoanBill writes it.
        List<String> selector = super.getSelector();
        selector.add("businessstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject drawApplyBill : dataEntities) {
            doDelLoanBill(drawApplyBill);
        }
    }


    private void doDelLoanBill(DynamicObject drawApplyBill) {
        //  业务状态变更为“受理中”
        drawApplyBill.set("businessstatus", ApplyBusinessStatusEnum.APPLY.getValue());
        Object[] loanIds = LoanBillRepository.queryLoanBillIdByDrawApply(drawApplyBill.getLong("id"));
        // The delete runs only when at least one linked loan bill id was found.
        if (EmptyUtil.isNoEmpty(loanIds)) {
            LoanBillOperate.delete(loanIds, OperateOption.create());
        }
    }


}
