/*
 * Interest write-off against accrued interest. An interest bill's amount is used up against the
 * unsettled payable interest of audited accrual bills on the same loan, oldest accrual first. Each
 * step updates the accrual bill's written-off, unsettled and pre-write-off amounts and its status,
 * and saves a relation row per bill and batch. getPreIntBills gives the ordered candidates,
 * getTotalPreIntBillAmt their total, and writeOff consumes an amount across them.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 利息核销：利息单的转抵金额核销预提利息单的未核销应付利息，核销关系记录为 cfm_instwriteoff_relation
 * （batchnoid 核销批次、preinstbillid 预提利息单、amount 核销金额、writeoffdate 核销日期）
 */
public class IntBillWriteOffHelper {

    /** 核销关系实体 */
    private static final String RELATION_ENTITY = "cfm_instwriteoff_relation";
    /** 差额补提法（红字冲销）参数 */
    private static final String PARAM_REDWRITEOFF = "redwriteoff";

    private IntBillWriteOffHelper() {
    }

    /**
     * 更新预提利息单的核销金额
     *
     * @param preIntBill 预提利息单
     * @param amount 金额
     * @param isWriteOff true 核销（扣减未核销金额），false 反核销（还原）
     * @param isAllWriteOff 核销时是否全额结清（结清后预提单为已核销）
     */
    public static void updatePreIntBill(DynamicObject preIntBill, BigDecimal amount, boolean isWriteOff, boolean isAllWriteOff) {
        // The starting unsettled amount goes through getNoWriteOffAmt, so a bill never written off
        // starts from its actual accrued interest.
        BigDecimal noWriteOffAmt = getNoWriteOffAmt(preIntBill);
        BigDecimal writeOffAmt = preIntBill.getBigDecimal("writeoffamt");
        if (isWriteOff) {
            // On write-off the amount before deduction is stored, while on reversal the amount
            // after restoring is stored. For example, with 300 unsettled a write-off of 120 stores
            // 300 and leaves 180, and reversing it stores 300 again.
            preIntBill.set("beforewriteoffamt", noWriteOffAmt);
            noWriteOffAmt = noWriteOffAmt.subtract(amount);
            writeOffAmt = writeOffAmt.add(amount);
        } else {
            noWriteOffAmt = noWriteOffAmt.add(amount);
            writeOffAmt = writeOffAmt.subtract(amount);
            preIntBill.set("beforewriteoffamt", noWriteOffAmt);
        }
        preIntBill.set("nowriteoffamt", noWriteOffAmt);
        preIntBill.set("writeoffamt", writeOffAmt);
        String status;
        // Status is decided in order. With nothing written off the bill is not written off. It is
        // fully written off when nothing remains or on a full settlement, so writing off 120 of
        // 300 with isAllWriteOff still marks it complete with 180 left. Otherwise it is partly
        // written off.
        if (writeOffAmt.signum() <= 0) {
            status = WriteOffStatusEnum.NO_WRITEOFF.getValue();
        } else if (noWriteOffAmt.signum() <= 0 || (isWriteOff && isAllWriteOff)) {
            status = WriteOffStatusEnum.WRITEOFF.getValue();
        } else {
            status = WriteOffStatusEnum.PART_WRITEOFF.getValue();
        }
        preIntBill.set("writeoffstatus", status);
    }

    /**
     * 放款单是否已预提到最后结息日：预提截止日次日不早于到期日，或已全部还款且不早于最后还款日
     *
     * @param loanBill 放款单（endpreinstdate、expiredate、lastrepaydate、drawtype）
     */
    public static boolean isLastPreIntEndDate(DynamicObject loanBill) {
        Date endPreInstDate = loanBill.getDate("endpreinstdate");
        if (endPreInstDate == null) {
            return false;
        }
        // The day after the accrual end date is compared, so accrual ending the day before expiry
        // counts as reaching expiry.
        Date nextDay = DateUtils.getNextDay(endPreInstDate, 1);
        Date expireDate = loanBill.getDate("expiredate");
        if (expireDate != null && !nextDay.before(expireDate)) {
            return true;
        }
        String drawType = loanBill.getString("drawtype");
        // Without reaching expiry, the loan must be fully repaid or closed out and have a last
        // repayment date that the next day has reached.
        boolean allRepaid = DrawTypeEnum.ALLPAYMENT.getValue().equals(drawType) || DrawTypeEnum.isCloseout(drawType);
        Date lastRepayDate = loanBill.getDate("lastrepaydate");
        return allRepaid && lastRepayDate != null && !nextDay.before(lastRepayDate);
    }

    /**
     * 预提利息单的未核销应付利息合计
     */
    public static BigDecimal getTotalPreIntBillAmt(DynamicObject[] preIntBills) {
        BigDecimal total = BigDecimal.ZERO;
        if (preIntBills == null) {
            return total;
        }
        for (DynamicObject preIntBill : preIntBills) {
            // Fully written-off bills are skipped, and negative or zero remainders add nothing, so
            // the total is never negative.
            if (!WriteOffStatusEnum.isCompleteWriteOff(preIntBill.getString("writeoffstatus"))) {
                BigDecimal amt = getNoWriteOffAmt(preIntBill);
                total = amt.signum() > 0 ? total.add(amt) : total;
            }
        }
        return total;
    }

    /**
     * 按顺序（调用方已按预提开始日升序）核销预提利息单，并记录核销关系
     *
     * @param preIntBills 预提利息单
     * @param amount 本次核销金额
     * @param batchNoId 核销批次
     * @param isAllWriteOff 是否全额结清：结清时各预提单剩余未核销金额全部核销
     */
    public static void writeOff(DynamicObject[] preIntBills, BigDecimal amount, long batchNoId, boolean isAllWriteOff) {
        // A null amount is treated as zero; with isAllWriteOff false that writes nothing off.
        BigDecimal remain = amount == null ? BigDecimal.ZERO : amount;
        for (DynamicObject preIntBill : preIntBills) {
            if (WriteOffStatusEnum.isCompleteWriteOff(preIntBill.getString("writeoffstatus"))) {
                continue;
            }
            BigDecimal noWriteOffAmt = getNoWriteOffAmt(preIntBill);
            if (noWriteOffAmt.signum() <= 0) {
                continue;
            }
            // With a full settlement each bill takes its whole remainder whatever the amount is.
            // Otherwise it takes the smaller of its remainder and what is left.
            BigDecimal thisAmt = isAllWriteOff ? noWriteOffAmt : noWriteOffAmt.min(remain);
            // Once the amount runs out, later bills are not visited. Since the order is by accrual
            // start date, the oldest accruals are settled first.
            if (thisAmt.signum() <= 0) {
                break;
            }
            // The bill's fields change only in memory, and only the relation row is saved here, so
            // the caller has to save the accrual bills.
            updatePreIntBill(preIntBill, thisAmt, true, isAllWriteOff);
            preIntBill.set("batchnoid", batchNoId);
            saveRelation(batchNoId, preIntBill.getLong("id"), thisAmt);
            // The remainder never drops below zero. For example, 100 against bills of 50 and 80
            // writes off 50 and then 50, and the third bill gets nothing.
            remain = remain.subtract(thisAmt.min(remain));
        }
    }

    /**
     * 利息单可核销的预提利息单：同一放款单、已审核、操作类别为预提、未完全核销，可限定预提单id；按预提开始日升序
     *
     * @param interestBills 利息单
     * @param preIntBillIds 指定的预提利息单id（为空不限定）
     */
    public static DynamicObject[] getPreIntBills(DynamicObject[] interestBills, List<?> preIntBillIds) {
        // Candidates are matched by loan bill number, so the interest bills of several loans can
        // share one query.
        Set<String> loanBillNos = Arrays.stream(interestBills).map(d -> d.getString("loanbillno")).collect(Collectors.toSet());
        QFilter filter = new QFilter("loanbillno", "in", loanBillNos);
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        if (preIntBillIds != null && !preIntBillIds.isEmpty()) {
            // Ids may arrive as any type, and each is turned into a Long through its string form.
            filter.and("id", "in", preIntBillIds.stream().map(v -> Long.valueOf(String.valueOf(v))).collect(Collectors.toList()));
        }
        DynamicObject[] preIntBills = TmcDataServiceHelper.load(CfmEntityEnum.PREINTERESTBILL.getValue(),
                "id,billno,loanbillno,currency,operatetype,prestartdate,nowriteoffamt,writeoffstatus,writeoffamt,actpreinstamt,beforewriteoffamt,batchnoid",
                filter.toArray());
        // Fully written-off bills are filtered after loading. A null prestartdate sorts first, so
        // such bills are settled before dated ones.
        return Arrays.stream(preIntBills)
                .filter(d -> !WriteOffStatusEnum.isCompleteWriteOff(d.getString("writeoffstatus")))
                .sorted(Comparator.comparing(d -> d.getDate("prestartdate"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 组织是否启用差额补提法（预提利息红字冲销）
     */
    public static boolean isRedWriteOffParam(long orgId) {
        return CfmSysParamHelper.getAppBoolParameter(orgId, PARAM_REDWRITEOFF);
    }

    /** 未核销应付利息：未发生过核销的预提单以实际预提利息为准 */
    static BigDecimal getNoWriteOffAmt(DynamicObject preIntBill) {
        // A bill with a blank or "not written off" status and zero unsettled and zero written-off
        // amounts has never been touched, so its actual accrued interest is its unsettled amount.
        // In every other case the stored unsettled amount is used.
        BigDecimal noWriteOffAmt = preIntBill.getBigDecimal("nowriteoffamt");
        String status = preIntBill.getString("writeoffstatus");
        boolean untouched = status.isEmpty() || WriteOffStatusEnum.NO_WRITEOFF.getValue().equals(status);
        if (untouched && noWriteOffAmt.signum() == 0 && preIntBill.getBigDecimal("writeoffamt").signum() == 0) {
            return preIntBill.getBigDecimal("actpreinstamt");
        }
        return noWriteOffAmt;
    }

    /**
     * Each relation is saved in its own call and dated with the current time, one row per accrual
     * bill per batch.
     */
    private static void saveRelation(long batchNoId, long preIntBillId, BigDecimal amount) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION_ENTITY);
        relation.set("batchnoid", batchNoId);
        relation.set("preinstbillid", preIntBillId);
        relation.set("amount", amount);
        relation.set("writeoffdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{relation});
    }
}
