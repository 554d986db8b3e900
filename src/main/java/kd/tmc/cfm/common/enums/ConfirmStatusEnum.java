/*
 * Lists the four confirm states of a bill and offers a check for three of them; REGISTRYING has no
 * check method.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 确认状态（字段 confirmstatus）
 */
public enum ConfirmStatusEnum {
    /** 登记中 */
    REGISTRYING("registrying", "登记中", "ConfirmStatusEnum_0"),
    /** 待确认 */
    WAITCONFIRM("waitconfirm", "待确认", "ConfirmStatusEnum_1"),
    /** 已确认 */
    YETCONFIRM("yetconfirm", "已确认", "ConfirmStatusEnum_2"),
    /** 已退回 */
    YETRETURN("yetreturn", "已退回", "ConfirmStatusEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    ConfirmStatusEnum(String value, String name, String resKey) {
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

    /** 是否已确认 */
    public static boolean isYetconfirm(String confirmStatus) {
        // Each check calls equals on the constant's value, so null or an unknown status is false
        // for all three checks. A value written in a different case does not match either.
        return YETCONFIRM.value.equals(confirmStatus);
    }

    /** 是否待确认 */
    public static boolean isWaitconfirm(String confirmStatus) {
        return WAITCONFIRM.value.equals(confirmStatus);
    }

    /** 是否已退回 */
    public static boolean isYetreturn(String confirmStatus) {
        return YETRETURN.value.equals(confirmStatus);
    }
}
