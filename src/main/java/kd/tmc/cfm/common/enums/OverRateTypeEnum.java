/*
 * Holds the single stored value of the overdue rate type field, percent, with its localized
 * display name and a static test on the raw stored string.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 逾期利率类型（字段 overratetype）
 */
public enum OverRateTypeEnum {
    /** 按比例上浮 */
    PERCENT("percent", "按比例上浮", "OverRateTypeEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    OverRateTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** 存储值 */
    public String getValue() {
        return value;
    }

    /** 显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }

    /** 是否按比例上浮 */
    public static boolean isPercent(String overRateType) {
        // Comparing from the constant's value makes a null type give false instead of throwing.
        return PERCENT.value.equals(overRateType);
    }
}
