/*
 * Lists the four business states of draw and repay applications, each with its stored value and a
 * display name loaded by resource key.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 提款申请、还款申请的业务状态（字段 businessstatus / bizstatus）
 */
public enum ApplyBusinessStatusEnum {
    /** 已申请 */
    APPLY("apply", "已申请", "ApplyBusinessStatusEnum_0"),
    /** 办理中 */
    HANDING("handing", "办理中", "ApplyBusinessStatusEnum_1"),
    /** 已办理 */
    HANDED("handed", "已办理", "ApplyBusinessStatusEnum_2"),
    /** 未办理 */
    NOTHAND("nothand", "未办理", "ApplyBusinessStatusEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    ApplyBusinessStatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** 存储值 */
    public String getValue() {
        // Returns the exact string held in the stored field, for example handed for HANDED.
        return value;
    }

    /** 显示名称 */
    public String getName() {
        // Looked up on every call under tmc-cfm-common, with the Chinese text as the default.
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
