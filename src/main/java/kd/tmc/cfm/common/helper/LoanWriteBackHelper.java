/*
 * Recomputes loan bill fields from the effective repayment, interest and accrual bills stored for
 * them, saves the loan bills, then re-totals each affected contract. writeBack is the entry point:
 * it resolves each id to a stored loan bill, falling back to one passed in the parameter. By
 * write-back type it runs writeBackRepayment, writeBackInterest or writeBackPreInterest, then
 * setDrawType, which reads the fields those recomputations set. The recalculated bills replace the
 * passed ones in a shared map, so updateContracts, run after the save, totals them together with
 * each contract's other stored loan bills.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.repository.LoanContractBillRepository;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 放款单回写：按回写类型，从库中已生效的还款单、付息单、预提单重算放款单的相关字段，
 * 再按合同下已确认的放款单刷新合同的提款、还款金额及合同状态。
 */
public class LoanWriteBackHelper {

    /** 放款单（债券、内部贷款、投资放款单与之同表） */
    private static final String LOAN_ENTITY = "cfm_loanbill";
    /** 还款单实体 */
    private static final String[] REPAY_ENTITYS = {"cfm_repaymentbill", "ifm_repaymentbill", "cim_invest_repaybill"};
    /** 付息单实体 */
    private static final String[] INT_ENTITYS = {"cfm_interestbill", "ifm_interestbill", "cim_invest_interestbill"};
    /** 预提单实体 */
    private static final String[] PREINT_ENTITYS = {CfmEntityEnum.PREINTERESTBILL.getValue(),
            CfmEntityEnum.CIM_PREINTERESTBILL.getValue()};

    /**
     * Every member is static, so the class is never instantiated.
     */
    private LoanWriteBackHelper() {
    }

    /**
     * 按放款单 id 及回写类型回写
     */
    public static void writeBack(List<Long> loanBillIds, LoanWBTypeEnum type) {
        // Goes through LoanWriteParam.build, so ids and type get the same null, zero and duplicate
        // handling as the parameter form.
        writeBack(LoanWriteParam.build(loanBillIds, type));
    }

    /**
     * 按回写参数回写
     */
    public static void writeBack(LoanWriteParam param) {
        // A missing parameter or write-back type makes the call a no-op: nothing is loaded, saved
        // or refreshed.
        if (param == null || param.getWbType() == null) {
            return;
        }
        // 调用方传入的放款单对象（可能尚未入库的最新状态）
        Map<Long, DynamicObject> passedLoans = new HashMap<>();
        // Indexed by id so a bill not found in the database can still be processed, and so
        // recalculated bills can later replace these entries for the contract totals.
        for (DynamicObject loanBill : param.getLoanBills()) {
            passedLoans.put(loanBill.getLong("id"), loanBill);
        }
        // Null and zero ids are dropped and duplicates collapse in first-seen order, so each bill
        // is recalculated and saved at most once; with no id left nothing happens, not even a
        // contract refresh.
        Set<Long> loanBillIds = new LinkedHashSet<>();
        for (Long id : param.getLoanBillIds()) {
            if (id != null && id != 0L) {
                loanBillIds.add(id);
            }
        }
        if (loanBillIds.isEmpty()) {
            return;
        }
        LoanWBTypeEnum type = param.getWbType();
        Set<Long> contractIds = new LinkedHashSet<>();
        List<DynamicObject> changedLoans = new ArrayList<>(loanBillIds.size());
        // The stored copy wins over a passed one with the same id; a passed object is used only
        // when no stored bill exists, and ids found in neither are skipped.
        Map<Long, DynamicObject> storedLoans = TmcDataServiceHelper.loadDataAndMapById(LOAN_ENTITY, loanBillIds);
        for (Long loanBillId : loanBillIds) {
            DynamicObject loanBill = storedLoans.get(loanBillId);
            if (loanBill == null) {
                loanBill = passedLoans.get(loanBillId);
                if (loanBill == null) {
                    continue;
                }
            }
            // Contracts are collected before the type check, so UPDATECONTRACT refreshes contracts
            // without changing or saving any loan bill.
            long contractId = loanBill.getLong("loancontractbill_id");
            if (contractId != 0L) {
                contractIds.add(contractId);
            }
            if (type == LoanWBTypeEnum.UPDATECONTRACT) {
                continue;
            }
            // Any other type falls to default and still gets its draw type recalculated and the
            // bill saved.
            switch (type) {
                case REPAYPLAN:
                case REPAYMENT:
                case UPDATEAMOUNT:
                    writeBackRepayment(loanBill);
                    break;
                case INTEREST:
                case INSTPLAN:
                    writeBackInterest(loanBill);
                    break;
                case PREINTEREST:
                    writeBackPreInterest(loanBill);
                    break;
                default:
                    break;
            }
            // Runs after the recalculation because it reads repayamount, notrepayamount,
            // lastrepaydate and lastpayinstdate; for the interest and accrual types the repayment
            // fields are used as loaded.
            setDrawType(loanBill);
            changedLoans.add(loanBill);
            // 合同按重算后的放款单汇总
            passedLoans.put(loanBillId, loanBill);
        }
        if (!changedLoans.isEmpty()) {
            // One batch save for all recalculated bills, done before the contract refresh, which
            // loads loan bills again by contract.
            SaveServiceHelper.save(changedLoans.toArray(new DynamicObject[0]));
        }
        updateContracts(contractIds, passedLoans);
    }

    /**
     * 还款回写：已还、未还本金，最近还款日，还款计划各行的已还、未还金额及还款状态
     */
    private static void writeBackRepayment(DynamicObject loanBill) {
        long loanBillId = loanBill.getLong("id");
        BigDecimal repayAmount = BigDecimal.ZERO;
        Date lastRepayDate = null;
        // Repayment bills from all three entities count only when audited and confirmed; a bill
        // matches if any of its loans rows points at this loan bill.
        for (String entity : REPAY_ENTITYS) {
            QFilter filter = new QFilter("loans.e_loanbill", "=", loanBillId)
                    .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                    .and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()));
            DynamicObject[] repayBills = TmcDataServiceHelper.load(entity, "id,bizdate,loans,e_loanbill,e_repayamount",
                    filter.toArray());
            // Only rows for this loan bill add to the total, each matching row separately; the
            // bill's bizdate competes for the latest repayment date only when at least one row
            // matched.
            for (DynamicObject repayBill : repayBills) {
                boolean hit = false;
                for (DynamicObject row : repayBill.getDynamicObjectCollection("loans")) {
                    if (row.getLong("e_loanbill_id") == loanBillId) {
                        repayAmount = repayAmount.add(row.getBigDecimal("e_repayamount"));
                        hit = true;
                    }
                }
                Date repayDate = repayBill.getDate("bizdate");
                if (hit && repayDate != null && (lastRepayDate == null || repayDate.after(lastRepayDate))) {
                    lastRepayDate = repayDate;
                }
            }
        }
        loanBill.set("repayamount", repayAmount);
        // Unpaid principal is drawamount minus all counted repayments, e.g. 1000 drawn and 300
        // repaid gives 700; it goes negative if repayments exceed the draw.
        loanBill.set("notrepayamount", loanBill.getBigDecimal("drawamount").subtract(repayAmount));
        loanBill.set("lastrepaydate", lastRepayDate);
        // 按计划还款日先后把已还本金分摊到还款计划
        List<DynamicObject> plans = new ArrayList<>(loanBill.getDynamicObjectCollection("repayplan_entry"));
        plans.sort(Comparator.comparing(d -> d.getDate("exrepaymentdate"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        // Repaid principal fills plans earliest date first, undated rows last: with 150 repaid and
        // plans of 100 and 100, the first gets 100 paid, 0 unpaid and PAYED, the second 50 paid,
        // 50 unpaid and UNPAY.
        BigDecimal remain = repayAmount;
        for (DynamicObject plan : plans) {
            BigDecimal planAmt = plan.getBigDecimal("exdrawamount");
            // The lower bound of zero keeps a negative remainder from producing negative paid
            // amounts.
            BigDecimal paid = remain.min(planAmt).max(BigDecimal.ZERO);
            remain = remain.subtract(paid);
            BigDecimal notPaid = planAmt.subtract(paid);
            plan.set("erepayamount", paid);
            plan.set("enotrepayamount", notPaid);
            // A plan with a zero amount stays UNPAY even though nothing is owed on it.
            boolean payed = planAmt.compareTo(BigDecimal.ZERO) > 0 && notPaid.compareTo(BigDecimal.ZERO) <= 0;
            plan.set("repaystate", payed ? RepayStateEnum.PAYED.getValue() : RepayStateEnum.UNPAY.getValue());
        }
    }

    /**
     * 付息回写：结息日、最近付息日、已付利息，付息计划各行的执行状态
     */
    private static void writeBackInterest(DynamicObject loanBill) {
        long loanBillId = loanBill.getLong("id");
        BigDecimal payIntAmt = BigDecimal.ZERO;
        Date endIntDate = null;
        Date lastPayIntDate = null;
        int count = 0;
        // Audited interest bills linked through sourcebillid count when they are confirmed or when
        // LoanBillHelper.isPrePayint accepts their instbillctg.
        for (String entity : INT_ENTITYS) {
            QFilter filter = new QFilter("sourcebillid", "=", loanBillId)
                    .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            DynamicObject[] intBills = TmcDataServiceHelper.load(entity,
                    "id,bizdate,endinstdate,actualinstamt,confirmstatus,instbillctg", filter.toArray());
            for (DynamicObject intBill : intBills) {
                boolean effective = ConfirmStatusEnum.isYetconfirm(intBill.getString("confirmstatus"))
                        || LoanBillHelper.isPrePayint(intBill.getString("instbillctg"));
                if (!effective) {
                    continue;
                }
                count++;
                payIntAmt = payIntAmt.add(intBill.getBigDecimal("actualinstamt"));
                // Both dates keep the latest value over all counted bills, with null values
                // ignored by max.
                endIntDate = max(endIntDate, intBill.getDate("endinstdate"));
                lastPayIntDate = max(lastPayIntDate, intBill.getDate("bizdate"));
            }
        }
        // With no counted bill an initial bill keeps its interest fields and plan states; a
        // non-initial bill is reset to zero interest and null dates, and every plan becomes 0.
        if (count == 0 && loanBill.getBoolean("isinit")) {
            // 期初放款单没有付息单时保留初始化带入的付息信息
            return;
        }
        loanBill.set("payinterestamount", payIntAmt);
        loanBill.set("endinstdate", endIntDate);
        loanBill.set("lastpayinstdate", lastPayIntDate);
        for (DynamicObject plan : loanBill.getDynamicObjectCollection("interest_entry")) {
            Date planDate = plan.getDate("interesdate");
            // 计划付息日不晚于结息日或最近付息日的计划已执行
            boolean done = planDate != null && ((endIntDate != null && planDate.compareTo(endIntDate) <= 0)
                    || (lastPayIntDate != null && planDate.compareTo(lastPayIntDate) <= 0));
            plan.set("intstate", done ? "1" : "0");
        }
    }

    /**
     * 预提回写：最近预提截止日（冲销、红冲单除外）
     */
    private static void writeBackPreInterest(DynamicObject loanBill) {
        long loanBillId = loanBill.getLong("id");
        Date endPreIntDate = null;
        int count = 0;
        // Accrual bills are matched only by sourcebillid, with no bill status check; write-off and
        // reversal operate types are left out of both the count and the date.
        for (String entity : PREINT_ENTITYS) {
            DynamicObject[] preIntBills = TmcDataServiceHelper.load(entity, "id,prestenddate,operatetype",
                    new QFilter("sourcebillid", "=", loanBillId).toArray());
            for (DynamicObject preIntBill : preIntBills) {
                String operateType = preIntBill.getString("operatetype");
                if (PreIntOperateTypeEnum.isWriteOffInt(operateType) || PreIntOperateTypeEnum.isReverseInt(operateType)) {
                    continue;
                }
                count++;
                endPreIntDate = max(endPreIntDate, preIntBill.getDate("prestenddate"));
            }
        }
        // Same initial-bill rule as for interest: with no counted accrual an initial bill keeps
        // its endpreinstdate, otherwise the field is overwritten, and cleared to null when nothing
        // counted.
        if (count == 0 && loanBill.getBoolean("isinit")) {
            return;
        }
        loanBill.set("endpreinstdate", endPreIntDate);
    }

    /**
     * 已确认（已有提款状态）且未手工结束的放款单按还款、付息情况重算提款状态
     */
    private static void setDrawType(DynamicObject loanBill) {
        // Bills with no draw type, or with ishandend set, keep their draw type unchanged.
        if (EmptyUtil.isEmpty(loanBill.getString("drawtype")) || loanBill.getBoolean("ishandend")) {
            return;
        }
        BigDecimal repayAmount = loanBill.getBigDecimal("repayamount");
        BigDecimal notRepayAmount = loanBill.getBigDecimal("notrepayamount");
        Date lastRepayDate = loanBill.getDate("lastrepaydate");
        Date lastPayInstDate = loanBill.getDate("lastpayinstdate");
        // Interest counts as paid through the end only when the last interest payment is on or
        // after the last repayment; a missing date on either side means it does not.
        boolean isPayLastInst = lastRepayDate != null && lastPayInstDate != null
                && lastPayInstDate.compareTo(lastRepayDate) >= 0;
        // Checked in order: nothing repaid gives DRAWED, nothing left unpaid gives CLOSEOUT or
        // ALLPAYMENT, anything else PARTPAYMENT; e.g. 1000 drawn and 1000 repaid on 10 May gives
        // CLOSEOUT if interest was last paid 10 May, ALLPAYMENT if last paid 30 April.
        String drawType = DrawTypeEnum.PARTPAYMENT.getValue();
        if (repayAmount.compareTo(BigDecimal.ZERO) == 0) {
            drawType = DrawTypeEnum.DRAWED.getValue();
        } else if (notRepayAmount.compareTo(BigDecimal.ZERO) <= 0) {
            drawType = isPayLastInst ? DrawTypeEnum.CLOSEOUT.getValue() : DrawTypeEnum.ALLPAYMENT.getValue();
        }
        loanBill.set("drawtype", drawType);
    }

    /**
     * 按合同下已审核、已确认的放款单刷新合同：已提款、未提款、已还、未还本金、已付利息及合同状态
     */
    private static void updateContracts(Set<Long> contractIds, Map<Long, DynamicObject> passedLoans) {
        List<DynamicObject> contracts = new ArrayList<>(contractIds.size());
        for (Long contractId : contractIds) {
            // Each contract is looked up alone through the repository, which searches several
            // contract entities in turn; ids found in none are skipped and nothing is saved for
            // them.
            DynamicObject contract = LoanContractBillRepository.loadContractBillByIds(Collections.singleton(contractId),
                    "amount,drawamount,notdrawamount,repayamount,notrepayamount,payinterestamount,contractstatus")
                    .get(contractId);
            if (contract == null) {
                continue;
            }
            // Stored loan bills are overlaid by the passed and recalculated bills of the same
            // contract, so totals see the new values before they are read back; one entry is kept
            // per id.
            Map<Long, DynamicObject> loans = new LinkedHashMap<>();
            DynamicObject[] storedLoans = TmcDataServiceHelper.load(LOAN_ENTITY,
                    "id,billstatus,drawtype,drawamount,repayamount,payinterestamount,loancontractbill",
                    new QFilter("loancontractbill", "=", contractId).toArray());
            for (DynamicObject loan : storedLoans) {
                loans.put(loan.getLong("id"), loan);
            }
            for (DynamicObject loan : passedLoans.values()) {
                if (loan.getLong("loancontractbill_id") == contractId) {
                    loans.put(loan.getLong("id"), loan);
                }
            }
            BigDecimal drawAmt = BigDecimal.ZERO;
            BigDecimal repayAmt = BigDecimal.ZERO;
            BigDecimal payIntAmt = BigDecimal.ZERO;
            int drawnCount = 0;
            // Only audited bills with a draw type count, e.g. audited draws of 600 and 400 with
            // 100 repaid give drawamount 1000 and, for a contract amount of 1500, notdrawamount
            // 500 and notrepayamount 900.
            for (DynamicObject loan : loans.values()) {
                if (!BillStatusEnum.AUDIT.getValue().equals(loan.getString("billstatus"))
                        || EmptyUtil.isEmpty(loan.getString("drawtype"))) {
                    continue;
                }
                drawnCount++;
                drawAmt = drawAmt.add(loan.getBigDecimal("drawamount"));
                repayAmt = repayAmt.add(loan.getBigDecimal("repayamount"));
                payIntAmt = payIntAmt.add(loan.getBigDecimal("payinterestamount"));
            }
            contract.set("drawamount", drawAmt);
            contract.set("notdrawamount", contract.getBigDecimal("amount").subtract(drawAmt));
            contract.set("repayamount", repayAmt);
            contract.set("notrepayamount", drawAmt.subtract(repayAmt));
            contract.set("payinterestamount", payIntAmt);
            // Only a registered or executing contract moves between those two, by whether any bill
            // counted; any other status is kept while the amounts are still rewritten.
            String status = contract.getString("contractstatus");
            if (LoanContractStatusEnum.REGISTERED.getValue().equals(status)
                    || LoanContractStatusEnum.EXECUTING.getValue().equals(status)) {
                contract.set("contractstatus", drawnCount > 0 ? LoanContractStatusEnum.EXECUTING.getValue()
                        : LoanContractStatusEnum.REGISTERED.getValue());
            }
            contracts.add(contract);
        }
        if (!contracts.isEmpty()) {
            SaveServiceHelper.save(contracts.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Later of two dates, treating null as absent: both null gives null, and equal dates return a.
     */
    private static Date max(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return b.after(a) ? b : a;
    }
}
