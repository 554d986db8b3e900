/*
 * Interest bill handling around repayments. It lists the fields needed to audit or confirm an
 * interest bill and writes estimated and actual interest back to the loan rows of the source
 * repayment bills. It confirms an interest bill when its repayment is confirmed and copies the
 * repayment's account onto the interest bill.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 利息单业务处理：审核/确认所需字段、回写还款单、随还款确认及付息账户
 */
public class InterestServiceHelper {

    private InterestServiceHelper() {
    }

    /**
     * 利息单审核、确认所需字段
     */
    public static List<String> getAuditSelector() {
        // A new mutable list is returned each time, so callers can add fields of their own.
        return new ArrayList<>(Arrays.asList("billno", "billstatus", "confirmstatus", "confirmer", "confirmtime",
                "sourcebillid", "loanbillno", "repaymentid", "instbillctg", "predictinstamt", "actualinstamt",
                "convertintamt", "convertrate", "startinstdate", "endinstdate", "bizdate", "writeoffstatus",
                "instbankacct", "loaneracctbank", "currency"));
    }

    /**
     * 还款生成的利息单保存/提交时，把测算利息与实付利息回写到还款单的对应放款明细（e_calintamt、e_actintamt）
     *
     * @param interestBills 利息单
     */
    public static void writeBackRePayment(DynamicObject[] interestBills) {
        // 还款单 id -> 其利息单（按传入顺序），每张还款单只加载、更新一次
        Map<Long, List<DynamicObject>> intBillsByRepayment = new LinkedHashMap<>();
        // Interest bills with no repayment id were not generated by a repayment and are ignored.
        for (DynamicObject interestBill : interestBills) {
            long repaymentId = interestBill.getLong("repaymentid");
            if (repaymentId != 0L) {
                intBillsByRepayment.computeIfAbsent(repaymentId, k -> new ArrayList<>()).add(interestBill);
            }
        }
        if (intBillsByRepayment.isEmpty()) {
            return;
        }
        // All repayment bills are loaded in one call keyed by id, and ids not found are skipped
        // below.
        Map<Long, DynamicObject> repayBills = TmcDataServiceHelper.loadDataAndMapById("cfm_repaymentbill",
                intBillsByRepayment.keySet());
        List<DynamicObject> changedBills = new ArrayList<>(repayBills.size());
        for (Map.Entry<Long, List<DynamicObject>> group : intBillsByRepayment.entrySet()) {
            DynamicObject repayBill = repayBills.get(group.getKey());
            if (repayBill == null) {
                continue;
            }
            boolean changed = false;
            for (DynamicObject interestBill : group.getValue()) {
                // Every row of the repayment whose loan bill matches the interest bill's source
                // and that pays interest is updated, so duplicate rows for one loan each receive
                // the values.
                for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                    if (entry.getLong("e_loanbill_id") == interestBill.getLong("sourcebillid") && entry.getBoolean("e_ispayinst")) {
                        entry.set("e_calintamt", interestBill.getBigDecimal("predictinstamt"));
                        // The estimated interest is always refreshed, but the actual interest is
                        // filled only while it is zero, which keeps an amount already on the
                        // repayment.
                        if (entry.getBigDecimal("e_actintamt").signum() == 0) {
                            entry.set("e_actintamt", interestBill.getBigDecimal("actualinstamt"));
                        }
                        changed = true;
                    }
                }
            }
            if (changed) {
                changedBills.add(repayBill);
            }
        }
        if (!changedBills.isEmpty()) {
            // Only repayments with at least one matching row are written, in one batch.
            SaveServiceHelper.update(changedBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 还款单确认时确认其生成的利息单：结算状态已受理，已确认（确认人、确认时间）
     *
     * @param interestBill 利息单（可为空）
     */
    public static void confirmProcess(DynamicObject interestBill) {
        if (interestBill == null) {
            return;
        }
        // The settlement status and confirm details change only in memory; saving is left to the
        // caller.
        interestBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
        BusinessHelper.fillConfirmInfo(interestBill);
    }

    /**
     * 以还款单的账户更新利息单的付息账户：还款账户 -> instbankacct（投资来源为 loaneracctbank）
     */
    public static void updatePayIntAcct(DynamicObject interestBill, DynamicObject repayBill) {
        if (interestBill == null || repayBill == null) {
            return;
        }
        // Only the invest source uses the lender's account; every other source, including a blank
        // one, takes the repayment account. A null account on the repayment leaves the interest
        // bill's account unchanged.
        if (DataSourceEnum.INVEST.getValue().equals(interestBill.getString("datasource"))) {
            if (repayBill.getDynamicObject("loaneracctbank") != null) {
                interestBill.set("loaneracctbank", repayBill.getDynamicObject("loaneracctbank"));
            }
            return;
        }
        if (repayBill.getDynamicObject("accountbank") != null) {
            interestBill.set("instbankacct", repayBill.getDynamicObject("accountbank"));
        }
    }
}
