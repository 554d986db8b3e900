/*
 * Subclass of LoanBillUnConfirmService that overrides only clearConfirmInfo, so the rest of the
 * unaudit flow comes from the parent. Only whether the variable back is empty matters, not its
 * value.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 放款单反审核：如取消确认，撤销审核自动确认时写下的提款状态、确认信息及提款申请单状态，再刷新合同；
 * 确认信息按操作变量back是否为空分别清除为反审核或退回
 */
public class LoanBillUnAuditService extends LoanBillUnConfirmService {

    @Override
    protected void clearConfirmInfo(List<DynamicObject> loanBills) {
        if (EmptyUtil.isEmpty(getOperationVariable().get("back"))) {
            BusinessHelper.clearConfirmInfoForUnAudit(loanBills);
        } else {
            BusinessHelper.clearConfirmInfoForBack(loanBills);
        }
    }
}
