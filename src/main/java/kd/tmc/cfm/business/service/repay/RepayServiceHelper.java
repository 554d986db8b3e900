/*
 * Returns and cancels credit limits after repayment bills are processed. Repayment bills are
 * grouped by data source: cfm, fl, invest and ifm bills go through the loan and contract path, and
 * bond bills go through the bond path. For each group, every referenced loan bill is loaded once
 * in bulk, and then one ReturnCreditLimitInfo per credit-bearing loan, contract or bond is built
 * for each repayment. Returns carry amounts: a single amount, per-bank syndicate amounts, or
 * per-investor proportional amounts for bonds. Cancels carry only the target bill and repayment
 * ids. Each public batch entry point ends in at most one CreditLimitServiceHelper batch call per
 * group.
 */
package kd.tmc.cfm.business.service.repay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * A stateless static helper: its only fields are constant select lists, and every method works on
 * the bills passed in or on data it queries itself.
 */
public class RepayServiceHelper {
    /**
     * Loan bill fields loaded for the cancel path. It has the header credit limit, the syndicate
     * credit entries and the contract link that decide the cancel target, but none of the balance
     * fields that the return path needs.
     */
    private static final String SELECT_LOANBILL_FIELDS = String.join(",", "id", "creditlimit", "datasource", "loancontractbill",
            "banksyndicate_entry", "banksyndicate_entry.e_bankcreditlimit", "banksyndicate_entry.e_shareamount", "drawamount", "currency"
            , "productfactory", "productfactory.isloancommit");

    /**
     * Bond fields for the return path: the currency gives the rounding precision, notrepayamount
     * gives the balance, and each investor entry's e_creditlimit and e_avalinvestamt drive the
     * per-investor split.
     */
    private static final String SELECT_BOND_PROP = "id,billno,currency,notrepayamount,drawamount,investor_entry.e_creditlimit,investor_entry.e_investamount,investor_entry.e_avalinvestamt";

    /**
     * Returns credit for a batch of repayments. A null or empty list returns at once. Bills from
     * any data source other than the five tested here are skipped. The loan group is handled
     * before the bond group, and each group makes its own batch call.
     */
    public static void returnCreditLimit(List<DynamicObject> repayBills) {
        if (EmptyUtil.isEmpty(repayBills))
            return;
        List<DynamicObject> repayBillBondList = new ArrayList<>(repayBills.size());
        List<DynamicObject> repayBillList = new ArrayList<>(repayBills.size());
        for (DynamicObject repayBill : repayBills) {
            String dataSource = repayBill.getString("datasource");
            if (DataSourceEnum.isCfm(dataSource) || DataSourceEnum.isFl(dataSource) || DataSourceEnum.isInvest(dataSource) || DataSourceEnum.isIfm(dataSource)) {
                repayBillList.add(repayBill);
            } else if (DataSourceEnum.isBond(dataSource)) {
                repayBillBondList.add(repayBill);
            }
        }
        if (!repayBillList.isEmpty()) {
            returnCreditLimitFromCfm(repayBillList);
        }
        if (!repayBillBondList.isEmpty()) {
            returnCreditLimitFromBond(repayBillBondList);
        }
    }

    /**
     * Single-bill form; the singleton list goes through the same data-source routing.
     */
    public static void returnCreditLimit(DynamicObject repayBill) {
        returnCreditLimit(Collections.singletonList(repayBill));
    }

    /**
     * 还本，归还授信
     *
     * @param repayBills
     */
    public static void returnCreditLimitFromCfm(List<DynamicObject> repayBills) {
        // Repayment id maps to its loan ids. Those ids are then unioned, so a loan bill shared by
        // several repayments is loaded only once.
        Map<Long, Set<Long>> repayLoanBillIdMap = getRepayLoanBillIdMap(repayBills);
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        // These fields add amount, notrepayamount and e_bank to the cancel field list. The return
        // needs the balance to set the last-return flag and the bank to match the syndicate repay
        // rows.
        String loanSelectProps = String.join(",", "amount", "notrepayamount", "creditlimit", "datasource", "loancontractbill",
                "banksyndicate_entry", "banksyndicate_entry.e_bankcreditlimit", "banksyndicate_entry.e_shareamount",
                "banksyndicate_entry.e_bank", "drawamount", "currency"
                , "productfactory", "productfactory.isloancommit");  //还款时需要的字段
        Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill", loanSelectProps, loanBillIds);

        // 关联合同授信
        Set<Long> contractIds = loanBillMap.values().stream()
                .filter(o -> EmptyUtil.isEmpty(o.getDynamicObject("creditlimit")) || !isCreditUse(o.getLong("id"), null)).map(t -> t.getLong("loancontractbill.id")).collect(Collectors.toSet());
        // Contracts are loaded only for loans that have no header credit limit, or that no audited
        // credit-use bill references. Only those loans can be redirected to their contract below.
        // Each loan tested costs one exists query.
        Map<Long, DynamicObject> contractMap = getContractMap(contractIds);

        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(repayBills.size());
        // Each repayment takes its own loans from the shared map, so a loan named by two
        // repayments yields one request per repayment.
        for (DynamicObject repayBill : repayBills) {
            Set<Long> loanBillIdSet = repayLoanBillIdMap.get(repayBill.getLong("id"));
            List<DynamicObject> loandBills = loanBillMap.values().stream().filter(d -> loanBillIdSet.contains(d.getLong("id"))).collect(Collectors.toList());
            List<ReturnCreditLimitInfo> returnCreditLimit = getReturnCreditLimitParam(repayBill, loandBills, contractMap);
            paramList.addAll(returnCreditLimit);
        }
        // Requests for all repayments go in a single batch call. Nothing is sent when no loan,
        // contract or syndicate entry carries credit.
        if (paramList.size() > 0) {
            CreditLimitServiceHelper.batchRreturnCreditLimit(paramList);
        }
    }

    /**
     * Single-bill form of the cfm-type return, with no data-source check.
     */
    public static void returnCreditLimitFromCfm(DynamicObject repayBill) {
        returnCreditLimitFromCfm(Collections.singletonList(repayBill));
    }

    /**
     * Builds one request per loan bill that is tied to credit. The target is the contract when the
     * loan falls back to it and the contract carries credit. Otherwise it is the loan's syndicate
     * entries, or else the loan's header credit limit. Syndicate targets get per-entry amounts,
     * and a header limit gets one amount.
     */
    private static List<ReturnCreditLimitInfo> getReturnCreditLimitParam(DynamicObject repayBill, List<DynamicObject> loandBills, Map<Long, DynamicObject> contractMap) {
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(loandBills.size());
        DynamicObjectCollection entrys = repayBill.getDynamicObjectCollection("loans");
        // This map stays empty unless the repayment is a bank syndicate loan. When it is empty,
        // every per-entry map built below stays empty, because every bank lookup misses.
        Map<Long, BigDecimal> slBankAmountMap = new HashMap<>();
        if (LoanTypeEnum.isBanksLoan(repayBill.getString("loantype"))) {
            DynamicObjectCollection slBankEntrys = repayBill.getDynamicObjectCollection("slentryentity");
            // Keyed by bank id, with s_repayamount as the value. Rows lacking a loan bill
            // reference or an amount are dropped, and when one bank appears twice the later row's
            // amount wins.
            slBankAmountMap = slBankEntrys.stream()
                    .filter(entry -> EmptyUtil.isNoEmpty(entry.getDynamicObject("s_loanbillno")) && EmptyUtil.isNoEmpty(entry.getBigDecimal("s_repayamount")))
                    .collect(Collectors.toMap(entry -> entry.getDynamicObject("s_bank").getLong("id"), entry -> entry.getBigDecimal("s_repayamount"), (oldValue, newValue) -> newValue));
        }
        // Keyed by loan bill id. Collectors.toMap throws IllegalStateException if two loan rows
        // name the same loan bill, and NullPointerException on a null repay amount.
        Map<Long, BigDecimal> repayMap = entrys.stream().collect(Collectors.toMap(v -> v.getLong("e_loanbill.id"), v -> v.getBigDecimal("e_repayamount")));
        // Same keys as repayMap, but holding e_convertrepayamt, the amount used when the return is
        // booked against the contract.
        Map<Long, BigDecimal> repayConTractMap = entrys.stream().collect(Collectors.toMap(v -> v.getLong("e_loanbill.id"), v -> v.getBigDecimal("e_convertrepayamt")));

        for (DynamicObject loandBill : loandBills) {
            // The defaults target the loan bill itself. The contract branch below may overwrite
            // the id, entity name, balance and amount.
            Long creditUseSourceBillId = loandBill.getLong("id");
            BigDecimal returnAmt = repayMap.get(creditUseSourceBillId);
            String entityName = getLoanEntityName(loandBill.getString("datasource"));
            BigDecimal notRepayAmount = loandBill.getBigDecimal("notrepayamount");
            Map<Long, BigDecimal> entryReturnAmtMap = null;
            DynamicObjectCollection bankSyndicateEntry = loandBill.getDynamicObjectCollection("banksyndicate_entry"); // 银团比例
            // Syndicate entries on the loan that carry their own bank credit limit.
            List<DynamicObject> loanbillCreditLimitEntry = bankSyndicateEntry.stream()
                    .filter(entry -> entry.getDynamicObject("e_bankcreditlimit") != null).collect(Collectors.toList());
            boolean isContractCreditLimit = false;
            // Falls back to the contract when the loan has neither header credit nor
            // credit-bearing syndicate entries. It also falls back when no audited credit-use bill
            // references the loan. Because && binds tighter than ||, the second test alone is
            // enough, even for a loan with its own credit.
            if (EmptyUtil.isEmpty(loandBill.get("creditlimit")) && EmptyUtil.isEmpty(loanbillCreditLimitEntry)
                    || !isCreditUse(loandBill.getLong("id"), null)) {
                DynamicObject loandContract = loandBill.getDynamicObject("loancontractbill");
                if (EmptyUtil.isNoEmpty(loandContract)) {
                    DynamicObject contract = contractMap.get(loandContract.getLong("id"));
                    DynamicObject creditLimit = contract.getDynamicObject("creditlimit");
                    bankSyndicateEntry = contract.getDynamicObjectCollection("banksyndicate_entry");
                    List<DynamicObject> entryCredList = bankSyndicateEntry.stream()
                            .filter(entry -> entry.getDynamicObject("e_creditlimit") != null).collect(Collectors.toList()); // 授信
                    // Setting isContractCreditLimit keeps the loan-level entry branch below from
                    // replacing the contract target.
                    if (EmptyUtil.isNoEmpty(entryCredList) || EmptyUtil.isNoEmpty(creditLimit)) {
                        isContractCreditLimit = true;
                        // 循环贷合同，或同步提款且合同未被额度使用单使用时，不归还
                        if (contract.getBoolean("iscycleloan") || contract.getBoolean("issyncdraw") && !isCreditUse(contract.getLong("id"), null)) {
                            continue;
                        }
                    }
                    // Contract balance is unrepaid plus undrawn. For example, 0 + 500 gives 500
                    // and the return is not last, while 0 + 0 marks it last. These assignments
                    // also run when the contract carries no credit.
                    notRepayAmount = contract.getBigDecimal("notrepayamount").add(contract.getBigDecimal("notdrawamount"));
                    entityName = getConEntityName(loandBill.getString("datasource"));
                    creditUseSourceBillId = loandContract.getLong("id");
                    // The converted amount is looked up by the loan id, because repayConTractMap
                    // is keyed by loan, not by contract.
                    returnAmt = repayConTractMap.get(loandBill.getLong("id"));
                    // Each contract syndicate entry with a share and a bank found in the syndicate
                    // repay rows gets that bank's repaid amount, keyed by entry id. For example,
                    // if bank 7 repaid 200, that entry's id maps to 200.
                    if (EmptyUtil.isNoEmpty(entryCredList)) {
                        entryReturnAmtMap = new HashMap<>(entryCredList.size());
                        for (DynamicObject entryCred : entryCredList) {
                            BigDecimal shareAmount = entryCred.getBigDecimal("e_shareamount");
                            if (EmptyUtil.isEmpty(shareAmount)) continue;
                            DynamicObject bank = entryCred.getDynamicObject("e_bank");
                            if (EmptyUtil.isEmpty(bank)) continue;
                            if (!slBankAmountMap.containsKey(bank.getLong("id"))) continue;
                            if (EmptyUtil.isEmpty(bank.getLong("id"))) continue;
                            entryReturnAmtMap.put(entryCred.getLong("id"), slBankAmountMap.get(bank.getLong("id")));
                        }
                    }
                }
            }

            // Loan-level syndicate credit is used only when the contract did not take the return.
            // It restores the loan as the target, since the contract branch may have overwritten
            // these fields.
            if (!isContractCreditLimit && EmptyUtil.isNoEmpty(loanbillCreditLimitEntry)) {
                entryReturnAmtMap = new HashMap<>(loanbillCreditLimitEntry.size());
                creditUseSourceBillId = loandBill.getLong("id");
                entityName = getLoanEntityName(loandBill.getString("datasource"));
                notRepayAmount = loandBill.getBigDecimal("notrepayamount");
                returnAmt = repayMap.get(creditUseSourceBillId);
                for (DynamicObject entryCred : loanbillCreditLimitEntry) {
                    BigDecimal shareAmount = entryCred.getBigDecimal("e_shareamount");
                    if (EmptyUtil.isEmpty(shareAmount)) continue;
                    DynamicObject bank = entryCred.getDynamicObject("e_bank");
                    if (EmptyUtil.isEmpty(bank)) continue;
                    if (!slBankAmountMap.containsKey(bank.getLong("id"))) continue;
                    if (EmptyUtil.isEmpty(bank.getLong("id"))) continue;
                    entryReturnAmtMap.put(entryCred.getLong("id"), slBankAmountMap.get(bank.getLong("id")));
                }
            }

            // A loan with no credit on its header, on its entries or via its contract produces no
            // request.
            if (EmptyUtil.isEmpty(loandBill.get("creditlimit")) && EmptyUtil.isEmpty(loanbillCreditLimitEntry) && !isContractCreditLimit) {
                continue;
            }
            // The shared fields come from the repayment: it is not a pre-occupy, and its bizdate
            // is the return time.
            ReturnCreditLimitInfo returnInfo = getReturnInfo(repayBill);

            // Any entry map, even an empty one, takes the place of the single amount, and
            // returnAmt is then not set.
            if (entryReturnAmtMap != null) {
                returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
            } else {
                returnInfo.setReturnAmt(returnAmt);
            }
            // Both id and returnBillId point to the target, which is the loan or the contract.
            // bizBillId restates the repayment id already set by getReturnInfo.
            returnInfo.setId(creditUseSourceBillId);
            returnInfo.setEntityName(entityName);
            // The last-return flag uses compareTo, so a zero balance with any scale, such as 0.00,
            // counts as zero.
            returnInfo.setLast(notRepayAmount.compareTo(BigDecimal.ZERO) == 0);
            returnInfo.setReturnBillId(creditUseSourceBillId);
            returnInfo.setBizBillId(repayBill.getLong("id"));
            paramList.add(returnInfo);
        }
        return paramList;
    }

    /**
     * 还本，归还授信
     *
     * @param repayBills
     */
    public static void returnCreditLimitFromBond(List<DynamicObject> repayBills) {
        // Same batching as the cfm return, but over bond bills with the bond field list.
        Map<Long, Set<Long>> repayLoanBillIdMap = getRepayLoanBillIdMap(repayBills);
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill_bond", SELECT_BOND_PROP, loanBillIds);
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(10);
        for (DynamicObject repayBill : repayBills) {
            long repayBillId = repayBill.getLong("id");
            Set<Long> loanBillIdSet = repayLoanBillIdMap.get(repayBillId);
            // Each repayment takes its own bonds from the bulk-loaded map.
            List<DynamicObject> bondBills = loanBillMap.values().stream().filter(d -> loanBillIdSet.contains(d.getLong("id"))).collect(Collectors.toList());
            paramList.addAll(getReturnCreditLimitParamForBond(repayBill, bondBills));
        }
        // One batch call for all bond requests, and none when no bond has credit-bearing
        // investors.
        if (EmptyUtil.isNoEmpty(paramList)) {
            CreditLimitServiceHelper.batchRreturnCreditLimit(paramList);
        }
    }

    /**
     * Single-bill form of the bond return, with no data-source check.
     */
    public static void returnCreditLimitFromBond(DynamicObject repayBill) {
        returnCreditLimitFromBond(Collections.singletonList(repayBill));
    }

    /**
     * Builds one request per bond whose investor entries carry credit. The repaid amount is always
     * split across those entries in proportion to each one's available investment.
     */
    private static List<ReturnCreditLimitInfo> getReturnCreditLimitParamForBond(DynamicObject repayBill, List<DynamicObject> bondBills) {
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(bondBills.size());
        DynamicObjectCollection entries = repayBill.getDynamicObjectCollection("loans");
        // Collecting with HashMap::put accepts duplicate loan ids, where the last one wins, and
        // null amounts. Collectors.toMap in the cfm path would throw on both.
        Map<Long, BigDecimal> repayMap = entries.stream().collect(HashMap::new,
                (k, v) -> k.put(v.getLong("e_loanbill.id"), v.getBigDecimal("e_repayamount")), HashMap::putAll);

        for (DynamicObject bondBill : bondBills) {
            DynamicObjectCollection investEntries = bondBill.getDynamicObjectCollection("investor_entry");
            List<DynamicObject> entryCredList = investEntries.stream()
                    .filter(entry -> entry.getDynamicObject("e_creditlimit") != null).collect(Collectors.toList());
            // A bond whose investors hold no credit produces no request.
            if (EmptyUtil.isEmpty(entryCredList)) {
                continue;
            }
            BigDecimal returnAmt = repayMap.get(bondBill.getLong("id"));
            // The currency's amount precision sets the scale of every split amount.
            int currencyPres = bondBill.getDynamicObject("currency").getInt("amtprecision");

            // 已审核且非回购的还款单金额
            DynamicObjectCollection repayments = QueryServiceHelper.query("cfm_repaymentbill", "id,"+String.join(".", "loans.e_repayamount"),
                    new QFilter[]{new QFilter("loans.e_loanbill", "=", bondBill.getLong("id"))
                            .and("isbuyback", "=", false)
                            .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
            // Sums e_repayamount over audited, non-buyback repayment rows for this bond, with one
            // query per bond. Adding that sum to the current balance gives the base that the split
            // divides by.
            BigDecimal sumRepayAmt = repayments.stream().map(d -> d.getBigDecimal(String.join(".", "loans", "e_repayamount"))).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal notRepayAmount = bondBill.getBigDecimal("notrepayamount").add(sumRepayAmt);
            Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>(entryCredList.size());
            for (DynamicObject entryCred : entryCredList) {
                BigDecimal avaInvestAmt = entryCred.getBigDecimal("e_avalinvestamt");
                // For example, with available 600, returnAmt 100, balance 300 plus audited
                // repayments 700 giving a base of 1000, and precision 2: 600 × 100 / 1000 = 60.00,
                // rounded HALF_UP. A zero base makes divide throw ArithmeticException.
                entryReturnAmtMap.put(entryCred.getLong("id"), avaInvestAmt.multiply(returnAmt).divide(notRepayAmount, currencyPres, RoundingMode.HALF_UP));
            }

            ReturnCreditLimitInfo returnInfo = getReturnInfo(repayBill);
            returnInfo.setId(bondBill.getLong("id"));
            // The entity name is read from the loaded object's type, not a fixed string.
            returnInfo.setEntityName(bondBill.getDataEntityType().getName());
            // The last-return flag uses the bond's own notrepayamount, not the summed base.
            returnInfo.setLast(bondBill.getBigDecimal("notrepayamount").compareTo(BigDecimal.ZERO) == 0);
            returnInfo.setReturnBillId(bondBill.getLong("id"));
            returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
            paramList.add(returnInfo);
        }
        return paramList;
    }

    /**
     * Fills the fields common to every return request from the repayment bill: no pre-occupy, the
     * bill's own entity type as preEntityName, its id, and its bizdate as the return time.
     */
    public static ReturnCreditLimitInfo getReturnInfo(DynamicObject bill) {
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setPreOccupy(false);
        param.setPreEntityName(bill.getDynamicObjectType().getName());
        param.setBizBillId(bill.getLong("id"));
        param.setReturnTime(bill.getDate("bizdate"));
        return param;
    }

    /**
     * 获取合同
     *
     * @param contractIds
     * @return
     */
    private static Map<Long, DynamicObject> getContractMap(Set<Long> contractIds) {
        // An empty or null id set returns an empty map without querying.
        if (EmptyUtil.isEmpty(contractIds)) {
            return Collections.emptyMap();
        }
        // Besides the header credit and balances, it reads the contract's syndicate bank, share
        // and credit fields, plus the cycle-loan and sync-draw flags that the return path tests.
        String selectProps = String.join(",", "creditlimit", "notrepayamount", "notdrawamount",
                "e_bank", "e_shareamount", "e_creditlimit", "iscycleloan", "issyncdraw");
        return TmcDataServiceHelper.loadDataAndMapById("cfm_loancontractbill", selectProps, contractIds);
    }

    /**
     * 还款单取消归还额度
     *
     * @param repayBills
     */
    public static void batchCancelReturnCreditLimit(List<DynamicObject> repayBills) {
        // Cancels returned credit for a batch of repayments. Bills are grouped as in
        // returnCreditLimit, with the bond test first. Bond requests are appended before cfm-type
        // ones in one shared list, and a single cancel call is made only if that list is not
        // empty.
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(repayBills.size());
        List<DynamicObject> bondRepayBillList = new ArrayList<>(10);
        List<DynamicObject> repayBillList = new ArrayList<>(10);
        for (DynamicObject repayBill : repayBills) {
            String dataSource = repayBill.getString("datasource");
            if (DataSourceEnum.isBond(dataSource)) {
                bondRepayBillList.add(repayBill);
            } else if (DataSourceEnum.isCfm(dataSource) || DataSourceEnum.isFl(dataSource) || DataSourceEnum.isInvest(dataSource) || DataSourceEnum.isIfm(dataSource)) {
                repayBillList.add(repayBill);
            }
        }
        // Both builders append to paramList instead of returning a list.
        buildCreditParamBond(bondRepayBillList, paramList);
        buildCreditParamCfm(repayBillList, paramList);

        if (!paramList.isEmpty()) {
            CreditLimitServiceHelper.batchCancelReturnCreditLimit(paramList);
        }
    }

    /**
     * Single-bill form of the batch cancel.
     */
    public static void batchCancelReturnCreditLimit(DynamicObject repayBill) {
        batchCancelReturnCreditLimit(Collections.singletonList(repayBill));
    }
    /**
     * 债券 还款单取消归还额度入参
     *
     * @param paramList
     */
    private static void buildCreditParamBond(List<DynamicObject> repayBills, List<ReturnCreditLimitInfo> paramList) {
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }
        // The loan ids of all bond repayments are gathered so the bonds can be fetched in one
        // query.
        Map<Long, Set<Long>> repayLoanBillIdMap = getRepayLoanBillIdMap(repayBills);
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);

        QFilter qFilter = new QFilter("id", "in", loanBillIds);
        // Only bonds with an investor entry whose credit limit id is above zero come back, so
        // bonds without investor credit get no cancel.
        qFilter = qFilter.and("investor_entry.e_creditlimit", ">", 0L);
        DynamicObjectCollection bondBillColls = QueryServiceHelper.query("cfm_loanbill_bond", "id,billno,investor_entry.e_creditlimit", qFilter.toArray());

        // No credit-bearing bonds means nothing is appended.
        if (bondBillColls.isEmpty()) {
            return;
        }

        for (DynamicObject repayBill : repayBills) {
            long repayBillId = repayBill.getLong("id");
            Set<Long> loanBillIdSet = repayLoanBillIdMap.get(repayBillId);
            List<DynamicObject> bondBills = bondBillColls.stream().filter(d -> loanBillIdSet.contains(d.getLong("id"))).collect(Collectors.toList());

            // Each matching bond yields a request with no amount. The bond is both the target and
            // the return bill, and the repayment is bizBillId.
            for (DynamicObject bondBill : bondBills) {
                long loanBillId = bondBill.getLong("id");
                ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
                param.setId(loanBillId);
                param.setEntityName("cfm_loanbill_bond");
                param.setPreOccupy(false);
                param.setReturnBillId(loanBillId);
                param.setBizBillId(repayBillId);
                paramList.add(param);
            }
        }
    }

    /**
     * Maps each repayment id to the distinct loan ids in its loans rows. A repayment with no rows
     * maps to an empty set, and a repeated repayment id keeps only the last set.
     */
    public static Map<Long, Set<Long>> getRepayLoanBillIdMap(List<DynamicObject> repayBills) {
        Map<Long, Set<Long>> repayLoanBillIdMap = new HashMap<>(10);
        for (DynamicObject repayBill : repayBills) {
            // 所有借款单id
            Set<Long> loanBillIdSet = repayBill.getDynamicObjectCollection("loans").stream()
                    .map(entry -> entry.getLong("e_loanbill.id")).collect(Collectors.toSet());
            repayLoanBillIdMap.put(repayBill.getLong("id"), loanBillIdSet);
        }
        return repayLoanBillIdMap;
    }

    /**
     * 获取需付息的借款单
     *
     * @param repayBills
     * @return
     */
    public static Map<Long, Set<Long>> getIsPayIntRepayLoanBillIdMap(List<DynamicObject> repayBills) {
        // Like getRepayLoanBillIdMap, but counts only rows flagged e_ispayinst, and a repayment
        // with no such rows is left out of the map entirely.
        Map<Long, Set<Long>> repayLoanBillIdMap = new HashMap<>(10);
        for (DynamicObject repayBill : repayBills) {
            // 所有借款单id
            Set<Long> loanIds = repayBill.getDynamicObjectCollection("loans").stream()
                    .filter(d -> d.getBoolean("e_ispayinst"))
                    .map(d -> d.getLong("e_loanbill.id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(loanIds)) {
                repayLoanBillIdMap.put(repayBill.getLong("id"), loanIds);
            }
        }
        return repayLoanBillIdMap;
    }

    /**
     * cfm 还款单取消归还额度入参
     *
     * @param paramList
     */
    private static void buildCreditParamCfm(List<DynamicObject> repayBills, List<ReturnCreditLimitInfo> paramList) {
        // An empty group appends nothing.
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }
        Map<Long, Set<Long>> repayLoanBillIdMap = getRepayLoanBillIdMap(repayBills);
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        // Loans are loaded once by id for all repayments in the group.
        DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill",
                SELECT_LOANBILL_FIELDS, new QFilter("id", "in", loanBillIds).toArray());

        // 关联合同授信
        Set<Long> contractIds = Arrays.stream(loanBills)
                .filter(o -> EmptyUtil.isEmpty(o.get("creditlimit")) || !isCreditUse(o.getLong("id"), null))
                .map(t -> t.getLong("loancontractbill.id")).collect(Collectors.toSet());
        // Selects contracts by the same test as the return path: no header credit limit, or not
        // referenced by an audited credit-use bill.
        Map<Long, DynamicObject> contractMap = getContractMap(contractIds);

        for (DynamicObject repayBill : repayBills) {
            long repayBillId = repayBill.getLong("id");
            Set<Long> loanBillIdSet = repayLoanBillIdMap.get(repayBillId);
            List<DynamicObject> loanBillList = Arrays.stream(loanBills)
                    .filter(d -> loanBillIdSet.contains(d.getLong("id")))
                    .collect(Collectors.toList());
            // Each repayment's requests are appended to the shared paramList.
            buildCreditParamCfm(paramList, repayBillId, loanBillList, contractMap);
        }
    }

    /**
     * cfm 还款单取消归还额度入参
     *
     * @param paramList
     * @param repayBillId
     * @param LoanBills
     */
    private static void buildCreditParamCfm(List<ReturnCreditLimitInfo> paramList, long repayBillId,
                                            List<DynamicObject> LoanBills, Map<Long, DynamicObject> contractMap) {
        // Every loop pass that reaches the isReturn check has set both id and entityName first:
        // the contract branch sets them unless it continues, and the else branch always does.
        Long id = null;
        String entityName = null;
        for (DynamicObject loanBill : LoanBills) {

            DynamicObjectCollection bankSyndicateEntry = loanBill.getDynamicObjectCollection("banksyndicate_entry"); // 银团比例
            List<DynamicObject> entryCredList = bankSyndicateEntry.stream()
                    .filter(entry -> entry.getDynamicObject("e_bankcreditlimit") != null).collect(Collectors.toList()); // 授信

            boolean isReturn = false;
            // Same contract fallback test as the return path: no own credit at all, or no audited
            // credit-use bill on the loan. A loan with no contract produces no cancel.
            if (!EmptyUtil.isNoEmpty(loanBill.get("creditlimit")) && !EmptyUtil.isNoEmpty(entryCredList)
                    || !isCreditUse(loanBill.getLong("id"), null)) {
                DynamicObject contractBill = loanBill.getDynamicObject("loancontractbill");
                if (EmptyUtil.isEmpty(contractBill)) {
                    continue;
                }
                long loanContractId = contractBill.getLong("id");
                DynamicObject contract = contractMap.get(loanContractId);
                // Contract header credit alone makes the cancel target the contract. Contract
                // syndicate credit also needs an audited credit-use bill that references the
                // contract.
                if (EmptyUtil.isNoEmpty(contract.getDynamicObject("creditlimit"))) {
                    isReturn = true;
                } else {
                    bankSyndicateEntry = contract.getDynamicObjectCollection("banksyndicate_entry");
                    entryCredList = bankSyndicateEntry.stream()
                            .filter(entry -> entry.getDynamicObject("e_creditlimit") != null).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(entryCredList) && isCreditUse(contract.getLong("id"), null)) { // 授信
                        isReturn = true;
                    }
                }
                // The entity name and id switch to the contract even when isReturn stays false; no
                // request is built then.
                entityName = getConEntityName(loanBill.getString("datasource")); // cfm、ifm、fl、投资
                id = contract.getLong("id");
            } else {
                // The loan has its own credit and is referenced by a credit-use bill, so the
                // cancel targets the loan itself.
                isReturn = true;
                entityName = getLoanEntityName(loanBill.getString("datasource"));
                id = loanBill.getLong("id");
            }
            if (isReturn) {
                ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
                param.setId(id);
                param.setEntityName(entityName);
                param.setPreOccupy(false);
                param.setReturnBillId(id);
                param.setBizBillId(repayBillId);
                paramList.add(param);
            }
        }
    }

    /**
     * Maps three data sources to loan entity names. Any other value, including null, gives null.
     */
    private static String getLoanEntityName(String dataSource) {
        Map<String, String> entityMap = new HashMap<String, String>();
        entityMap.put(DataSourceEnum.CFM.getValue(), "cfm_loanbill");
        entityMap.put(DataSourceEnum.INVEST.getValue(), "cim_invest_loanbill");
        entityMap.put(DataSourceEnum.IFM.getValue(), "ifm_loanbill");
        return entityMap.get(dataSource);
    }

    /**
     * Maps four data sources, fl among them, to contract entity names. A new map is built on every
     * call.
     */
    private static String getConEntityName(String dataSource) {
        Map<String, String> entityMap = new HashMap<String, String>();
        entityMap.put(DataSourceEnum.CFM.getValue(), "cfm_loancontractbill");
        entityMap.put(DataSourceEnum.INVEST.getValue(), "cim_invest_contract");
        entityMap.put(DataSourceEnum.IFM.getValue(), "ifm_loancontractbill");
        entityMap.put(DataSourceEnum.FL.getValue(), "fl_leasecontractbill");
        return entityMap.get(dataSource);
    }

    /**
     * 判断单据是否被额度使用单使用
     *
     * @param billid
     * @return
     */
    private static boolean isCreditUse(long billid, Set<Long> entryIds) {
        // True when any audited cfm_credituse row has sourcebillid equal to the given id. A
        // non-empty entryIds also narrows the check to those entry ids, but every call in this
        // helper passes null, so only the bill-level test applies. Each call is one database
        // exists query.
        QFilter filter = new QFilter("sourcebillid", "=", billid).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        if (EmptyUtil.isNoEmpty(entryIds)) {
            filter.and("sourcebillentryid", "in", entryIds);
        }
        return QueryServiceHelper.exists("cfm_credituse", new QFilter[]{filter});
    }
}
