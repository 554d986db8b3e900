/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * 资金云通用常量
 */
public final class Constants {
    /** 金额字段允许的最大值 */
    public static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.99");
    /** 100（百分比换算） */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private Constants() {
    }
}
