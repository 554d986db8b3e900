/*
 * Maps three guarantee ways to the numeric string codes held in the multi-select guarantee field,
 * each with a display name.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 担保方式（多选字段 guarantee 中的编码，与 GuaranteeWayEnum 的数字编码一致）
 */
public enum GuaranteeEnum {
    /** 保证 */
    ENSURE("2", "保证", "GuaranteeEnum_0"),
    /** 抵押 */
    MORTGAGE("3", "抵押", "GuaranteeEnum_1"),
    /** 质押 */
    PLEDGE("4", "质押", "GuaranteeEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    GuaranteeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** 存储值 */
    public String getValue() {
        // The codes are the strings 2, 3 and 4, and there is no 1 here. Compare them as strings,
        // since they are not numbers.
        return value;
    }

    /** 显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
