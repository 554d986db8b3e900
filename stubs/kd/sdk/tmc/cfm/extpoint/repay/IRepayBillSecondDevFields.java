/* Stand-in of the Kingdee extension-point SDK (kd.sdk), which cannot be had: the extension interface as its callers use it. */
package kd.sdk.tmc.cfm.extpoint.repay;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** 扩展点：还款单提交时，给出要带到下游的二次开发字段值 */
public interface IRepayBillSecondDevFields {
    /**
     * @param repayBill 还款单
     * @return 字段名 -> 值
     */
    Map<String, Object> repayBillSecondDevFields(DynamicObject repayBill);
}
