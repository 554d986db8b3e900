/* Stand-in of the Kingdee extension-point SDK (kd.sdk), which cannot be had: the extension interface as its callers use it. */
package kd.sdk.tmc.cfm.extpoint.repayapply;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** 扩展点：还款申请下推还款单时，给出二次开发字段值 */
public interface IRepayApplyBillSecondDevFields {
    /**
     * @param repayApplyBill 还款申请单
     * @return 字段名 -> 值
     */
    Map<String, Object> repayApplyBillSecondDevFields(DynamicObject repayApplyBill);
}
