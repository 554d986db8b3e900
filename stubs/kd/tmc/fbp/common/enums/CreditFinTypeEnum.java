/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 授信额度占用的授信主体类型
 */
public enum CreditFinTypeEnum {
    /** 组织 */
    ORG("org", "组织", "CreditFinTypeEnum_0"),
    /** 金融机构 */
    FINORG("finorg", "金融机构", "CreditFinTypeEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    CreditFinTypeEnum(String value, String name, String resKey) {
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
