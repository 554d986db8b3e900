/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计息方法
 */
public enum IntCalMethodEnum {
    /** 按累计余额计息 */
    totalcallint("totalcallint", "按累计余额计息", "IntCalMethodEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    IntCalMethodEnum(String value, String name, String resKey) {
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
