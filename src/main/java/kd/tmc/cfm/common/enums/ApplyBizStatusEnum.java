/*
 * Maps each contract application business status to its stored value and to a display name loaded
 * by resource key.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 合同申请单业务状态（字段 bizstatus）
 */
public enum ApplyBizStatusEnum {
    /** 办理中 */
    HANDING("handing", "办理中", "ApplyBizStatusEnum_0"),
    /** 已完成 */
    DONE("done", "已完成", "ApplyBizStatusEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    ApplyBizStatusEnum(String value, String name, String resKey) {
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
        // The name is looked up again on every call, so it follows the current language. The
        // Chinese text is only the default.
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
