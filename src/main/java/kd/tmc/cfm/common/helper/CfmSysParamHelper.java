/*
 * Reads parameters of the cfm application for one organisation through the shared TMC parameter
 * helper. It splits a comma-separated multi-select value into a list and parses an amount
 * parameter. Missing or blank values give an empty list or zero rather than null.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资管理应用参数（应用 cfm）
 */
public class CfmSysParamHelper {

    /** 融资管理应用标识 */
    private static final String CFM_APP = "cfm";

    private CfmSysParamHelper() {
    }

    /**
     * 多选参数的选中值（以逗号分隔保存）
     */
    public static Collection<String> getParameterComboxs(long orgId, String paramKey) {
        // The value comes back as a comma-joined string; a blank or missing value returns a new
        // empty list.
        String value = TmcParameterHelper.getAppStringParameter(CFM_APP, orgId, paramKey);
        List<String> values = new ArrayList<>();
        if (EmptyUtil.isEmpty(value)) {
            return values;
        }
        // Items are trimmed and blank ones dropped, so " a, ,b" yields [a, b].
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                values.add(item.trim());
            }
        }
        return values;
    }

    public static boolean getAppBoolParameter(long orgId, String paramKey) {
        return TmcParameterHelper.getAppBoolParameter(CFM_APP, orgId, paramKey);
    }

    /**
     * 金额参数，未设置时为 0
     */
    public static BigDecimal getAppBigDecimalParameter(long orgId, String paramKey) {
        // An unset parameter and unparsable text both come back as zero, so a value such as
        // "1,000" reads as 0 while " 1000 " reads as 1000.
        String value = TmcParameterHelper.getAppStringParameter(CFM_APP, orgId, paramKey);
        if (EmptyUtil.isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
