/*
 * Default save-chain handler for interest bills that come neither from integration nor from a
 * repayment. Its static fillDefaultValue is also called by the other two handlers. Bills saved by
 * an initialization run are additionally marked as opening bills, audited and confirmed.
 */
package kd.tmc.cfm.business.opservice.interestbill.save;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 利息单保存初始化：手工录入及初始化（结束初始化）生成的利息单，补齐默认值；
 * 初始化生成的为期初利息单，直接已审核、已确认
 */
public class InterestBillSaveInitHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam param) {

    }

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        // The flag is read once and applies to every bill in the batch.
        boolean byInit = ((InterestBillSaveParam) param.getInParam()).isByInit();
        for (DynamicObject interestBill : bizBills) {
            if (!byInit) {
                // 手工保存：结息日随付息日重算
                interestBill.set("endinstdate", null);
            }
            // For a manual save, endinstdate was just cleared, so it is recomputed from bizdate;
            // an init save keeps any end date it brought.
            fillDefaultValue(interestBill);
            if (byInit) {
                // 期初利息单
                interestBill.set("isinit", true);
                // Opening bills skip the normal audit and confirmation steps by being written
                // straight into their final statuses.
                interestBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                interestBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
            }
        }
    }

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {

    }

    @Override
    public boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param) {
        // 集成来源及还款生成的利息单由各自的处理器处理
        InterestBillSaveParam saveParam = (InterestBillSaveParam) param.getInParam();
        // This excludes saves flagged as integration or repayment, because those two cases have
        // their own handlers.
        return !saveParam.isFromIsc() && !saveParam.isByHbfx();
    }

    /**
     * 补齐利息单默认值：利息单类型（付息）、核销状态（未核销）、结息日（付息日前一天，算头不算尾）、
     * 实付利息（测算利息）、折算汇率（1）及转抵金额
     */
    static void fillDefaultValue(DynamicObject interestBill) {
        Date bizDate = interestBill.getDate("bizdate");
        // If bizdate is day D and no end date is set, the end date becomes D-1; with neither date
        // set, it stays empty.
        if (interestBill.getDate("endinstdate") == null && bizDate != null) {
            interestBill.set("endinstdate", DateUtils.getNextDay(bizDate, -1));
        }
        if (EmptyUtil.isEmpty(interestBill.getString("instbillctg"))) {
            interestBill.set("instbillctg", InterestbillctgEnum.PAYINTEREST.getValue());
        }
        if (EmptyUtil.isEmpty(interestBill.getString("writeoffstatus"))) {
            interestBill.set("writeoffstatus", WriteOffStatusEnum.NO_WRITEOFF.getValue());
        }
        // This checks the raw value for null, so an explicit actual amount of zero is kept.
        if (interestBill.get("actualinstamt") == null) {
            interestBill.set("actualinstamt", interestBill.getBigDecimal("predictinstamt"));
        }
        BigDecimal convertRate = interestBill.getBigDecimal("convertrate");
        // A rate of zero or below becomes 1, and the bill is updated with that rate.
        if (convertRate.signum() <= 0) {
            convertRate = BigDecimal.ONE;
            interestBill.set("convertrate", convertRate);
        }
        if (interestBill.getBigDecimal("convertintamt").signum() == 0) {
            // Recomputed only while the converted amount is zero. For example, actual 500 at rate
            // 1 gives 500, while any non-zero converted amount already on the bill is kept.
            interestBill.set("convertintamt", interestBill.getBigDecimal("actualinstamt").multiply(convertRate));
        }
    }
}
