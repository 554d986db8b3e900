/* Stand-in of the Kingdee extension-point SDK (kd.sdk), which cannot be had: the extension interface as its callers use it. */
package kd.sdk.tmc.cfm.extpoint.preinst;

import kd.bos.dataentity.entity.DynamicObject;

/** 扩展点：批量下推预提单时，二次开发字段赋值 */
public interface IPreIntBillBatchSecondDevFields {
    /**
     * @param batchIntBill  批量预提单
     * @param loanBillEntry 批量预提单分录
     * @param targetIntBill 下推生成的预提单
     */
    void preIntBillBatchSecondDevFields(DynamicObject batchIntBill, DynamicObject loanBillEntry,
                                        DynamicObject targetIntBill);
}
