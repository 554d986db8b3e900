/*
 * Maps each loan bill id to the newest repayment application that lists it and is not yet HANDED.
 * One application can map to several loan bills.
 */
package kd.tmc.cfm.common.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 还款申请单查询
 */
public class RepayApplyRepository {

    private static final String ENTITY = "cfm_repayapplybill";

    /**
     * 借款单未办理完成（业务状态不为已办理）的还款申请单：借款单id -> 还款申请单
     */
    public static Map<Long, DynamicObject> getRepayApplyBillByLoanBillIds(List<Long> loanBillIds) {
        Map<Long, DynamicObject> map = new HashMap<>(loanBillIds.size());
        // Empty input returns the empty map without running a query.
        if (loanBillIds.isEmpty()) {
            return map;
        }
        QFilter filter = new QFilter("loans.e_loanbill", "in", loanBillIds);
        filter.and(new QFilter("businessstatus", "!=", ApplyBusinessStatusEnum.HANDED.getValue()));
        DynamicObject[] applyBills = TmcDataServiceHelper.load(ENTITY, "id,billno,businessstatus,loans.e_loanbill",
                filter.toArray(), "createtime desc, id desc");
        for (DynamicObject applyBill : applyBills) {
            for (DynamicObject entry : applyBill.getDynamicObjectCollection("loans")) {
                long loanBillId = entry.getLong("e_loanbill");
                // An application matched through one entry can list other loan bills too, so each
                // entry is checked against the requested ids. putIfAbsent with the newest-first
                // order keeps the latest application for each loan bill.
                if (loanBillIds.contains(loanBillId)) {
                    map.putIfAbsent(loanBillId, applyBill);
                }
            }
        }
        return map;
    }
}
