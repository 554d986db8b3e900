/*
 * Maps a loan type to the display name of its batch interest bill, for use in interest
 * descriptions. The lookup uses the loan type alone.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量付息单的显示信息：按借款类别取单据名称，用于生成利息说明
 */
public enum BatchIntViewInfoEnum {
    /** 银行借款付息（银团贷款按银行借款处理） */
    LOAN_BANKLOAN("bankloan", "银行借款", "BatchIntViewInfoEnum_0"),
    /** 委托贷款付息 */
    LOAN_ENTRUSTLOAN("entrustloan", "委托贷款", "BatchIntViewInfoEnum_1"),
    /** 企业拆借付息 */
    LOAN_LINKLEND("linklend", "企业拆借", "BatchIntViewInfoEnum_2"),
    /** 债券付息 */
    LOAN_BOND("bond", "债券", "BatchIntViewInfoEnum_3"),
    /** 融资租赁付息 */
    LOAN_FINLEASE("finlease", "融资租赁", "BatchIntViewInfoEnum_4");

    /** 借款类别（LoanTypeEnum 的值） */
    private final String loanType;
    private final String name;
    private final String resKey;

    BatchIntViewInfoEnum(String loanType, String name, String resKey) {
        this.loanType = loanType;
        this.name = name;
        this.resKey = resKey;
    }

    /** 单据显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }

    /**
     * 按借款类别取显示信息（各项都是付息，业务类型不影响结果）；无匹配时按银行借款处理（不返回 null）
     */
    public static BatchIntViewInfoEnum getBatchViewInfo(String loanType, String bizType) {
        // Scans the constants in order and returns the first whose loan type matches. bizType is
        // ignored. Any type that does not match, including null and banksloan, falls back to
        // LOAN_BANKLOAN; for example, bond gives LOAN_BOND and banksloan gives LOAN_BANKLOAN.
        for (BatchIntViewInfoEnum info : values()) {
            if (info.loanType.equals(loanType)) {
                return info;
            }
        }
        return LOAN_BANKLOAN;
    }
}
