package kd.tmc.cfm.common.enums;

/**
 * 放款单回写类型：LoanWriteBackHelper.writeBack 按类型回写放款单及合同
 */
public enum LoanWBTypeEnum {
    /** 重算还款计划 */
    REPAYPLAN,
    /** 还款回写（已还、未还金额） */
    REPAYMENT,
    /** 付息回写 */
    INTEREST,
    /** 预提回写 */
    PREINTEREST,
    /** 付息计划回写 */
    INSTPLAN,
    /** 还款计划保存后更新金额 */
    UPDATEAMOUNT,
    /** 按放款单刷新合同 */
    UPDATECONTRACT
}
