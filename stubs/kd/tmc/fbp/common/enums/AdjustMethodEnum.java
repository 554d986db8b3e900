/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 付息日/重定价日遇节假日的调整方式
 */
public enum AdjustMethodEnum {
    /** 不调整 */
    no_adjust("no_adjust", "不调整", "AdjustMethodEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    AdjustMethodEnum(String value, String name, String resKey) {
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
