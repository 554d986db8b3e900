/*
 * Gives the four draw and repay states of a loan bill, with stored values and names, plus a check
 * for three of them; ALLPAYMENT has no check.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 放款单的提款/还款状态（字段 drawtype）
 */
public enum DrawTypeEnum {
    /** 已提款 */
    DRAWED("drawed", "已提款", "DrawTypeEnum_0"),
    /** 部分还款 */
    PARTPAYMENT("partpayment", "部分还款", "DrawTypeEnum_1"),
    /** 已还款 */
    ALLPAYMENT("allpayment", "已还款", "DrawTypeEnum_2"),
    /** 已结清 */
    CLOSEOUT("closeout", "已结清", "DrawTypeEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    DrawTypeEnum(String value, String name, String resKey) {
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
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }

    /** 是否已结清 */
    public static boolean isCloseout(String drawType) {
        // Each check matches one exact value only. For example, a partpayment bill is neither
        // closeout nor drawed, and null matches none of them.
        return CLOSEOUT.value.equals(drawType);
    }

    /** 是否已提款 */
    public static boolean isDrawed(String drawType) {
        return DRAWED.value.equals(drawType);
    }

    /** 是否部分还款 */
    public static boolean isPartpayment(String drawType) {
        return PARTPAYMENT.value.equals(drawType);
    }
}
