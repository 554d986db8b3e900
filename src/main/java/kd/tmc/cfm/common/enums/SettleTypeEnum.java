/*
 * Holds the single stored interest type of an entry row, jx, with its Chinese display text
 * localized through ResManager in the tmc-cfm-common project.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利息类型（分录字段 inttype）
 */
public enum SettleTypeEnum {
    /** 结息 */
    JX("jx", "结息", "SettleTypeEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    SettleTypeEnum(String value, String name, String resKey) {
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
}
