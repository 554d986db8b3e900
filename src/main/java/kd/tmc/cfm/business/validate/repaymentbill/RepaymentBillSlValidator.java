/*
 * Checks repayment bills for syndicated bank loans before the operation goes ahead. Only bills
 * whose loantype passes LoanTypeEnum.isBanksLoan are checked. For each loan bill, the per-bank
 * split rows (slentryentity) must sum to the principal and interest on the matching loans row.
 * Every split row must point at a loan bill on the loans rows. Each bank's repayment may not
 * exceed that bank's remaining share, which getSlloanBankMap loads once for the whole batch. That
 * balance is then drawn down row by row across all bills.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentBillSlValidator extends AbstractTmcBizOppValidator  {

    /**
     * Adds the fields this validator reads so they are loaded with each bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> sels = super.getSelector();
        sels.add("slentryentity");
        sels.add("s_bank");
        sels.add("s_loanamount");
        sels.add("s_repayamount");
        sels.add("s_repayinst");
        sels.add("currency");
        sels.add("loans");
        return sels;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Gathers loan bill ids from every qualifying bill, so the remaining balances are queried
        // once for the whole batch.
        Set<Long> loanBillIds = new HashSet<>();
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(dataEntitys).filter(d ->
                LoanTypeEnum.isBanksLoan(d.getDataEntity().getString("loantype"))).collect(Collectors.toList());
        // If no bill qualifies, nothing is queried and no message is added.
        if (dataEntityList.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            Set<Long> loanIds = dataEntity.getDataEntity().getDynamicObjectCollection("loans").stream().filter(o ->
                    EmptyUtil.isNoEmpty(o.getDynamicObject("e_loanbill"))).map(o -> o.getDynamicObject("e_loanbill").getLong("id"))
                    .collect(Collectors.toSet());
            loanBillIds.addAll(loanIds);
        }
        // One map is shared by all bills in the batch and reduced as rows pass, so two bills
        // drawing on the same bank share are checked against one running balance.
        Map<String, BigDecimal> slloanBankMap = getSlloanBankMap(loanBillIds);

        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject repayment = dataEntity.getDataEntity();
            DynamicObject currency = repayment.getDynamicObject("currency");
            // Falls back to two decimals when no currency is set; the precision is used only to
            // format amounts in messages.
            int amtPrecision = EmptyUtil.isNoEmpty(currency) ? currency.getInt("amtprecision") : 2;
            DynamicObjectCollection slEntrys = repayment.getDynamicObjectCollection("slentryentity");
            // Split rows without a loan bill are dropped before grouping, so they count toward no
            // total.
            Map<Long, List<DynamicObject>> slLoanMap = slEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno")))
                    .collect(Collectors.groupingBy(o -> o.getDynamicObject("s_loanbillno").getLong("id")));
            // Sums the split rows' repay amounts for each loan bill, and the next map does the
            // same for interest. For example, rows of 300 and 200 for one bill give 500, which
            // must equal that loans row's e_repayamount.
            Map<Long, BigDecimal> repayAmountMap = slLoanMap.entrySet().stream().collect(Collectors
                    .toMap(o -> o.getKey(), o -> o.getValue().stream().map(e -> e.getBigDecimal("s_repayamount"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO)));
            Map<Long, BigDecimal> instAmountMap = slLoanMap.entrySet().stream().collect(Collectors
                    .toMap(o -> o.getKey(), o -> o.getValue().stream().map(e -> e.getBigDecimal("s_repayinst"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO)));
            DynamicObjectCollection loans = repayment.getDynamicObjectCollection("loans");
            for (DynamicObject loan : loans) {
                DynamicObject loanBill = loan.getDynamicObject("e_loanbill");
                // A loans row with no split rows is compared against zero, so a nonzero
                // e_repayamount raises a message.
                BigDecimal repayAmt = repayAmountMap.getOrDefault(loanBill.getLong("id"), BigDecimal.ZERO);
                if (repayAmt.compareTo(loan.getBigDecimal("e_repayamount")) != 0) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_1.loadKDString(loanBill.getString("number"),
                            repayAmt.setScale(amtPrecision), loan.getBigDecimal("e_repayamount").setScale(amtPrecision, RoundingMode.HALF_UP)));
                }
                BigDecimal instAmt = instAmountMap.getOrDefault(loanBill.getLong("id"), BigDecimal.ZERO);
                if (instAmt.compareTo(loan.getBigDecimal("e_actintamt")) != 0) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_2.loadKDString(loanBill.getString("number"),
                            instAmt.setScale(amtPrecision), loan.getBigDecimal("e_actintamt").setScale(amtPrecision, RoundingMode.HALF_UP)));
                }
            }
            // A split row whose loan bill is not in this set is reported below.
            Set<Long> loansIds = loans.stream().map(o -> o.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toSet());
            for (DynamicObject slEntry : slEntrys) {
                DynamicObject loanBill = slEntry.getDynamicObject("s_loanbillno");
                if (!loansIds.contains(loanBill.getLong("id"))) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_3.loadKDString(loanBill.getString("number")));
                }
                DynamicObject bank = slEntry.getDynamicObject("s_bank");
                BigDecimal loanAmount = slEntry.getBigDecimal("s_loanamount");
                // A split row with no loan amount may not carry repay principal or interest.
                if (EmptyUtil.isEmpty(loanAmount) && (EmptyUtil.isNoEmpty(slEntry.getBigDecimal("s_repayamount"))
                        || EmptyUtil.isNoEmpty(slEntry.getBigDecimal("s_repayinst")))) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_4.loadKDString(loanBill.getString("number"),
                            bank != null ? bank.getString("name") : ""));
                }
                // The key is the loan bill id followed directly by the bank id, matching the keys
                // built in getSlloanBankMap. With no bank, the key is the bill id alone.
                String key = loanBill.getString("id") + (bank != null ? bank.getString("id") : "");
                BigDecimal canRepayAmount = slloanBankMap.getOrDefault(key, BigDecimal.ZERO);
                BigDecimal slRepayAmount = slEntry.getBigDecimal("s_repayamount");
                // For example, with 700 remaining, a row repaying 500 passes and leaves 200. A
                // later row repaying 300 fails because 200 < 300, and the balance stays at 200,
                // since a failed row subtracts nothing.
                if (canRepayAmount.compareTo(slRepayAmount) < 0) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_0.loadKDString(loanBill.getString("number"),
                            bank != null ? bank.getString("name") : "", slRepayAmount.setScale(amtPrecision), canRepayAmount.setScale(amtPrecision, RoundingMode.HALF_UP)));
                } else {
                    slloanBankMap.put(key, slloanBankMap.getOrDefault(key, BigDecimal.ZERO).subtract(slRepayAmount));
                }
            }
        }

    }

    /** 获取银团各银行当前借据剩余可用余额 */
    private Map<String, BigDecimal> getSlloanBankMap(Set<Long> loanBillIds) {
        Map<String, BigDecimal> slloanBankMap = new HashMap<>();
        // An empty id set returns an empty map and skips both queries, so every lookup then
        // defaults to zero.
        if (loanBillIds.size() == 0)
            return slloanBankMap;
        // The remaining balance is each bank's share amount on the loan bill minus the amount the
        // helper reports under the same key, or zero if none. For example, a share of 1000 with
        // 300 reported leaves 700.
        DataSet repaySlBankDs = RepaymentbillHelper.getRepaySlBankDs(loanBillIds);
        Map<String, BigDecimal> slBankRepayMap = RepaymentbillHelper.getRepaySlBanks(repaySlBankDs, false);
        DynamicObjectCollection loanBanks = QueryServiceHelper.query("cfm_loanbill",
                "id,banksyndicate_entry.e_bank bank,banksyndicate_entry.e_shareamount amount", new QFilter[]{new QFilter("id", "in", loanBillIds)});
        for (DynamicObject loanBank : loanBanks) {
            // One entry is made for each syndicate row of each loan bill, keyed as bill id
            // followed by bank id.
            String key = loanBank.getString("id") + loanBank.getString("bank");
            slloanBankMap.put(key, loanBank.getBigDecimal("amount").subtract(slBankRepayMap.getOrDefault(key, BigDecimal.ZERO)));
        }
        return slloanBankMap;
    }
}
