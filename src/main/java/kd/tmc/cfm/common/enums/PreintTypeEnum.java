/*
 * Holds the single stored interest type of a batch accrual bill, preint, with its localized
 * display name and a static test on the raw stored string.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量预提单的利息类型（字段 interesttype）
 */
public enum PreintTypeEnum {
    /** 预提利息 */
    PREINT("preint", "预提利息", "PreintTypeEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    PreintTypeEnum(String value, String name, String resKey) {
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

    /** 是否预提利息 */
    public static boolean isPreInt(String interestType) {
        // Comparing from the constant's value means a null interest type gives false rather than
        // throwing.
        return PREINT.value.equals(interestType);
    }
}
