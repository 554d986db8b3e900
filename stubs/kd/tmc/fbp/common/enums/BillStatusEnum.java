/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态（字段 billstatus）
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A", "暂存", "BillStatusEnum_0"),
    /** 已提交 */
    SUBMIT("B", "已提交", "BillStatusEnum_1"),
    /** 已审核 */
    AUDIT("C", "已审核", "BillStatusEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    BillStatusEnum(String value, String name, String resKey) {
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

    /** 是否已审核 */
    public static boolean isAudit(String billStatus) {
        return AUDIT.value.equals(billStatus);
    }

    /** 是否暂存 */
    public static boolean isSave(String billStatus) {
        return SAVE.value.equals(billStatus);
    }

    /** 是否已提交 */
    public static boolean isSubmit(String billStatus) {
        return SUBMIT.value.equals(billStatus);
    }
}
