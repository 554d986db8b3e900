/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 投资品种的投资类型（investtype）
 */
public enum InvestTypeEnum {
    /** 定期存款 */
    FIXED("fixed", "定期存款", "InvestTypeEnum_0"),
    /** 通知存款 */
    NOTICE("notice", "通知存款", "InvestTypeEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    InvestTypeEnum(String value, String name, String resKey) {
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

    /** 是否定期存款 */
    public static boolean isFixed(String investType) {
        return FIXED.value.equals(investType);
    }

    /** 是否通知存款 */
    public static boolean isNotice(String investType) {
        return NOTICE.value.equals(investType);
    }
}
