/*
 * Defines the two repayment states of a repayment plan row, stored as the strings "0" and "1",
 * with localized display names and a test for the paid state.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 还款计划行的执行状态（字段 repaystate，0 未执行）
 */
public enum RepayStateEnum {
    /** 未还款 */
    UNPAY("0", "未还款", "RepayStateEnum_0"),
    /** 已还款 */
    PAYED("1", "已还款", "RepayStateEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    RepayStateEnum(String value, String name, String resKey) {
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

    /** 是否已还款 */
    public static boolean isPayed(String repayState) {
        // Compares against the string "1"; "0", null or any other string gives false, so the check
        // only ever recognizes the paid state.
        return PAYED.value.equals(repayState);
    }
}
