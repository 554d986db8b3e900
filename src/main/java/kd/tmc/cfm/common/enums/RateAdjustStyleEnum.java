/*
 * Holds the single stored rate adjustment style, cycle, with its localized display name and a
 * static test on the raw stored string.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率调整方式（字段 rateadjuststyle）
 */
public enum RateAdjustStyleEnum {
    /** 周期调整 */
    CYCLE("cycle", "周期调整", "RateAdjustStyleEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    RateAdjustStyleEnum(String value, String name, String resKey) {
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

    /** 是否周期调整 */
    public static boolean isCycle(String style) {
        // Calling equals on the constant's value makes a null style give false rather than
        // throwing an exception.
        return CYCLE.value.equals(style);
    }
}
