/*
 * Chooses, from a loan's type and data source, which source entity and which target interest or
 * accrual entity a push-down uses, returned as a Pair with the source entity on the left. It also
 * builds the localized interest remark text for one payment and splits an interest amount across
 * syndicated-loan participating bank rows in proportion to each row's s_loanamount. All methods
 * are static and keep no state; setSlBankEntryAmount writes its results into the passed rows in
 * place.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量付息/预提：业务单据与利息单据的下推对应关系（左：放款单实体，右：利息单/预提单实体）及利息说明、银团分摊
 */
public class BatchIntBillHelper {

    private BatchIntBillHelper() {
    }

    /**
     * 批量预提的下推关系：存款 -> 存款预提；投资 -> 投资预提；债券 -> 融资预提；其余放款单 -> 融资预提
     */
    public static Pair<String, String> getPreIntBotpPair(String loanType, String dataSource) {
        // Deposit is tested before data source, so a deposit from the invest source still maps to
        // the cim deposit pair; only the IFM source switches the deposit pair.
        if (LoanTypeEnum.isDeposit(loanType)) {
            return DataSourceEnum.IFM.getValue().equals(dataSource)
                    ? Pair.of("ifm_deposit", "ifm_depositpreint") : Pair.of("cim_deposit", "cim_depositpreint");
        }
        // Data source is checked before bond type, so an invest or IFM bond gets the invest or
        // ifm_loanbill pair, not cfm_loanbill_bond.
        if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
            return Pair.of("cim_invest_loanbill", "cim_invest_preinterestbill");
        }
        if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
            return Pair.of("ifm_loanbill", "cfm_preinterestbill");
        }
        if (LoanTypeEnum.isBond(loanType)) {
            return Pair.of("cfm_loanbill_bond", "cfm_preinterestbill");
        }
        // Any other type or source, including null, falls to the plain loan bill pair.
        return Pair.of("cfm_loanbill", "cfm_preinterestbill");
    }

    /**
     * 批量付息的下推关系：投资 -> 投资收息单；内部金融 -> 内部金融利息单；其余 -> 融资付息单
     */
    public static Pair<String, String> getBatchIntBotpPair(String dataSource) {
        if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
            return Pair.of("cim_invest_loanbill", "cim_invest_interestbill");
        }
        if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
            return Pair.of("ifm_loanbill", "ifm_interestbill");
        }
        return Pair.of("cfm_loanbill", "cfm_interestbill");
    }

    /**
     * 单笔（预扣息）付息的下推关系
     */
    public static Pair<String, String> getIntBotpPair(String loanType, String dataSource) {
        // There is no IFM branch here, so an IFM source gets the cfm pair that matches its loan
        // type.
        if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
            return Pair.of("cim_invest_loanbill", "cim_invest_interestbill");
        }
        if (LoanTypeEnum.isBond(loanType)) {
            return Pair.of("cfm_loanbill_bond", "cfm_interestbill");
        }
        return Pair.of("cfm_loanbill", "cfm_interestbill");
    }

    /** 是否存款预提（收益）实体 */
    public static boolean isDepostPreInt(String entityName) {
        // Exact, case-sensitive match against the two deposit accrual entities; null gives false.
        return Arrays.asList("cim_depositpreint", "ifm_depositpreint").contains(entityName);
    }

    /**
     * 利息说明：合同xx的{单据名称}xx于yyyy-MM-dd付息 金额 币别
     */
    public static String genIntComment(DynamicObject loanBill, BatchIntViewInfoEnum viewInfo, Date bizDate,
                                       BigDecimal amount, DynamicObject currency) {
        // Dotted paths read the contract number and currency name through the loan bill's
        // reference fields.
        String contractNo = loanBill.getString("loancontractbill.number");
        String date = DateUtils.formatString(bizDate, "yyyy-MM-dd");
        // A passed currency takes precedence over the loan bill's own currency.
        String currencyName = currency != null ? currency.getString("name") : loanBill.getString("currency.name");
        // Trailing zeros are dropped and scientific notation avoided, e.g. 1200.5000 prints as
        // 1200.5 and 1E+3 as 1000; a null amount prints as 0.
        String amt = amount == null ? "0" : amount.stripTrailingZeros().toPlainString();
        // Placeholders in order: contract number, view info name, loan bill number, date, amount,
        // currency name.
        return String.format(ResManager.loadKDString("合同%1$s的%2$s%3$s于%4$s付息%5$s%6$s。", "BatchIntBillHelper_0",
                "tmc-cfm-common"), contractNo, viewInfo.getName(), loanBill.getString("billno"), date, amt, currencyName);
    }

    /** 放款单的主组织字段 */
    public static String getMainOrgFeild(DynamicObject loanBill) {
        // Field name resolution is delegated to CfmBillCommonHelper using the bill's datasource
        // and creditortype.
        return CfmBillCommonHelper.getFundOrgFieldName(loanBill.getString("datasource"), true,
                loanBill.getString("creditortype"));
    }

    /**
     * 按参贷行放款金额（s_loanamount）比例拆分金额到 amountField，按币别精度四舍五入
     *
     * @param lastAdjust true 时尾差计入最后一行
     */
    public static void setSlBankEntryAmount(DynamicObjectCollection slEntrys, BigDecimal amount, String amountField,
                                            DynamicObject currency, boolean lastAdjust) {
        // Null or empty entry lists are left untouched.
        if (slEntrys == null || slEntrys.isEmpty()) {
            return;
        }
        // A null amount is split as zero, so every row receives 0.
        BigDecimal total = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal loanTotal = slEntrys.stream().map(d -> d.getBigDecimal("s_loanamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Currency amtprecision sets the scale of each proportional share; with no currency or no
        // precision value two decimal places are used.
        int precision = currency != null && currency.get("amtprecision") != null ? currency.getInt("amtprecision") : 2;
        BigDecimal assigned = BigDecimal.ZERO;
        for (int i = 0; i < slEntrys.size(); i++) {
            DynamicObject row = slEntrys.get(i);
            BigDecimal value;
            // The last row takes total minus what was already assigned, so rows sum exactly to
            // total, e.g. 100 over three equal rows at precision 2 gives 33.33, 33.33, 33.34;
            // without lastAdjust all three get 33.33 and the sum is 99.99.
            if (lastAdjust && i == slEntrys.size() - 1) {
                value = total.subtract(assigned);
            } else if (loanTotal.signum() == 0) {
                value = i == 0 ? total : BigDecimal.ZERO;
            } else {
                // Share is total times the row's loan amount over the loan total, rounded half-up
                // to precision, e.g. 1000 with loan amounts 300 and 700 gives 300.00 and 700.00.
                value = total.multiply(row.getBigDecimal("s_loanamount")).divide(loanTotal, precision, RoundingMode.HALF_UP);
            }
            row.set(amountField, value);
            // The running sum feeds the last-row adjustment above.
            assigned = assigned.add(value);
        }
    }
}
