/*
 * Defines the four stored operation types of an accrual bill, with localized display names and one
 * static test per type. Each test takes the raw operatetype string read from a bill.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预提单操作类型（字段 operatetype）
 */
public enum PreIntOperateTypeEnum {
    /** 预提 */
    PREINT("preint", "预提", "PreIntOperateTypeEnum_0"),
    /** 冲销 */
    WRITEOFFINT("writeoffint", "冲销", "PreIntOperateTypeEnum_1"),
    /** 补提 */
    SUPINT("supint", "补提", "PreIntOperateTypeEnum_2"),
    /** 红冲 */
    REVERSEINT("reverseint", "红冲", "PreIntOperateTypeEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    PreIntOperateTypeEnum(String value, String name, String resKey) {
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

    /** 是否预提 */
    public static boolean isPreInt(String operateType) {
        // All four tests call equals on the constant's value, so a null or unrecognized operate
        // type gives false for every test. The four tests can never all be true at once: each
        // compares against a different fixed string.
        return PREINT.value.equals(operateType);
    }

    /** 是否补提 */
    public static boolean isSupInt(String operateType) {
        return SUPINT.value.equals(operateType);
    }

    /** 是否冲销 */
    public static boolean isWriteOffInt(String operateType) {
        return WRITEOFFINT.value.equals(operateType);
    }

    /** 是否红冲 */
    public static boolean isReverseInt(String operateType) {
        return REVERSEINT.value.equals(operateType);
    }
}
