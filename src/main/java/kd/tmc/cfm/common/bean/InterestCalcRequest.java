/*
 * Carries the inputs for one interest calculation on a loan bill. The bill, the period and the
 * accrual flag are fixed when build is called. Overdue interest and the repayment plan are
 * optional and set by chained setters. If they are never set, overdue interest stays off and the
 * plan list stays empty.
 */
package kd.tmc.cfm.common.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 利息测算请求：InterestCalcHelper.callInt(InterestCalcRequest) 的入参。
 * 对放款单按起止日期测算利息，可指定是否计算逾期利息及使用的全量还款计划。
 */
public class InterestCalcRequest {
    /** 放款单 */
    private final DynamicObject loanBill;
    /** 计息开始日 */
    private final Date beginDate;
    /** 计息截止日 */
    private final Date endDate;
    /** 是否预提测算（预提单测算为 true，付息测算为 false） */
    private final boolean preInt;
    /** 是否计算逾期利息 */
    private boolean calcOverInt;
    /** 全量还款计划（为空时按放款单自身的还款记录测算） */
    private List<RepayPlanBean> repayList = new ArrayList<>();

    private InterestCalcRequest(DynamicObject loanBill, Date beginDate, Date endDate, boolean preInt) {
        this.loanBill = loanBill;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.preInt = preInt;
    }

    /**
     * @param loanBill 放款单
     * @param beginDate 计息开始日
     * @param endDate 计息截止日
     * @param preInt 是否预提测算
     */
    public static InterestCalcRequest build(DynamicObject loanBill, Date beginDate, Date endDate, boolean preInt) {
        return new InterestCalcRequest(loanBill, beginDate, endDate, preInt);
    }

    public DynamicObject getLoanBill() {
        return loanBill;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isPreInt() {
        return preInt;
    }

    public boolean isCalcOverInt() {
        return calcOverInt;
    }

    /**
     * Returns this so calls can chain, as in build(bill, begin, end,
     * false).setCalcOverInt(true).setRepayList(plan).
     */
    public InterestCalcRequest setCalcOverInt(boolean calcOverInt) {
        this.calcOverInt = calcOverInt;
        return this;
    }

    public List<RepayPlanBean> getRepayList() {
        return repayList;
    }

    public InterestCalcRequest setRepayList(List<RepayPlanBean> repayList) {
        // A null argument becomes a new empty list, so getRepayList never returns null. A non-null
        // list is kept as passed and not copied, so later changes made by the caller show up here.
        this.repayList = repayList != null ? repayList : new ArrayList<>();
        return this;
    }
}
