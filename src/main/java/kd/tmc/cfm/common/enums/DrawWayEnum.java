/*
 * Holds the single draw way, drawing once, with the stored value once and a display name loaded by
 * resource key.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 提款方式（字段 drawway）
 */
public enum DrawWayEnum {
    /** 一次提款 */
    ONCE("once", "一次提款", "DrawWayEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    DrawWayEnum(String value, String name, String resKey) {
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
        // Looked up on every call, with the Chinese text as the default.
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
