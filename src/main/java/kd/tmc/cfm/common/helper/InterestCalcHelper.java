/*
 * Computes a loan bill's interest over a date range and writes the result out as interest bill
 * entry rows. callInt splits the range at every date where the principal, rate, overdue state or
 * day-count basis can change. Each piece is priced as principal × annual rate % × days ÷ basis,
 * rounded to the currency precision, and split into a float part and a benchmark part. addDetail
 * turns those details into rows with running totals. Dates are converted to LocalDate in the
 * system default zone, so all comparisons are by calendar day.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.bean.RepayPlanBean;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.service.calcint.LoanBillRepaymentPlanHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;

/**
 * 利息测算：按放款单的本金余额、利率（含利率变更历史）与计息基准，逐区间计算利息。
 * <p>
 * 计息规则：算头不算尾。计息区间 [开始日, 截止日)，截止日（付息日/还款日）当天不计息；
 * 明细的结束日期为最后一个计息日（截止日前一天），天数 = 结束日 - 开始日 + 1。
 * 还款当天起，已还本金不再计息。
 */
public class InterestCalcHelper {

    /** 默认计息基准天数 */
    private static final int DEFAULT_BASIS = 360;
    /** 中间计算精度 */
    private static final int CALC_SCALE = 10;

    private InterestCalcHelper() {
    }

    /**
     * 取放款单的计息截止日：已全部还款（已还款/已结清）的放款单，截止日不晚于最后还款日。
     *
     * @param loanBill 放款单
     * @param endDate 付息日
     * @return 计息截止日（不含当天）
     */
    public static Date getEndIntDate(DynamicObject loanBill, Date endDate) {
        // With either argument null, endDate is returned unchanged.
        if (loanBill == null || endDate == null) {
            return endDate;
        }
        String drawType = loanBill.getString("drawtype");
        Date lastRepayDate = loanBill.getDate("lastrepaydate");
        boolean allRepaid = DrawTypeEnum.ALLPAYMENT.getValue().equals(drawType) || DrawTypeEnum.isCloseout(drawType);
        // The date is only ever moved earlier, to a last repayment before endDate; it is never
        // moved later.
        if (allRepaid && lastRepayDate != null && toLocal(lastRepayDate).isBefore(toLocal(endDate))) {
            return lastRepayDate;
        }
        return endDate;
    }

    /**
     * 测算放款单在 [开始日, 截止日) 的利息。
     * 本金 = 放款金额 - 截止到当日（含）的还款本金；还款取请求中的全量还款计划，为空时取已提交/已审核的还款单。
     * 利率取利率变更历史（ratehistory_entry：effectdate 生效日、yearrate 年利率%）中当日适用的一条，
     * 无历史时取放款单利率 loanrate；到期日后且计逾期利息时取逾期利率 overrate（为 0 时仍按正常利率）。
     *
     * @param request 测算请求
     * @return 利息结果（无可计息区间时明细为空、金额为 0）
     */
    public static IntBillExtInfo callInt(InterestCalcRequest request) {
        // Amounts start at zero, so every early return gives a zero result.
        IntBillExtInfo result = new IntBillExtInfo();
        result.setAmount(BigDecimal.ZERO);
        result.setBenchmarkInt(BigDecimal.ZERO);
        result.setFloatInt(BigDecimal.ZERO);
        DynamicObject loanBill = request.getLoanBill();
        if (loanBill == null || request.getEndDate() == null) {
            return result;
        }
        Date beginDate = request.getBeginDate();
        if (beginDate == null) {
            beginDate = getDefaultBeginDate(loanBill);
        }
        // When neither the request nor the bill gives a start date, no interest is computed.
        if (beginDate == null) {
            return result;
        }
        LocalDate begin = toLocal(beginDate);
        LocalDate end = toLocal(request.getEndDate());
        result.setBeginDate(beginDate);
        result.setBizDate(request.getEndDate());
        // The result's end date is the last charged day, one before the exclusive end.
        result.setEndDate(toDate(end.minusDays(1)));
        // An empty or reversed range returns the dates with no details.
        if (!end.isAfter(begin)) {
            return result;
        }

        BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
        // A zero drawamount falls back to convertdrawamt.
        if (drawAmount.signum() == 0) {
            drawAmount = loanBill.getBigDecimal("convertdrawamt");
        }
        List<RepayPlanBean> repays = request.getRepayList();
        // An empty repay list in the request counts as none given.
        if (repays == null || repays.isEmpty()) {
            repays = queryRepayments(loanBill.getLong("id"));
        }
        List<Object[]> rates = getRateHistory(loanBill);
        Date expire = loanBill.getDate("expiredate");
        LocalDate expireDate = expire == null ? null : toLocal(expire);

        // 区间切分点：开始日、还款日、利率生效日、到期日、截止日
        TreeSet<LocalDate> points = new TreeSet<>();
        // The TreeSet keeps points sorted and drops duplicates, so pairs of neighbours form the
        // sub-ranges.
        points.add(begin);
        points.add(end);
        for (RepayPlanBean repay : repays) {
            // Only dates strictly inside the range become points.
            addPoint(points, repay.getExrepaymentdate(), begin, end);
        }
        for (Object[] rate : rates) {
            addPoint(points, (Date) rate[0], begin, end);
        }
        // The expiry date splits the range only when overdue interest is requested.
        if (expireDate != null && request.isCalcOverInt()) {
            addPoint(points, expire, begin, end);
        }
        // 按实际天数计息时，跨闰年与平年的区间在 1 月 1 日切分
        for (LocalDate jan1 = begin.plusYears(1).withDayOfYear(1); jan1.isBefore(end); jan1 = jan1.plusYears(1)) {
            // Jan 1 is added only when the basis differs on either side, as with an actual basis
            // going from a 366-day year into a 365-day one.
            if (getBasisDay(loanBill, jan1) != getBasisDay(loanBill, jan1.minusDays(1))) {
                points.add(jan1);
            }
        }

        int precision = getAmtPrecision(loanBill);
        BigDecimal floatRate = getFloatRate(loanBill);
        List<IntBillDetailExtInfo> details = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalFloat = BigDecimal.ZERO;
        LocalDate from = null;
        for (LocalDate point : points) {
            if (from != null) {
                // Repayments dated on or before from are deducted, so principal repaid on a day
                // earns no interest from that day on.
                BigDecimal principle = drawAmount.subtract(sumRepay(repays, from));
                // Sub-ranges with no outstanding principal produce no detail row.
                if (principle.signum() > 0) {
                    // A sub-range counts as overdue from the expiry date onward.
                    boolean overdue = request.isCalcOverInt() && expireDate != null && !from.isBefore(expireDate);
                    BigDecimal rate = getRate(loanBill, rates, from, overdue);
                    // Reading the basis at from is enough, because the Jan 1 split keeps each
                    // sub-range within one year type.
                    int basis = getBasisDay(loanBill, from);
                    // Example: principal 1,000,000 at 3.6 for 30 days on a 360 basis gives
                    // 1,000,000 × 3.6 × 30 ÷ 36,000 = 3,000.
                    int days = (int) (point.toEpochDay() - from.toEpochDay());
                    BigDecimal amount = calcAmount(principle, rate, days, basis, precision);
                    // No float interest is computed when the range is overdue or the bill has no
                    // float rate.
                    BigDecimal floatInt = overdue || floatRate.signum() == 0 ? BigDecimal.ZERO
                            : calcAmount(principle, floatRate, days, basis, precision);
                    IntBillDetailExtInfo detail = new IntBillDetailExtInfo();
                    detail.setBeginDate(toDate(from));
                    detail.setEndDate(toDate(point.minusDays(1)));
                    detail.setDays(days);
                    detail.setPrinciple(principle);
                    detail.setRate(rate);
                    detail.setBasisDay(basis);
                    detail.setAmount(amount);
                    detail.setFloatRate(overdue ? BigDecimal.ZERO : floatRate);
                    detail.setFloatInt(floatInt);
                    // The benchmark part is whatever the float part does not cover.
                    detail.setBenchmarkInt(amount.subtract(floatInt));
                    details.add(detail);
                    total = total.add(amount);
                    totalFloat = totalFloat.add(floatInt);
                }
            }
            from = point;
        }
        result.setExtDetails(details);
        result.setAmount(total);
        result.setFloatInt(totalFloat);
        result.setBenchmarkInt(total.subtract(totalFloat));
        return result;
    }

    /**
     * 按测算明细重建利息单的利息分录（entrys）
     *
     * @param entrys 利息单分录
     * @param details 测算明细
     * @param loanBill 放款单（取币别精度）
     */
    public static void addDetail(DynamicObjectCollection entrys, List<IntBillDetailExtInfo> details, DynamicObject loanBill) {
        // Rows are cleared first, so null details leave the collection empty.
        entrys.clear();
        if (details == null) {
            return;
        }
        BigDecimal lastTotal = BigDecimal.ZERO;
        int seq = 1;
        for (IntBillDetailExtInfo detail : details) {
            DynamicObject row = entrys.addNew();
            BigDecimal amount = nvl(detail.getAmount());
            BigDecimal floatRate = nvl(detail.getFloatRate());
            row.set("seq", seq++);
            row.set("inststartdate", detail.getBeginDate());
            row.set("instenddate", detail.getEndDate());
            row.set("instdays", detail.getDays());
            row.set("instprincipalamt", detail.getPrinciple());
            row.set("rate", detail.getRate());
            row.set("ratetrandays", detail.getBasisDay());
            // The benchmark rate is the total rate minus the float part.
            row.set("benchmarkrate", nvl(detail.getRate()).subtract(floatRate));
            row.set("benchmarkint", nvl(detail.getBenchmarkInt()));
            row.set("instamt", amount);
            row.set("floatrate", floatRate);
            row.set("floatint", nvl(detail.getFloatInt()));
            // Running totals: amounts 10 and 20 give row 1 last 0, total 10, and row 2 last 10,
            // total 30.
            row.set("lasttotalint", lastTotal);
            row.set("curtotalint", amount);
            lastTotal = lastTotal.add(amount);
            row.set("totalint", lastTotal);
        }
    }

    /** 未指定开始日时：上次结息日的次日，否则放款单起息日 */
    private static Date getDefaultBeginDate(DynamicObject loanBill) {
        // After a previous settlement, interest resumes the next day. Otherwise it starts at
        // startintdate, or at bizdate.
        Date endInstDate = loanBill.getDate("endinstdate");
        if (endInstDate != null) {
            return toDate(toLocal(endInstDate).plusDays(1));
        }
        Date startIntDate = loanBill.getDate("startintdate");
        return startIntDate != null ? startIntDate : loanBill.getDate("bizdate");
    }

    /** 放款单已提交、已审核还款单中的还本记录 */
    private static List<RepayPlanBean> queryRepayments(long loanBillId) {
        // A bill without an id has no saved repayments to read.
        if (loanBillId == 0L) {
            return new ArrayList<>();
        }
        return LoanBillRepaymentPlanHelper.getActualRepayList(loanBillId, null);
    }

    /** 截至当日（含）已还本金 */
    private static BigDecimal sumRepay(List<RepayPlanBean> repays, LocalDate date) {
        BigDecimal sum = BigDecimal.ZERO;
        for (RepayPlanBean repay : repays) {
            // Entries missing a date or amount are ignored.
            if (repay.getExrepaymentdate() != null && repay.getExdrawamount() != null
                    && !toLocal(repay.getExrepaymentdate()).isAfter(date)) {
                sum = sum.add(repay.getExdrawamount());
            }
        }
        return sum;
    }

    /** 利率变更历史：[生效日, 年利率%]，按生效日升序 */
    private static List<Object[]> getRateHistory(DynamicObject loanBill) {
        List<Object[]> rates = new ArrayList<>();
        for (DynamicObject row : loanBill.getDynamicObjectCollection("ratehistory_entry")) {
            Date effectDate = row.getDate("effectdate");
            // History rows without an effect date are dropped.
            if (effectDate != null) {
                rates.add(new Object[]{effectDate, row.getBigDecimal("yearrate")});
            }
        }
        // The ascending order lets getRate keep the last matching row as the latest effective
        // rate.
        rates.sort((a, b) -> ((Date) a[0]).compareTo((Date) b[0]));
        return rates;
    }

    /** 当日适用的年利率（%） */
    private static BigDecimal getRate(DynamicObject loanBill, List<Object[]> rates, LocalDate date, boolean overdue) {
        // A zero or negative overrate falls back to the normal rate.
        if (overdue && loanBill.getBigDecimal("overrate").signum() > 0) {
            return loanBill.getBigDecimal("overrate");
        }
        BigDecimal rate = null;
        for (Object[] row : rates) {
            // The latest row whose effect date is on or before date wins.
            if (!toLocal((Date) row[0]).isAfter(date)) {
                rate = (BigDecimal) row[1];
            }
        }
        if (rate != null) {
            return rate;
        }
        // If history exists but no change is in effect yet, a non-zero startloanrate applies;
        // otherwise loanrate is used.
        if (!rates.isEmpty() && loanBill.getBigDecimal("startloanrate").signum() != 0) {
            // 首次变更前按初始利率
            return loanBill.getBigDecimal("startloanrate");
        }
        return loanBill.getBigDecimal("loanrate");
    }

    /** 浮动利率的浮动部分（%）：浮动点数(BP)/100，按加减号取符号 */
    private static BigDecimal getFloatRate(DynamicObject loanBill) {
        if (!InterestTypeEnum.isFloat(loanBill.getString("interesttype"))) {
            return BigDecimal.ZERO;
        }
        // Example: 50 BP gives 0.5%, negated to -0.5% when the sign is SUBTRACT.
        BigDecimal point = loanBill.getBigDecimal("ratefloatpoint").divide(Constants.ONE_HUNDRED, CALC_SCALE, RoundingMode.HALF_UP);
        return RateSignEnum.SUBTRACT.getValue().equals(loanBill.getString("ratesign")) ? point.negate() : point;
    }

    /**
     * 计息基准天数：放款单 basis 字段含 365 取 365、含 366 取 366、含 actual/act 按当年实际天数，其余 360
     */
    private static int getBasisDay(DynamicObject loanBill, LocalDate date) {
        String basis = loanBill.getString("basis").toLowerCase();
        if (basis.contains("365")) {
            return 365;
        }
        if (basis.contains("366")) {
            return 366;
        }
        // "act/365" hits the 365 check first and "act/360" falls through to 360, so only other act
        // forms follow the actual year length.
        if (basis.contains("act") && !basis.contains("360")) {
            return date.isLeapYear() ? 366 : 365;
        }
        return DEFAULT_BASIS;
    }

    /** 利息 = 本金 × 年利率% × 天数 ÷ 基准天数 */
    private static BigDecimal calcAmount(BigDecimal principle, BigDecimal rate, int days, int basis, int precision) {
        // The result is divided by 100 × basis at 10 decimal places, and rounded to the currency
        // precision only at the end.
        return principle.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * basis), CALC_SCALE, RoundingMode.HALF_UP)
                .setScale(precision, RoundingMode.HALF_UP);
    }

    /** 放款单币别金额精度，未设置时 2 位 */
    private static int getAmtPrecision(DynamicObject loanBill) {
        DynamicObject currency = loanBill.getDynamicObject("currency");
        // A currency without amtprecision uses 2 decimal places.
        if (currency != null && currency.get("amtprecision") != null) {
            return currency.getInt("amtprecision");
        }
        return 2;
    }

    private static void addPoint(TreeSet<LocalDate> points, Date date, LocalDate begin, LocalDate end) {
        if (date == null) {
            return;
        }
        LocalDate d = toLocal(date);
        // Dates on the range's edges are skipped; begin and end are already points.
        if (d.isAfter(begin) && d.isBefore(end)) {
            points.add(d);
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static LocalDate toLocal(Date date) {
        // Both conversions use the system default zone, so the two directions match.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
