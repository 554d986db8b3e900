/*
 * Defines the two stored values of the initialization status field, each with a Chinese display
 * text and a resource key; getName loads the display text through ResManager in the tmc-cfm-common
 * project, passing the Chinese literal as the default text.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 期初单初始化状态（字段 initstatus）
 */
public enum InitStatusEnum {
    /** 初始化中 */
    INITING("initing", "初始化中", "InitStatusEnum_0"),
    /** 已初始化 */
    INITED("inited", "已初始化", "InitStatusEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    InitStatusEnum(String value, String name, String resKey) {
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
