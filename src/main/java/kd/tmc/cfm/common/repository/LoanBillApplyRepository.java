/*
 * Finds, for each loan bill, the newest change application that is still in progress, and returns
 * a map keyed by loan bill id.
 */
package kd.tmc.cfm.common.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 借款单变更申请单（cfm_apply_loanbill）查询
 */
public class LoanBillApplyRepository {

    private static final String ENTITY = "cfm_apply_loanbill";

    /**
     * 借款单未完成（未审核或非已办理）的变更申请单：借款单id -> 变更申请单
     */
    public static Map<Long, DynamicObject> getApplyLoanBillByLoanBillIds(List<Long> loanBillIds) {
        Map<Long, DynamicObject> map = new HashMap<>(loanBillIds.size());
        // An empty id list returns the empty map without running a query.
        if (loanBillIds.isEmpty()) {
            return map;
        }
        DynamicObject[] applyBills = TmcDataServiceHelper.load(ENTITY, "id,billno,loanbill,billstatus,bizstatus",
                new QFilter[]{new QFilter("loanbill", "in", loanBillIds), getOnWayFilter()}, "createtime desc, id desc");
        for (DynamicObject applyBill : applyBills) {
            // Rows arrive newest first by createtime, then by id, so putIfAbsent keeps the most
            // recent in-progress application for each loan bill.
            map.putIfAbsent(applyBill.getLong("loanbill"), applyBill);
        }
        return map;
    }

    /**
     * 在途条件：未审核或非已办理
     */
    public static QFilter getOnWayFilter() {
        // An application counts as finished only when it is both audited and HANDED. For example,
        // an application that is audited but not HANDED still counts as in progress.
        return new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                .or(new QFilter("bizstatus", "!=", ApplyBusinessStatusEnum.HANDED.getValue()));
    }
}
