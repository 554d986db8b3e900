/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;

/**
 * 利息明细扩展：另记基准利息、浮动利率（%）与浮动利息
 */
public class IntBillDetailExtInfo extends IntBillDetailInfo {
    private static final long serialVersionUID = 1L;

    /** 基准利息 */
    private BigDecimal benchmarkInt;
    /** 浮动利率（%） */
    private BigDecimal floatRate;
    /** 浮动利息 */
    private BigDecimal floatInt;

    public BigDecimal getBenchmarkInt() {
        return benchmarkInt;
    }

    public void setBenchmarkInt(BigDecimal benchmarkInt) {
        this.benchmarkInt = benchmarkInt;
    }

    public BigDecimal getFloatRate() {
        return floatRate;
    }

    public void setFloatRate(BigDecimal floatRate) {
        this.floatRate = floatRate;
    }

    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }
}
