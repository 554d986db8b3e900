/*
 * Gives the entity codes and display names of the accrued interest bill, the investment accrued
 * interest bill and the payment bill.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据实体编码
 */
public enum CfmEntityEnum {
    /** 预提利息单 */
    PREINTERESTBILL("cfm_preinterestbill", "预提利息单", "CfmEntityEnum_0"),
    /** 投资预提利息单 */
    CIM_PREINTERESTBILL("cim_invest_preinterestbill", "投资预提利息单", "CfmEntityEnum_1"),
    /** 付款单 */
    CAS_PAYBILL("cas_paybill", "付款单", "CfmEntityEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    CfmEntityEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** 存储值 */
    public String getValue() {
        // Returns the entity code, for example cas_paybill for CAS_PAYBILL.
        return value;
    }

    /** 显示名称 */
    public String getName() {
        // Localized on every call from its resource key.
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
