/*
 * Flags, for each loan bill, whether its contract has a rate adjustment that was audited after the
 * loan bill was created. A first pass gathers contract ids. One query then finds each contract's
 * latest audit date. A second pass compares that date with each bill's creation time.
 */
package kd.tmc.cfm.common.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 利率调整单查询
 */
public class RateAdjustBillRepository {

    private static final String ENTITY = "cfm_rateadjustbill";

    /**
     * 借款单创建后，其合同下是否有审核日期晚于借款单创建时间的利率调整单。
     * 每张借款单都有值：借款单id -> 是否存在
     */
    public static Map<Long, Boolean> getAuditDateLargeCreateTime(List<DynamicObject> loanBills) {
        Map<Long, Boolean> map = new HashMap<>(loanBills.size());
        Set<Long> contractIds = new HashSet<>(loanBills.size());
        for (DynamicObject loanBill : loanBills) {
            DynamicObject contract = loanBill.getDynamicObject("loancontractbill");
            if (loanBill.getDate("createtime") != null && contract != null) {
                // Bills without a creation time or a contract are left out here and get false in
                // the second pass.
                contractIds.add(contract.getLong("id"));
            }
        }
        // 合同id -> 已审核利率调整单的最晚审核日期
        Map<Long, Date> lastAuditDateMap = new HashMap<>(contractIds.size());
        if (!contractIds.isEmpty()) {
            QFilter filter = new QFilter("loancontractbill", "in", contractIds);
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,loancontractbill,auditdate", filter.toArray())) {
                Date auditDate = row.getDate("auditdate");
                if (auditDate != null) {
                    // merge keeps the later of two audit dates, which leaves the latest one per
                    // contract.
                    lastAuditDateMap.merge(row.getLong("loancontractbill"), auditDate, (a, b) -> b.after(a) ? b : a);
                }
            }
        }
        for (DynamicObject loanBill : loanBills) {
            Date createTime = loanBill.getDate("createtime");
            DynamicObject contract = loanBill.getDynamicObject("loancontractbill");
            Date lastAuditDate = createTime == null || contract == null ? null : lastAuditDateMap.get(contract.getLong("id"));
            // The comparison is strictly after. A bill created on day 10 whose latest audit fell
            // on day 12 gets true, while an audit at the exact creation instant gives false.
            map.put(loanBill.getLong("id"), lastAuditDate != null && lastAuditDate.after(createTime));
        }
        return map;
    }
}
