/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.constant.Constants;

/** 资金云公共提示 */
public class TmcBizResource {
    public TmcBizResource() {
    }

    /** 金额字段超出最大值 */
    public String checkAmountMaxValue(String fieldName) {
        return ResManager.loadKDString("%1$s不能大于%2$s。", "TmcBizResource_0", "tmc-fbp-common", fieldName,
                Constants.MAX_AMOUNT.toPlainString());
    }
}
