package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量利息单的显示信息：按借款类别与业务类型（loan 付息 / preint 预提）取单据名称，用于生成利息说明
 */
public enum BatchIntViewInfoEnum {
    /** 银行借款付息（银团贷款按银行借款处理） */
    LOAN_BANKLOAN("bankloan", "loan", "银行借款", "BatchIntViewInfoEnum_0"),
    /** 委托贷款付息 */
    LOAN_ENTRUSTLOAN("entrustloan", "loan", "委托贷款", "BatchIntViewInfoEnum_1"),
    /** 企业拆借付息 */
    LOAN_LINKLEND("linklend", "loan", "企业拆借", "BatchIntViewInfoEnum_2"),
    /** 债券付息 */
    LOAN_BOND("bond", "loan", "债券", "BatchIntViewInfoEnum_3"),
    /** 融资租赁付息 */
    LOAN_FINLEASE("finlease", "loan", "融资租赁", "BatchIntViewInfoEnum_4");

    private final String loanType;
    private final String bizType;
    private final String name;
    private final String resKey;

    BatchIntViewInfoEnum(String loanType, String bizType, String name, String resKey) {
        this.loanType = loanType;
        this.bizType = bizType;
        this.name = name;
        this.resKey = resKey;
    }

    /** 借款类别（LoanTypeEnum 的值） */
    public String getLoanType() {
        return loanType;
    }

    /** 业务类型（loan / preint） */
    public String getBizType() {
        return bizType;
    }

    /** 单据显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }

    /**
     * 按借款类别与业务类型取显示信息；无匹配时取同借款类别的项，仍无则按银行借款处理（不返回 null）
     */
    public static BatchIntViewInfoEnum getBatchViewInfo(String loanType, String bizType) {
        BatchIntViewInfoEnum sameLoanType = null;
        for (BatchIntViewInfoEnum info : values()) {
            if (info.loanType.equals(loanType)) {
                if (info.bizType.equals(bizType)) {
                    return info;
                }
                if (sameLoanType == null) {
                    sameLoanType = info;
                }
            }
        }
        return sameLoanType != null ? sameLoanType : LOAN_BANKLOAN;
    }
}
