/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利息单类型（字段 instbillctg；付息计划的 intway 同值）
 */
public enum InterestbillctgEnum {
    /** 付息 */
    PAYINTEREST("payinterest", "付息", "InterestbillctgEnum_0"),
    /** 还本付息 */
    PAYPRINANDINTE("payprinandinte", "还本付息", "InterestbillctgEnum_1"),
    /** 预扣息 */
    PREPAYINT("prepayint", "预扣息", "InterestbillctgEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    InterestbillctgEnum(String value, String name, String resKey) {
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

    /** 是否付息 */
    public static boolean isPayinterst(String instBillCtg) {
        return PAYINTEREST.value.equals(instBillCtg);
    }

    /** 是否还本付息 */
    public static boolean isPayprinandinte(String instBillCtg) {
        return PAYPRINANDINTE.value.equals(instBillCtg);
    }
}
