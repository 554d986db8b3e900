/*
 * Gives the two extension states of a contract, extended and not extended, each with a stored
 * value and a display name.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 合同展期状态（字段 extendstatus）
 */
public enum ContractExtendStatusEnum {
    /** 已展期 */
    AUDIT("audit", "已展期", "ContractExtendStatusEnum_0"),
    /** 未展期 */
    NOT("not", "未展期", "ContractExtendStatusEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    ContractExtendStatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** 存储值 */
    public String getValue() {
        // The stored values are audit and not, not the display words.
        return value;
    }

    /** 显示名称 */
    public String getName() {
        // Localized on every call from its resource key.
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
