/*
 * Defines the three stored write-off states with localized display names and two static tests that
 * take the raw stored string.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 冲销状态（字段 writeoffstatus）
 */
public enum WriteOffStatusEnum {
    /** 未冲销 */
    NO_WRITEOFF("nowriteoff", "未冲销", "WriteOffStatusEnum_0"),
    /** 部分冲销 */
    PART_WRITEOFF("partwriteoff", "部分冲销", "WriteOffStatusEnum_1"),
    /** 已冲销 */
    WRITEOFF("writeoff", "已冲销", "WriteOffStatusEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    WriteOffStatusEnum(String value, String name, String resKey) {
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

    /** 是否已完全冲销 */
    public static boolean isCompleteWriteOff(String status) {
        // Only the full write-off value matches; partwriteoff gives false here.
        return WRITEOFF.value.equals(status);
    }

    /** 是否已有冲销（部分或全部） */
    public static boolean isHasWriteOff(String status) {
        // Either partial or full write-off gives true; nowriteoff, null or any other string gives
        // false.
        return PART_WRITEOFF.value.equals(status)
                || WRITEOFF.value.equals(status);
    }
}
