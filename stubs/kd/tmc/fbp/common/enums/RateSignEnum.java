/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率浮动方向（字段 ratesign）
 */
public enum RateSignEnum {
    /** 减 */
    SUBTRACT("subtract", "减", "RateSignEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    RateSignEnum(String value, String name, String resKey) {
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
}
