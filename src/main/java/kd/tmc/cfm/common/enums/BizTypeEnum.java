/*
 * Lists two loan business types whose values match the loantype field's values, and tells whether
 * a loan type is syndicated.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 借款业务类型，与借款类别（loantype）同一取值
 */
public enum BizTypeEnum {
    /** 委托贷款 */
    ENTRUST("entrustloan", "委托贷款", "BizTypeEnum_0"),
    /** 银团贷款 */
    SL("banksloan", "银团贷款", "BizTypeEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    BizTypeEnum(String value, String name, String resKey) {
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

    /** 是否银团贷款 */
    public static boolean isSL(String loanType) {
        // An exact, case-sensitive match on banksloan. Null or any other value gives false, so
        // entrustloan also returns false.
        return SL.value.equals(loanType);
    }
}
