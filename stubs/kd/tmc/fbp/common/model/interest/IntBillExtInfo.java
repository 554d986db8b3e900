/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * 利息计算结果扩展：另记基准利息、浮动利息与扩展明细；设置扩展明细时同步为基础明细，
 * 使 getDetails() 与序列化结果中也有这些明细。
 */
public class IntBillExtInfo extends IntBillInfo {
    private static final long serialVersionUID = 1L;

    /** 默认计息基准天数 */
    private static final int DEFAULT_BASIS_DAY = 360;

    /** 基准利息 */
    private BigDecimal benchmarkInt;
    /** 浮动利息 */
    private BigDecimal floatInt;
    /** 扩展明细 */
    private List<IntBillDetailExtInfo> extDetails = new ArrayList<>();

    public BigDecimal getBenchmarkInt() {
        return benchmarkInt;
    }

    public void setBenchmarkInt(BigDecimal benchmarkInt) {
        this.benchmarkInt = benchmarkInt;
    }

    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }

    public List<IntBillDetailExtInfo> getExtDetails() {
        return extDetails;
    }

    public void setExtDetails(List<IntBillDetailExtInfo> extDetails) {
        this.extDetails = extDetails != null ? extDetails : new ArrayList<>();
        setDetails(new ArrayList<>(this.extDetails));
    }

    /**
     * 把一笔利息折算为年化利率（%）：利息 × 100 ÷ Σ(本金 × 天数 ÷ 计息基准天数)。
     * 无明细、无本金或金额为空时返回 0。
     */
    public BigDecimal calcIntYearRate(BigDecimal intAmount) {
        if (intAmount == null) {
            return BigDecimal.ZERO;
        }
        List<? extends IntBillDetailInfo> rows = extDetails.isEmpty() ? getDetails() : extDetails;
        BigDecimal yearPrinciple = BigDecimal.ZERO;
        for (IntBillDetailInfo row : rows) {
            if (row.getPrinciple() == null || row.getDays() <= 0) {
                continue;
            }
            int basisDay = row.getBasisDay() > 0 ? row.getBasisDay() : DEFAULT_BASIS_DAY;
            yearPrinciple = yearPrinciple.add(row.getPrinciple().multiply(BigDecimal.valueOf(row.getDays()))
                    .divide(BigDecimal.valueOf(basisDay), 10, RoundingMode.HALF_UP));
        }
        if (yearPrinciple.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return intAmount.multiply(BigDecimal.valueOf(100)).divide(yearPrinciple, 4, RoundingMode.HALF_UP);
    }
}
