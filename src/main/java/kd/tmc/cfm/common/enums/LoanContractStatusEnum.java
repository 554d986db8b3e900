/*
 * Defines the four stored contract status values with localized display names and a static test
 * for the closed state that takes the raw stored string.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 合同状态（字段 contractstatus）
 */
public enum LoanContractStatusEnum {
    /** 登记 */
    REGISTER("register", "登记", "LoanContractStatusEnum_0"),
    /** 已登记 */
    REGISTERED("registered", "已登记", "LoanContractStatusEnum_1"),
    /** 执行中 */
    EXECUTING("executing", "执行中", "LoanContractStatusEnum_2"),
    /** 已结束 */
    CLOSED("closed", "已结束", "LoanContractStatusEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    LoanContractStatusEnum(String value, String name, String resKey) {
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

    /** 是否已结束 */
    public static boolean isClosed(String contractStatus) {
        // Calling equals on the constant's value keeps a null status from throwing; null or any
        // other status gives false.
        return CLOSED.value.equals(contractStatus);
    }
}
