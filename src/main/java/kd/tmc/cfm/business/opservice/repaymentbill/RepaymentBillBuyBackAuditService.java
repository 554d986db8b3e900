/*
 * Handles the buyback side of a repayment-bill audit. process adds each investor's buyback amount
 * to the bond loan bill's investor entries, recomputes the investor's remaining holding, copies
 * that holding back onto the repayment bill's buyback entry and saves the bond bills. beforeCommit
 * then returns each investor's credit limit by the buyback amount, bond by bond. Only bills with
 * isbuyback set are touched in either phase, and the two field-list constants decide which
 * bond-bill fields are loaded or queried.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单-审核
 * <p>
 * 1: 更新债券账单持有明细信息（回购金额，剩余持有金额）
 * 2: 归还回购投资者的授信额度
 *
 */
public class RepaymentBillBuyBackAuditService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(RepaymentBillBuyBackAuditService.class);
    /**
     * Investor-entry fields that are loaded, changed and saved in updateBondLoanBillInvestInfo.
     */
    private final static String LOAN_BILL_PROPS = String.join(",", "id", "investor_entry",
            String.join(".", "investor_entry", "e_buybackedamt"),
            String.join(".", "investor_entry", "e_investorname"),
            String.join(".", "investor_entry", "e_investamount"),
            String.join(".", "investor_entry", "e_avalinvestamt"));

    /**
     * Flat query fields. Each result row is one investor entry, with the bond header values
     * repeated on every row.
     */
    private final static String BOND_BILL_PROPS_QR = "id,billno,currency,notrepayamount,drawamount,"
            + "investor_entry,"
            + "investor_entry.e_creditlimit,"
            + "investor_entry.e_investorid,"
            + "investor_entry.e_investamount";

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("buyback_entry");
        selector.add("loans");
        selector.add("bizdate");
        selector.add(String.join(".", "buyback_entry", "e_investortype"));
        selector.add(String.join(".", "buyback_entry", "e_investorname"));
        selector.add(String.join(".", "buyback_entry", "e_investorid"));
        selector.add(String.join(".", "buyback_entry", "e_investamount"));
        selector.add(String.join(".", "buyback_entry", "e_investentryid"));
        selector.add(String.join(".", "buyback_entry", "e_avalinvestamt"));
        selector.add(String.join(".", "buyback_entry", "e_buybackamt"));
        selector.add(String.join(".", "loans", "e_currency"));
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Business-date order, so bills are applied to shared bond bills from the earliest first.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted(Comparator.comparing(d -> d.getDate("bizdate"))).collect(Collectors.toList());
        for (DynamicObject repayBill : repayBills) {
            // Bills whose entity has no isbuyback field are skipped.
            if (repayBill.containsProperty("isbuyback") && repayBill.getBoolean("isbuyback")) {
                //更新债券账单投资者的回购金额和剩余持有金额
                updateBondLoanBillInvestInfo(repayBill);
            }
        }
    }

    /**
     * 更新债券账单投资者的回购金额和剩余持有金额
     */
    private static void updateBondLoanBillInvestInfo(DynamicObject repayBill) {
        Map<Long, DynamicObjectCollection> bondIdAndBbCols = getLoanIdAndBuyBackCols(repayBill);
        if (EmptyUtil.isEmpty(bondIdAndBbCols)) {
            return;
        }
        // Loaded as full objects rather than queried, so the changed investor entries can be
        // saved.
        DynamicObject[] bondBills = TmcDataServiceHelper.load("cfm_loanbill_bond", LOAN_BILL_PROPS, new QFilter[]{new QFilter("id", "in", bondIdAndBbCols.keySet())});
        for (DynamicObject bondBill : bondBills) {
            DynamicObjectCollection buyBackCols = bondIdAndBbCols.get(bondBill.getLong("id"));
            // Buyback entries are indexed by the investor entry they point at, for matching
            // against the bond's investor entries.
            Map<Long, DynamicObject> buyBackMap = buyBackCols.stream().collect(Collectors.toMap(k -> k.getLong("e_investentryid"), v -> v));
            DynamicObjectCollection investCols = bondBill.getDynamicObjectCollection("investor_entry");
            for (DynamicObject investCol : investCols) {
                DynamicObject buyBackCol = buyBackMap.get(investCol.getLong("id"));
                // Adds up across audits. For example, 200 already bought back plus a buyback of
                // 300 gives 500.
                investCol.set("e_buybackedamt", investCol.getBigDecimal("e_buybackedamt").add(buyBackCol.getBigDecimal("e_buybackamt")));
                // The remaining holding is recomputed from the new total. An investment of 1000
                // with 500 bought back leaves 500.
                investCol.set("e_avalinvestamt", investCol.getBigDecimal("e_investamount").subtract(investCol.getBigDecimal("e_buybackedamt")));
                //回写回购分录的剩余持有金额
                buyBackCol.set("e_avalinvestamt", investCol.getBigDecimal("e_avalinvestamt"));
            }
        }
        // All changed bond bills are saved in one call, after every investor entry is updated.
        SaveServiceHelper.save(bondBills);
    }

    /**
     * 获取贷款单的投资者回购分录
     */
    private static Map<Long, DynamicObjectCollection> getLoanIdAndBuyBackCols(DynamicObject repayBill) {
        DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
        Map<Long, DynamicObjectCollection> loanIdAndBbCols = new HashMap<>(16);
        for (DynamicObject loan : loans) {
            DynamicObject loanBill = loan.getDynamicObject("e_loanbill");
            if (EmptyUtil.isNoEmpty(loanBill)) {
                // Entries with no loan bill are left out. A later entry for the same loan bill
                // replaces the earlier one's buyback entries.
                loanIdAndBbCols.put(loanBill.getLong("id"), loan.getDynamicObjectCollection("buyback_entry"));
            }
        }
        return loanIdAndBbCols;
    }

    private static Map<Long, List<DynamicObject>> getBondIdAndInvestCols(DynamicObject repayBill) {
        DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
        List<Long> bondIds = loans.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_loanbill"))).map(e -> e.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection loanBillDbs = QueryServiceHelper.query("cfm_loanbill_bond", LOAN_BILL_PROPS, new QFilter[]{new QFilter("id", "in", bondIds)});
        return loanBillDbs.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
    }

    @Override
    public void beforeCommit(DynamicObject[] repayBills) throws KDException {
        // Runs the parent's pre-commit work before any credit limits are returned.
        super.beforeCommit(repayBills);
        for (DynamicObject repayBill : repayBills) {
            if (repayBill.getBoolean("isbuyback")) {
                returnBuyBackInvestCreditLimit(repayBill);
            }
        }
    }

    /**
     * 按回购金额归还投资者的授信额度
     *
     * @param repayBill 还款单
     */
    private void returnBuyBackInvestCreditLimit(DynamicObject repayBill) {
        DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
        if (EmptyUtil.isEmpty(loans)) {
            return;
        }
        DynamicObjectCollection entries = repayBill.getDynamicObjectCollection("loans");
        // Maps loan bill id to that entry's buyback entries, for lookup by each investor row's
        // bond id.
        HashMap<Object, DynamicObjectCollection> repayMap = entries.stream()
                .collect(HashMap::new, (map, loan) -> {
                    map.put(loan.getDynamicObject("e_loanbill").getLong("id"), loan.getDynamicObjectCollection("buyback_entry"));
                }, HashMap::putAll);

        Set<Object> loanIds = entries.stream().map(o -> o.getDynamicObject("e_loanbill").getPkValue()).collect(Collectors.toSet());
        // 债券贷款单据信息
        DynamicObjectCollection bondBills = QueryServiceHelper.query("cfm_loanbill_bond", BOND_BILL_PROPS_QR,
                new QFilter[]{new QFilter("id", "in", loanIds)});

        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(10);
        // Only investor rows that carry a credit limit take part.
        List<DynamicObject> investCreditList = bondBills.stream().filter(o -> EmptyUtil.isNoEmpty(o.getLong(String.join(".", "investor_entry", "e_creditlimit")))).collect(Collectors.toList());
        // One group per bond bill, and each group becomes one return request.
        Map<Long, List<DynamicObject>> loanAndInvestCreditMap = investCreditList.stream().collect(Collectors.groupingBy(d -> d.getLong("id")));
        Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>(investCreditList.size());
        for (Map.Entry<Long, List<DynamicObject>> loanAndInvestCredit : loanAndInvestCreditMap.entrySet()) {
            Long bondId = loanAndInvestCredit.getKey();
            List<DynamicObject> loanInvestCreditEntries = loanAndInvestCredit.getValue();
            for (DynamicObject loanInvestCredit : loanInvestCreditEntries) {
                DynamicObjectCollection buybackEntries = repayMap.get(loanInvestCredit.getLong("id"));
                for (DynamicObject buybackEntry : buybackEntries) {
                    // A buyback entry is matched to the investor row by investor entry id and
                    // counted only if it has a buyback amount. The amount is stored under that
                    // investor entry id.
                    if (loanInvestCredit.getLong("investor_entry") == buybackEntry.getLong("e_investentryid") && EmptyUtil.isNoEmpty(buybackEntry.getBigDecimal("e_buybackamt"))) {
                        entryReturnAmtMap.put(loanInvestCredit.getLong("investor_entry"), buybackEntry.getBigDecimal("e_buybackamt"));
                    }
                }
            }
            ReturnCreditLimitInfo returnInfo = getReturnInfo(repayBill);
            // 来源单据id, 恢复单据id
            returnInfo.setId(bondId);
            returnInfo.setEntityName("cfm_loanbill_bond");
            // 未还金额为零时为最后一笔
            returnInfo.setLast(loanInvestCreditEntries.get(0).getBigDecimal("notrepayamount").compareTo(BigDecimal.ZERO) == 0);
            // 恢复单id
            returnInfo.setReturnBillId(bondId);
            // 恢复金额
            returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
            paramList.add(returnInfo);
        }
        if (EmptyUtil.isNoEmpty(paramList)) {
            // Every bond's request goes in one batch call, and the call is skipped when no
            // investor row had a credit limit.
            CreditLimitServiceHelper.batchRreturnCreditLimit(paramList);
        }
    }
    /**
     * 构建归还授信额度的参数
     */
    public static ReturnCreditLimitInfo getReturnInfo(DynamicObject bill) {
        // Fills the fields common to every bond: not a pre-occupation, the repayment bill's entity
        // name and primary key, and its business date as the return time.
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        //非预占额度
        param.setPreOccupy(false);
        param.setPreEntityName(bill.getDynamicObjectType().getName());
        param.setBizBillId((Long) bill.getPkValue());
        param.setReturnTime(bill.getDate("bizdate"));
        return param;
    }
}
