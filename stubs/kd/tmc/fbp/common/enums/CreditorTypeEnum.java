/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 债权人/债务人类型（字段 creditortype / debtortype / gcreditortype）。
 * 常量名为存储值的大写（调用方用 valueOf(value.toUpperCase())），formId 为该类型债权人所在的基础资料。
 */
public enum CreditorTypeEnum {
    /** 金融机构 */
    BD_FINORGINFO("bd_finorginfo", "bd_finorginfo", "金融机构", "CreditorTypeEnum_0"),
    /** 结算中心（金融机构中的结算中心） */
    SETTLECENTER("settlecenter", "bd_finorginfo", "结算中心", "CreditorTypeEnum_1"),
    /** 机构内单位（资金组织） */
    INNERUNIT("innerunit", "bos_org", "机构内单位", "CreditorTypeEnum_2"),
    /** 供应商 */
    BD_SUPPLIER("bd_supplier", "bd_supplier", "供应商", "CreditorTypeEnum_3"),
    /** 客户 */
    BD_CUSTOMER("bd_customer", "bd_customer", "客户", "CreditorTypeEnum_4"),
    /** 其他：手工录入名称，无基础资料 */
    OTHER("other", null, "其他", "CreditorTypeEnum_5");

    private final String value;
    private final String formId;
    private final String name;
    private final String resKey;

    CreditorTypeEnum(String value, String formId, String name, String resKey) {
        this.value = value;
        this.formId = formId;
        this.name = name;
        this.resKey = resKey;
    }

    /** 存储值 */
    public String getValue() {
        return value;
    }

    /** 基础资料表单（OTHER 为 null） */
    public String getFormId() {
        return formId;
    }

    /** 显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-fbp-common");
    }

    /** 按存储值取基础资料表单；未知值或 OTHER 返回 null */
    public static String getFormIdByValue(String value) {
        for (CreditorTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.formId;
            }
        }
        return null;
    }

    /** 是否结算中心 */
    public static boolean isSettleCenter(String value) {
        return SETTLECENTER.value.equals(value);
    }
}
