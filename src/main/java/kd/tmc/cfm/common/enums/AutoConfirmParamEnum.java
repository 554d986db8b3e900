/*
 * Names the single option of the auto-confirm application parameter, the accrued interest bill,
 * with its stored value and display name.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 应用参数“自动确认的操作”（cfm001 / cim001 多选）的选项
 */
public enum AutoConfirmParamEnum {
    /** 预提利息单 */
    PREINTEREST("preinterest", "预提利息单", "AutoConfirmParamEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    AutoConfirmParamEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** 存储值 */
    public String getValue() {
        // Returns the stored option value, preinterest.
        return value;
    }

    /** 显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
