/*
 * Names the loan bills to write back to, along with the write-back type. It is built from one id,
 * an id list or bill objects, and the bond and ISC flags are set by chained setters. Every builder
 * fills the id list, but only buildLoanBill fills the object list. Both getters return read-only
 * views.
 */
package kd.tmc.cfm.common.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;

/**
 * 放款单回写参数：LoanWriteBackHelper.writeBack(LoanWriteParam) 的入参。
 * 按放款单 id 或放款单对象构建，设置方法可链式调用。
 */
public class LoanWriteParam {
    /** 放款单 id */
    private List<Long> loanBillIds = new ArrayList<>();
    /** 放款单对象（按对象构建时） */
    private List<DynamicObject> loanBills = new ArrayList<>();
    /** 回写类型 */
    private LoanWBTypeEnum wbType;
    /** 是否债券 */
    private boolean bond;
    /** 是否来自集成（ISC） */
    private boolean fromIsc;

    private LoanWriteParam(LoanWBTypeEnum wbType) {
        this.wbType = wbType;
    }

    /** 按单个放款单 id 构建 */
    public static LoanWriteParam build(Long loanBillId, LoanWBTypeEnum wbType) {
        LoanWriteParam param = new LoanWriteParam(wbType);
        // A null id gives an empty id list, not a list that holds null.
        if (loanBillId != null) {
            param.loanBillIds.add(loanBillId);
        }
        return param;
    }

    /** 按放款单 id 列表构建 */
    public static LoanWriteParam build(List<Long> loanBillIds, LoanWBTypeEnum wbType) {
        LoanWriteParam param = new LoanWriteParam(wbType);
        // The ids are copied in, so later changes to the caller's list do not reach this
        // parameter. Duplicates are kept.
        if (loanBillIds != null) {
            param.loanBillIds.addAll(loanBillIds);
        }
        return param;
    }

    /** 按放款单对象构建（同时记下其 id） */
    public static LoanWriteParam buildLoanBill(List<DynamicObject> loanBills, LoanWBTypeEnum wbType) {
        LoanWriteParam param = new LoanWriteParam(wbType);
        if (loanBills != null) {
            for (DynamicObject loanBill : loanBills) {
                param.loanBills.add(loanBill);
                Object pk = loanBill.getPkValue();
                // Only Long keys are recorded as ids. A bill with any other key type stays in
                // loanBills but not in loanBillIds, so the two lists can differ in length.
                if (pk instanceof Long) {
                    param.loanBillIds.add((Long) pk);
                }
            }
        }
        return param;
    }

    public List<Long> getLoanBillIds() {
        return Collections.unmodifiableList(loanBillIds);
    }

    public List<DynamicObject> getLoanBills() {
        return Collections.unmodifiableList(loanBills);
    }

    public LoanWBTypeEnum getWbType() {
        return wbType;
    }

    public boolean isBond() {
        return bond;
    }

    public LoanWriteParam setBond(boolean bond) {
        this.bond = bond;
        return this;
    }

    public boolean isFromIsc() {
        return fromIsc;
    }

    public LoanWriteParam setFromIsc(boolean fromIsc) {
        this.fromIsc = fromIsc;
        return this;
    }

    /** 是否来自调度（批量重定价）：回写不因此而异，不记录 */
    public LoanWriteParam setFromSch(boolean fromSch) {
        return this;
    }

    /** 回写后是否重新保存放款单：回写不因此而异，不记录 */
    public LoanWriteParam setReSaveLoan(boolean reSaveLoan) {
        return this;
    }
}
