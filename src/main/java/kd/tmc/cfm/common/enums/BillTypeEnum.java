/*
 * Holds the single business type of batch interest bills, paying interest, with the stored value
 * loan and a localized name.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量利息单的业务类型（字段 biztype）
 */
public enum BillTypeEnum {
    /** 付息 */
    LOAN("loan", "付息", "BillTypeEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    BillTypeEnum(String value, String name, String resKey) {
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
        // Resolved on every call, with the Chinese text as the default.
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
