/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * 应用参数。参数是表单 "tmc_appparam" 的对象：app（应用标识）、org（组织，0 或空为所有组织）、
 * key（参数名）、value（参数值）。组织自己的参数优先；未设置的参数取默认值（false / ""）。
 */
public class TmcParameterHelper {
    private static final String PARAM_FORM = "tmc_appparam";

    public static boolean getAppBoolParameter(String appId, long orgId, String paramKey) {
        return Values.toBool(getAppStringParameter(appId, orgId, paramKey));
    }

    public static String getAppStringParameter(String appId, long orgId, String paramKey) {
        DynamicObject param = find(appId, orgId, paramKey);
        if (param == null) {
            param = find(appId, 0L, paramKey);
        }
        return param == null ? "" : param.getString("value");
    }

    private static DynamicObject find(String appId, long orgId, String paramKey) {
        for (DynamicObject param : Store.rows(PARAM_FORM)) {
            if (appId.equals(param.getString("app")) && paramKey.equals(param.getString("key"))
                    && param.getLong("org") == orgId) {
                return param;
            }
        }
        return null;
    }
}
