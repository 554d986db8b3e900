/*
 * Defines the three stored settlement center acceptance states, addnew, submit and accept, each
 * with a Chinese display text and resource key localized through ResManager in the tmc-cfm-common
 * project.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 结算中心受理状态（字段 settlestatus）
 */
public enum SettleCenterStatusEnum {
    /** 新增 */
    ADDNEW("addnew", "新增", "SettleCenterStatusEnum_0"),
    /** 已提交 */
    SUBMIT("submit", "已提交", "SettleCenterStatusEnum_1"),
    /** 已受理 */
    ACCEPT("accept", "已受理", "SettleCenterStatusEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    SettleCenterStatusEnum(String value, String name, String resKey) {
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
