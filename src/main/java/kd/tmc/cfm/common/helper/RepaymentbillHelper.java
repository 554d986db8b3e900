/*
 * Helpers for repayment bills: splitting row amounts across syndicate banks, an amount total,
 * entity and operation names by loan type, a repay-date check, and queries of amounts already
 * repaid per syndicate bank. setSlBankRepayDefaultEntrys is the main path. It picks the
 * syndicated-loan rows and batch-loads their loan bills. It then writes each bank's share into
 * slentryentity, reusing the row findSlEntry locates or adding one. getRepaySlBankDs and
 * getRepaySlBanks run in sequence: the first yields the dataset that the second sums into a map
 * keyed by loan bill id and bank id.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单助手
 */
public class RepaymentbillHelper {

    /** 银团贷款的还款明细分录 */
    private static final String SL_ENTRY = "slentryentity";

    /**
     * 按各参贷行在借款单中的份额，将还款分录的金额（loanAmtField）拆分到银团还款明细的金额字段（slAmtField），
     * 没有该借款单、参贷行的明细行时新增一行；最后一家参贷行取尾差。非银团贷款不处理
     *
     * @param repayBill    还款单
     * @param loanAmtField 还款分录金额字段，如 e_repayamount、e_actintamt
     * @param slAmtField   银团还款明细金额字段，如 s_repayamount、s_repayinst
     */
    public static void setSlBankRepayDefaultEntrys(DynamicObject repayBill, String loanAmtField, String slAmtField) {
        DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
        DynamicObjectCollection slEntrys = repayBill.getDynamicObjectCollection(SL_ENTRY);
        DynamicObject currency = repayBill.getDynamicObject("currency");
        // Precision comes from the bill's currency. It defaults to 2 decimal places when there is
        // no currency or no precision set.
        int precision = currency != null && currency.get("amtprecision") != null ? currency.getInt("amtprecision") : 2;
        // 银团贷款的还款分录
        List<DynamicObject> slLoans = new ArrayList<>(loans.size());
        for (DynamicObject loan : loans) {
            DynamicObject loanBillF7 = loan.getDynamicObject("e_loanbill");
            if (loanBillF7 == null) {
                continue;
            }
            // A filled bill-level loan type overrides each loan bill's own type. If the header
            // type is not syndicated, no row is selected and the method returns.
            String loanType = EmptyUtil.isNoEmpty(repayBill.getString("loantype")) ? repayBill.getString("loantype")
                    : loanBillF7.getString("loantype");
            if (LoanTypeEnum.isBanksLoan(loanType)) {
                slLoans.add(loan);
            }
        }
        if (slLoans.isEmpty()) {
            return;
        }
        // Ids are deduplicated, so a loan bill referenced by several rows is loaded once, all in
        // one batch.
        Set<Long> loanBillIds = new HashSet<>(slLoans.size());
        for (DynamicObject loan : slLoans) {
            loanBillIds.add(loan.getDynamicObject("e_loanbill").getLong("id"));
        }
        Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill", loanBillIds);
        for (DynamicObject loan : slLoans) {
            DynamicObject loanBillF7 = loan.getDynamicObject("e_loanbill");
            DynamicObject loanBill = loanBillMap.get(loanBillF7.getLong("id"));
            // A referenced loan bill that could not be loaded is skipped.
            if (loanBill == null) {
                continue;
            }
            List<DynamicObject> banks = new ArrayList<>(8);
            BigDecimal totalShare = BigDecimal.ZERO;
            // Only syndicate rows with a bank count, and their share amounts sum to the
            // denominator used below.
            for (DynamicObject bankRow : loanBill.getDynamicObjectCollection("banksyndicate_entry")) {
                if (bankRow.getDynamicObject("e_bank") != null) {
                    banks.add(bankRow);
                    totalShare = totalShare.add(bankRow.getBigDecimal("e_shareamount"));
                }
            }
            // A loan bill with no banks or a zero total share is skipped, which also keeps the
            // division below from dividing by zero.
            if (banks.isEmpty() || totalShare.signum() == 0) {
                continue;
            }
            BigDecimal amount = loan.getBigDecimal(loanAmtField);
            BigDecimal rest = amount;
            for (int i = 0; i < banks.size(); i++) {
                DynamicObject bankRow = banks.get(i);
                DynamicObject bank = bankRow.getDynamicObject("e_bank");
                BigDecimal shareAmt = bankRow.getBigDecimal("e_shareamount");
                // Every bank except the last gets amount × share ÷ total share, rounded half up to
                // the precision. The last bank takes the remainder, so the parts add up exactly.
                // Example: 100.00 over three equal shares at precision 2 gives 33.33, 33.33 and
                // 33.34.
                BigDecimal bankAmt = i == banks.size() - 1 ? rest
                        : amount.multiply(shareAmt).divide(totalShare, precision, RoundingMode.HALF_UP);
                rest = rest.subtract(bankAmt);
                // Matching is by loan bill id and bank id, so running again overwrites the same
                // rows instead of adding duplicates. Other amount fields on an existing row are
                // kept.
                DynamicObject slEntry = findSlEntry(slEntrys, loanBill.getLong("id"), bank.getLong("id"));
                if (slEntry == null) {
                    slEntry = slEntrys.addNew();
                    slEntry.set("s_loanbillno", loanBillF7);
                    slEntry.set("s_bank", bank);
                    // The bank's share amount is written only when the row is created. An existing
                    // row keeps its own value.
                    slEntry.set("s_loanamount", shareAmt);
                }
                slEntry.set(slAmtField, bankAmt);
            }
        }
    }

    /**
     * 还款单本息合计：各还款分录的还款本金与实付利息之和
     */
    public static BigDecimal getTotalAmt(DynamicObject repayBill) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject loan : repayBill.getDynamicObjectCollection("loans")) {
            // Rows are summed without checking for a loan bill, so every row contributes,
            // including one with no loan bill.
            total = total.add(loan.getBigDecimal("e_repayamount")).add(loan.getBigDecimal("e_actintamt"));
        }
        return total;
    }

    /**
     * 贷款类型对应的借款单实体：债券为 cfm_loanbill_bond，融资租赁为 fl_receiptbill，其余为 cfm_loanbill
     */
    public static String getLoanEntryName(String loanType) {
        if (LoanTypeEnum.isBond(loanType)) {
            return "cfm_loanbill_bond";
        } else if (LoanTypeEnum.isFinLease(loanType)) {
            return "fl_receiptbill";
        }
        return "cfm_loanbill";
    }

    /**
     * 借款单上按还款下推生成付息单的操作
     */
    public static String getLoanPushInterestOp(String loanType) {
        return "interestbillinitpushandsave";
    }

    /**
     * 还款日期早于还款分录借款单的日期字段（如最后还款日 lastrepaydate）时，返回这些借款单中最晚的该日期（yyyy-MM-dd），
     * 否则返回空串
     *
     * @param repayBill 还款单
     * @param repayDate 还款日期
     * @param dateField 借款单日期字段
     */
    public static String checkRepayDate(DynamicObject repayBill, Date repayDate, String dateField) {
        // A null repay date gives the same empty string as having no conflict.
        if (repayDate == null) {
            return "";
        }
        Date latest = null;
        for (DynamicObject loan : repayBill.getDynamicObjectCollection("loans")) {
            DynamicObject loanBill = loan.getDynamicObject("e_loanbill");
            Date loanDate = loanBill == null ? null : loanBill.getDate(dateField);
            // Only dates strictly after the repay date count, and the latest is kept. Example:
            // repaying on day 10 with loans dated day 12 and day 15 returns day 15. A loan dated
            // day 10 is no conflict.
            if (loanDate != null && repayDate.before(loanDate) && (latest == null || loanDate.after(latest))) {
                latest = loanDate;
            }
        }
        return latest == null ? "" : DateUtils.formatString(latest, "yyyy-MM-dd");
    }

    /**
     * 借款单各参贷行已还（已提交、已审核还款单）的本金和利息：每个银团还款明细一行，
     * 列 loanbillid、bankid、repayamount、repayinst
     */
    public static DataSet getRepaySlBankDs(Set<Long> loanBillIds) {
        // Only submitted or audited repayment bills count as repaid.
        QFilter filter = new QFilter(SL_ENTRY + ".s_loanbillno", "in", loanBillIds);
        filter.and(new QFilter("billstatus", "in",
                Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue())));
        return QueryServiceHelper.queryDataSet("RepaymentbillHelper.getRepaySlBankDs", "cfm_repaymentbill",
                SL_ENTRY + ".s_loanbillno loanbillid," + SL_ENTRY + ".s_bank bankid," + SL_ENTRY
                        + ".s_repayamount repayamount," + SL_ENTRY + ".s_repayinst repayinst", filter.toArray(), null);
    }

    /**
     * 汇总参贷行已还金额：借款单id + 参贷行id -> 已还本金（isInst 为 true 时为已付利息）
     *
     * @param ds     getRepaySlBankDs 的结果
     * @param isInst 是否汇总利息
     */
    public static Map<String, BigDecimal> getRepaySlBanks(DataSet ds, boolean isInst) {
        Map<String, BigDecimal> map = new HashMap<>(16);
        for (Row row : ds) {
            // The key joins the two ids' decimal digits with no separator. Example: loan 12 and
            // bank 3 give "123".
            String key = String.valueOf(row.getLong("loanbillid")) + row.getLong("bankid");
            BigDecimal amount = row.getBigDecimal(isInst ? "repayinst" : "repayamount");
            // Rows with the same key are added together, and a null amount counts as zero.
            map.merge(key, amount == null ? BigDecimal.ZERO : amount, BigDecimal::add);
        }
        return map;
    }

    /**
     * 还款单还款分录中的借款单id
     */
    public static Set<Long> getLoanBillIds(List<DynamicObject> repayBills) {
        // The set drops duplicates when several rows or bills reference the same loan bill.
        Set<Long> loanBillIds = new HashSet<>(16);
        for (DynamicObject repayBill : repayBills) {
            for (DynamicObject loan : repayBill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBill = loan.getDynamicObject("e_loanbill");
                if (loanBill != null) {
                    loanBillIds.add(loanBill.getLong("id"));
                }
            }
        }
        return loanBillIds;
    }

    /**
     * Returns the first row whose loan bill id and bank id both match, skipping rows where either
     * is unset. Returns null when no row matches.
     */
    private static DynamicObject findSlEntry(DynamicObjectCollection slEntrys, long loanBillId, long bankId) {
        for (DynamicObject slEntry : slEntrys) {
            DynamicObject loanBill = slEntry.getDynamicObject("s_loanbillno");
            DynamicObject bank = slEntry.getDynamicObject("s_bank");
            if (loanBill != null && bank != null && loanBill.getLong("id") == loanBillId && bank.getLong("id") == bankId) {
                return slEntry;
            }
        }
        return null;
    }
}
