/*
 * Applies approved change requests to their loan bills, and reports whether other bills exist that
 * affect a change. updateLoanBill loads each target loan bill fresh. It copies the head fields,
 * replaces the repayment and interest plan rows (with their nested detail rows), and saves every
 * changed bill in one call. loanWriteBack then runs the amount and interest-plan write-backs for
 * the loan bills of the same requests. Both methods hold back requests from a settlement-center
 * creditor until they are called with isSettleAccept true. Every single-result query goes through
 * queryFirst. It joins a loan-link filter with either an in-progress status filter or a
 * created-after-change-time filter, and returns the newest match's id and billno, or null.
 */
package kd.tmc.cfm.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.BillTypeEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.LoanBillApplyRepository;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 借款单变更申请（cfm_apply_loanbill）助手：变更数据更新到借款单，及借款单在途、变更后单据的查询
 */
public class LoanBillApplyHelper {

    private static final String APPLY_ENTITY = "cfm_apply_loanbill";
    private static final String LOAN_ENTITY = "cfm_loanbill";
    /**
     * Batch pay-interest bills and batch pre-interest bills share this entity; batchFilter tells
     * them apart by biztype.
     */
    private static final String BATCH_ENTITY = "cfm_intbill_batch_pre";
    private static final String INTEREST_ENTITY = "cfm_interestbill";
    private static final String PRE_INTEREST_ENTITY = "cfm_preinterestbill";
    private static final String REPAY_ENTITY = "cfm_repaymentbill";
    private static final String ADJUST_ENTITY = "cfm_rateadjustbill";
    private static final String EXTEND_ENTITY = "cfm_contractextendbill";

    /** 批量预提单的业务类型（批量付息/收息单为 BillTypeEnum.LOAN） */
    private static final String BIZTYPE_PREINT = "preint";

    /** 变更到借款单的单据头字段 */
    private static final String[] HEAD_FIELDS = {"term", "expiredate", "startintdate"};
    /** 还本计划字段 */
    private static final String[] REPAY_PLAN_FIELDS = {"exrepaymentdate", "exdrawamount", "erepayamount",
            "enotrepayamount", "repaystate", "repaymentdesc", "repayaccount", "repaymentmodifier", "repaymentmodifytime"};
    /** 付息计划字段 */
    private static final String[] INT_PLAN_FIELDS = {"intway", "interestseq", "intstartdate", "intenddate",
            "interesdate", "interestcalamount", "intstate", "instdescription", "intaccount"};
    /** 付息计划结息明细字段 */
    private static final String[] INT_DETAIL_FIELDS = {"intereststartdate", "interestenddate", "interestdate",
            "interestbalance", "interestrate", "interestdays", "interestamount", "interestway", "floatrate",
            "benchmarkrate", "floatint", "benchmarkint", "lasttotalint", "curtotalint", "confirmratedate", "lookdays"};

    /**
     * 审核的变更申请数据（期限、到期日、起息日、还本计划、付息计划）更新到借款单并保存，申请业务状态置为已办理。
     * 结算中心的申请在审核时（isSettleAccept 为 false）只提交结算中心受理，受理后（true）再更新借款单
     *
     * @param applyBills     变更申请单
     * @param isSettleAccept 是否为结算中心受理
     */
    public static void updateLoanBill(DynamicObject[] applyBills, boolean isSettleAccept) {
        // Updated loan bills are collected here so the whole batch is saved with a single save
        // call at the end.
        List<DynamicObject> loanBills = new ArrayList<>(applyBills.length);
        for (DynamicObject applyBill : applyBills) {
            // A settlement-center request that has not yet been accepted only has its own status
            // fields set; its loan bill is neither loaded nor changed.
            if (isWaitSettleAccept(applyBill, isSettleAccept)) {
                applyBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
                applyBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
                applyBill.set("bizstatus", ApplyBusinessStatusEnum.HANDING.getValue());
                continue;
            }
            DynamicObject loanBillF7 = applyBill.getDynamicObject("loanbill");
            // Only the primary key is taken from the request's loanbill reference; the full loan
            // bill is loaded so its entry collections can be rewritten.
            DynamicObject loanBill = loanBillF7 == null ? null
                    : TmcDataServiceHelper.loadSingle(loanBillF7.getPkValue(), LOAN_ENTITY);
            // A request with no loan bill, or whose loan bill no longer loads, is skipped, and its
            // bizstatus stays as it was.
            if (loanBill == null) {
                continue;
            }
            for (String field : HEAD_FIELDS) {
                loanBill.set(field, applyBill.get(field));
            }
            DynamicObjectCollection applyRepayPlans = applyBill.getDynamicObjectCollection("repayplan_entry");
            // An empty plan on the request leaves the loan bill's existing repayment plan
            // untouched; a non-empty one replaces it completely.
            if (!applyRepayPlans.isEmpty()) {
                copyEntry(applyRepayPlans, loanBill.getDynamicObjectCollection("repayplan_entry"), REPAY_PLAN_FIELDS, null);
            }
            DynamicObjectCollection applyIntPlans = applyBill.getDynamicObjectCollection("interest_entry");
            if (!applyIntPlans.isEmpty()) {
                // Interest plan rows also carry interest_subentry detail rows, which copyEntry
                // copies one level down using INT_DETAIL_FIELDS.
                copyEntry(applyIntPlans, loanBill.getDynamicObjectCollection("interest_entry"), INT_PLAN_FIELDS, "interest_subentry");
            }
            loanBills.add(loanBill);
            // HANDED is set only on requests whose loan bill was actually rewritten.
            applyBill.set("bizstatus", ApplyBusinessStatusEnum.HANDED.getValue());
        }
        // When every request was skipped, no save call is made.
        if (!loanBills.isEmpty()) {
            TmcDataServiceHelper.save(loanBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 回写变更后的借款单：按新的还本计划更新金额，按新的付息计划回写（结算中心待受理的申请不回写）
     *
     * @param applyBills     变更申请单
     * @param isSettleAccept 是否为结算中心受理
     */
    public static void loanWriteBack(DynamicObject[] applyBills, boolean isSettleAccept) {
        List<Long> loanBillIds = new ArrayList<>(applyBills.length);
        for (DynamicObject applyBill : applyBills) {
            DynamicObject loanBill = applyBill.getDynamicObject("loanbill");
            // Uses the same waiting-for-acceptance rule as updateLoanBill, and takes ids from the
            // reference without loading the loan bill.
            if (loanBill != null && !isWaitSettleAccept(applyBill, isSettleAccept)) {
                loanBillIds.add(loanBill.getLong("id"));
            }
        }
        if (loanBillIds.isEmpty()) {
            return;
        }
        // Two separate write-back passes run over the same id list: amounts first, then the
        // interest plan.
        LoanWriteBackHelper.writeBack(loanBillIds, LoanWBTypeEnum.UPDATEAMOUNT);
        LoanWriteBackHelper.writeBack(loanBillIds, LoanWBTypeEnum.INSTPLAN);
    }

    /**
     * 借款单除本单外未审核或非已办理的变更申请单
     */
    public static DynamicObject queryOnWayApplyById(Long loanBillId, long excludeApplyId) {
        // Excluding the current request's id lets a request check for other pending requests
        // without matching itself.
        QFilter filter = new QFilter("loanbill", "=", loanBillId);
        filter.and(new QFilter("id", "!=", excludeApplyId));
        return queryFirst(APPLY_ENTITY, filter, LoanBillApplyRepository.getOnWayFilter());
    }

    /**
     * 借款单未审核的批量付息/收息单
     */
    public static DynamicObject queryOnWayPayIntBatch(Long loanBillId) {
        // The LOAN bill type value serves as the biztype of pay- and receive-interest batches,
        // against "preint" for pre-interest batches.
        return queryFirst(BATCH_ENTITY, batchFilter(loanBillId, BillTypeEnum.LOAN.getValue()), unAuditFilter());
    }

    /**
     * 借款单未审核或未确认的付息/收息单
     */
    public static DynamicObject queryOnWayPayInt(Long loanBillId) {
        return queryFirst(INTEREST_ENTITY, new QFilter("sourcebillid", "=", loanBillId),
                InterestBillRepository.getUnFinishFilter());
    }

    /**
     * 借款单未审核的批量预提单
     */
    public static DynamicObject queryOnWayPreIntBatch(Long loanBillId) {
        return queryFirst(BATCH_ENTITY, batchFilter(loanBillId, BIZTYPE_PREINT), unAuditFilter());
    }

    /**
     * 借款单未审核或未确认的预提单
     */
    public static DynamicObject queryOnWayPreInt(Long loanBillId) {
        return queryFirst(PRE_INTEREST_ENTITY, new QFilter("sourcebillid", "=", loanBillId),
                InterestBillRepository.getUnFinishFilter());
    }

    /**
     * 借款单未审核或未确认的还款单
     */
    public static DynamicObject queryOnWayRepay(Long loanBillId) {
        // The filter is on an entry field, so a repayment bill matches when any of its loan rows
        // points at this loan bill.
        return queryFirst(REPAY_ENTITY, new QFilter("loans.e_loanbill", "=", loanBillId),
                InterestBillRepository.getUnFinishFilter());
    }

    /**
     * 借款单未审核的利率调整单
     */
    public static DynamicObject queryOnWayAdjust(Long loanBillId) {
        // Matches on the rate-adjustment entry rows, with only the audit status checked, unlike
        // the unfinished filter used for repayment and extension bills.
        return queryFirst(ADJUST_ENTITY, new QFilter("entry.ldrawbill", "=", loanBillId), unAuditFilter());
    }

    /**
     * 借款单未审核或未确认的展期单
     */
    public static DynamicObject queryOnWayExtend(Long loanBillId) {
        return queryFirst(EXTEND_ENTITY, new QFilter("loanbilllist.drawbillid", "=", loanBillId),
                InterestBillRepository.getUnFinishFilter());
    }

    /**
     * 变更后（创建时间晚于变更单最后修改时间）新增的批量付息/收息单
     */
    public static DynamicObject queryAfterChgPayIntBatch(Long loanBillId, Date modifyTime) {
        // Only bills created strictly later than modifyTime count as added after the change.
        return queryFirst(BATCH_ENTITY, batchFilter(loanBillId, BillTypeEnum.LOAN.getValue()), afterFilter(modifyTime));
    }

    /**
     * 变更后新增的付息/收息单
     */
    public static DynamicObject queryAfterChgPayInt(Long loanBillId, Date modifyTime) {
        return queryFirst(INTEREST_ENTITY, new QFilter("sourcebillid", "=", loanBillId), afterFilter(modifyTime));
    }

    /**
     * 变更后新增的批量预提单
     */
    public static DynamicObject queryAfterChgPreIntBatch(Long loanBillId, Date modifyTime) {
        return queryFirst(BATCH_ENTITY, batchFilter(loanBillId, BIZTYPE_PREINT), afterFilter(modifyTime));
    }

    /**
     * 变更后新增的预提单
     */
    public static DynamicObject queryAfterChgPreInt(Long loanBillId, Date modifyTime) {
        return queryFirst(PRE_INTEREST_ENTITY, new QFilter("sourcebillid", "=", loanBillId), afterFilter(modifyTime));
    }

    /**
     * 变更后新增的展期单
     */
    public static DynamicObject queryAfterChgExtend(Long loanBillId, Date modifyTime) {
        return queryFirst(EXTEND_ENTITY, new QFilter("loanbilllist.drawbillid", "=", loanBillId), afterFilter(modifyTime));
    }

    /**
     * 变更后新增的利率调整单
     */
    public static DynamicObject queryAfterChgAdjust(Long loanBillId, Date modifyTime) {
        return queryFirst(ADJUST_ENTITY, new QFilter("entry.ldrawbill", "=", loanBillId), afterFilter(modifyTime));
    }

    /**
     * 借款单未审核或非已办理的变更申请单（列 id、billno、loanbill）
     */
    public static DynamicObjectCollection queryOnWayApplyByIds(Set<Long> loanBillIds) {
        // Unlike the single-loan lookups, this returns every matching request for all the given
        // loan bills, not just the newest one.
        return QueryServiceHelper.query(APPLY_ENTITY, "id,billno,loanbill",
                new QFilter[]{new QFilter("loanbill", "in", loanBillIds), LoanBillApplyRepository.getOnWayFilter()});
    }

    /**
     * 结算中心的申请在结算中心受理前不更新借款单
     */
    private static boolean isWaitSettleAccept(DynamicObject applyBill, boolean isSettleAccept) {
        // The constant is compared first, so a null creditortype gives false, and the request is
        // then handled straight away.
        return !isSettleAccept && CreditorTypeEnum.SETTLECENTER.getValue().equals(applyBill.getString("creditortype"));
    }

    /**
     * 用变更申请的分录行替换借款单的分录行（subEntryName 不为空时连同其子分录）
     */
    private static void copyEntry(DynamicObjectCollection fromRows, DynamicObjectCollection toRows, String[] fields,
                                  String subEntryName) {
        // Target rows are cleared and rebuilt, not merged. seq is renumbered from 1 in source
        // order, so three source rows become seq 1, 2 and 3 whatever numbers they had before.
        toRows.clear();
        int seq = 1;
        for (DynamicObject fromRow : fromRows) {
            DynamicObject toRow = toRows.addNew();
            toRow.set("seq", seq++);
            for (String field : fields) {
                toRow.set(field, fromRow.get(field));
            }
            if (subEntryName != null) {
                // The nested call passes a null sub-entry name, so copying stops after one level
                // of detail rows.
                copyEntry(fromRow.getDynamicObjectCollection(subEntryName), toRow.getDynamicObjectCollection(subEntryName),
                        INT_DETAIL_FIELDS, null);
            }
        }
    }

    /**
     * Sorts by createtime descending with a limit of 1, so the newest matching bill is returned;
     * an empty result gives null.
     */
    private static DynamicObject queryFirst(String entity, QFilter loanFilter, QFilter statusFilter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,billno",
                new QFilter[]{loanFilter, statusFilter}, "createtime desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static QFilter batchFilter(Long loanBillId, String bizType) {
        QFilter filter = new QFilter("entry.loanbillid", "=", loanBillId);
        filter.and(new QFilter("biztype", "=", bizType));
        return filter;
    }

    /** 未审核 */
    private static QFilter unAuditFilter() {
        // Any status other than audited counts as in progress, including saved and submitted
        // bills.
        return new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
    }

    /** 创建时间晚于 modifyTime */
    private static QFilter afterFilter(Date modifyTime) {
        // The comparison is strict, so a bill created at exactly modifyTime is not counted.
        return new QFilter("createtime", ">", modifyTime);
    }
}
