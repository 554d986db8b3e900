/*
 * Holds the single stored value of the lender nature field, ingroup, with its localized display
 * name; BusinessHelper.isOutGroup compares a bill's lendernature against this value.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 贷款人性质（字段 lendernature）
 */
public enum LenderNatureEnum {
    /** 集团内 */
    INGROUP("ingroup", "集团内", "LenderNatureEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    LenderNatureEnum(String value, String name, String resKey) {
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
