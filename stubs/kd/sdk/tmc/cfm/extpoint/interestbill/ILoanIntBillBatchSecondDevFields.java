/* Stand-in of the Kingdee extension-point SDK (kd.sdk), which cannot be had: the extension interface as its callers use it. */
package kd.sdk.tmc.cfm.extpoint.interestbill;

import kd.bos.dataentity.entity.DynamicObject;

/** 扩展点：批量下推利息单时，二次开发字段赋值 */
public interface ILoanIntBillBatchSecondDevFields {
    /**
     * @param batchIntBill  批量利息单
     * @param loanBillEntry 批量利息单分录
     * @param targetIntBill 下推生成的利息单
     */
    void loanIntBillBatchSecondDevFields(DynamicObject batchIntBill, DynamicObject loanBillEntry,
                                         DynamicObject targetIntBill);
}
