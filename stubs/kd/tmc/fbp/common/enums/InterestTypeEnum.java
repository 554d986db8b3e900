/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率类型（字段 interesttype）
 */
public enum InterestTypeEnum {
    /** 固定利率 */
    FIXED("fixed", "固定利率", "InterestTypeEnum_0"),
    /** 浮动利率 */
    FLOAT("float", "浮动利率", "InterestTypeEnum_1"),
    /** 协议利率 */
    AGREE("agree", "协议利率", "InterestTypeEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    InterestTypeEnum(String value, String name, String resKey) {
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
        return ResManager.loadKDString(name, resKey, "tmc-fbp-common");
    }

    /** 是否浮动利率 */
    public static boolean isFloat(String interestType) {
        return FLOAT.value.equals(interestType);
    }
}
