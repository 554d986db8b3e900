/*
 * Lists the seven stored loan categories with localized display names, one null-safe static test
 * per category, and a lookup from stored value to display name. Each test compares the constant's
 * value against the raw string read from a bill's loantype field. BatchIntBillHelper uses
 * isDeposit and isBond to choose push-down entities.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 借款类别（字段 loantype）
 */
public enum LoanTypeEnum {
    /** 银行借款 */
    BANKLOAN("bankloan", "银行借款", "LoanTypeEnum_0"),
    /** 银团贷款 */
    BANKSLOAN("banksloan", "银团贷款", "LoanTypeEnum_1"),
    /** 债券 */
    BOND("bond", "债券", "LoanTypeEnum_2"),
    /** 委托贷款 */
    ENTRUSTLOAN("entrustloan", "委托贷款", "LoanTypeEnum_3"),
    /** 企业拆借 */
    LINKLEND("linklend", "企业拆借", "LoanTypeEnum_4"),
    /** 融资租赁 */
    FINLEASE("finlease", "融资租赁", "LoanTypeEnum_5"),
    /** 存款 */
    DEPOSIT("deposit", "存款", "LoanTypeEnum_6");

    private final String value;
    private final String name;
    private final String resKey;

    LoanTypeEnum(String value, String name, String resKey) {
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
    public static boolean isBanksLoan(String loanType) {
        // Each isXxx test calls equals on the constant's value, so a null loanType gives false
        // rather than throwing.
        return BANKSLOAN.value.equals(loanType);
    }

    /** 是否银行借款 */
    public static boolean isBankLoan(String loanType) {
        return BANKLOAN.value.equals(loanType);
    }

    /** 是否债券 */
    public static boolean isBond(String loanType) {
        return BOND.value.equals(loanType);
    }

    /** 是否委托贷款 */
    public static boolean isEntrustLoan(String loanType) {
        return ENTRUSTLOAN.value.equals(loanType);
    }

    /** 是否企业拆借 */
    public static boolean isLinklend(String loanType) {
        return LINKLEND.value.equals(loanType);
    }

    /** 是否融资租赁 */
    public static boolean isFinLease(String loanType) {
        return FINLEASE.value.equals(loanType);
    }

    /** 是否存款 */
    public static boolean isDeposit(String loanType) {
        return DEPOSIT.value.equals(loanType);
    }

    /** 按存储值取显示名称，未知值原样返回 */
    public static String getName(String value) {
        // Linear scan over all seven constants; equals on the constant's value also makes a null
        // argument safe.
        for (LoanTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.getName();
            }
        }
        // An unknown value, including null, comes back unchanged, e.g. getName("xyz") returns
        // "xyz", while "bond" returns the localized display name of BOND.
        return value;
    }
}
