/*
 * Holds one operate type of accrued interest bills, accrual, with the stored value preint and a
 * localized name.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 当前业务类型，预提单的操作类型（operatetype）取值
 */
public enum CurrentBizTypeEnum {
    /** 预提 */
    PREINT("preint", "预提", "CurrentBizTypeEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    CurrentBizTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** 存储值 */
    public String getValue() {
        // Returns preint, the string an operatetype field holds for accrual.
        return value;
    }

    /** 显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
