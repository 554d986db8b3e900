/*
 * Holds two contract draw totals that are never null: both start at zero, and each setter turns
 * null into zero.
 */
package kd.tmc.cfm.common.repository.bean;

import java.math.BigDecimal;

/**
 * 合同的提款金额汇总：已提款金额与尚可提款金额
 */
public class ContractBillAmountSumDTO {
    /** 已提款金额 */
    private BigDecimal drawAmt = BigDecimal.ZERO;
    /** 尚可提款金额 */
    private BigDecimal unDrawAmt = BigDecimal.ZERO;

    public ContractBillAmountSumDTO() {
    }

    public ContractBillAmountSumDTO(BigDecimal drawAmt, BigDecimal unDrawAmt) {
        // Routing through the setters applies the same null-to-zero rule to constructor arguments.
        setDrawAmt(drawAmt);
        setUnDrawAmt(unDrawAmt);
    }

    public BigDecimal getDrawAmt() {
        return drawAmt;
    }

    public void setDrawAmt(BigDecimal drawAmt) {
        // Callers can therefore call add on getDrawAmt without a null check.
        this.drawAmt = drawAmt != null ? drawAmt : BigDecimal.ZERO;
    }

    public BigDecimal getUnDrawAmt() {
        return unDrawAmt;
    }

    public void setUnDrawAmt(BigDecimal unDrawAmt) {
        this.unDrawAmt = unDrawAmt != null ? unDrawAmt : BigDecimal.ZERO;
    }
}
