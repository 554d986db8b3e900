/*
 * Looks up the credit type configured on a financing product in the cfm_finproduct base data. A
 * missing or zero product id, a product that is not found and a product with no credit type all
 * return null.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 融资品种（基础资料 cfm_finproduct）帮助类
 */
public class CfmFinVarietyHelper {

    private static final String FIN_VARIETY = "cfm_finproduct";

    private CfmFinVarietyHelper() {
    }

    /**
     * 融资品种对应的授信品种（字段 credittype）id，没有则 null
     */
    public static Long getCreditTypeByFinVarietyId(Long finVarietyId) {
        // Both null and 0 are treated as "no product", so no load is made for them.
        if (finVarietyId == null || finVarietyId == 0L) {
            return null;
        }
        DynamicObject finVariety = TmcDataServiceHelper.loadSingle(finVarietyId, FIN_VARIETY);
        if (finVariety == null) {
            return null;
        }
        // The credit type is read as a raw id, and 0 is turned into null so callers test for a
        // single "none" value.
        long creditTypeId = finVariety.getLong("credittype_id");
        return creditTypeId == 0L ? null : creditTypeId;
    }
}
