/*
 * Queries repayment bills, mostly in cfm_repaymentbill, by repayment application, by loan bill
 * through the loans entry field, or by id, returning ids, bill numbers, single bills or amount
 * totals. Only getAutoRepaymentBillByLoanBillId switches entity, choosing it from the data source
 * through getRepayEntity.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 还款单查询
 */
public class RepaymentBillRepository {

    private static final String ENTITY = "cfm_repaymentbill";

    /**
     * 查询还款申请单生成的还款单
     */
    public static Object[] queryRepaymentBillIdByRepayApply(Object repayApplyId) {
        // Matches on repayapplyf7 whatever the bill status.
        QFilter filter = new QFilter("repayapplyf7", "=", repayApplyId);
        return QueryServiceHelper.queryPrimaryKeys(ENTITY, filter.toArray(), null, -1).toArray();
    }

    /**
     * 借款单自动还款生成的（暂存）还款单，取最近生成的一张；没有时返回null
     *
     * @param loanBillId 借款单id
     * @param dataSource 数据来源，决定还款单实体
     */
    public static DynamicObject getAutoRepaymentBillByLoanBillId(Object loanBillId, String dataSource) {
        // Only saved bills count; sorting by createtime and then id, both descending, puts the
        // newest first and breaks equal create times by the larger id.
        QFilter filter = new QFilter("loans.e_loanbill", "=", loanBillId);
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        DynamicObject[] repayBills = TmcDataServiceHelper.load(getRepayEntity(dataSource), "id",
                filter.toArray(), "createtime desc, id desc");
        return repayBills.length == 0 ? null : repayBills[0];
    }

    /**
     * 借款单已还本金（折本位币）：已审核还款单的本期还款本金（折本）合计
     */
    public static BigDecimal getRepayAmountByLoanBillId(long loanBillId) {
        // Reads only cfm_repaymentbill and only audited bills, without a confirm status check; the
        // total adds e_convertrepayamt over the returned rows and is 0 when none match.
        QFilter filter = new QFilter("loans.e_loanbill", "=", loanBillId);
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,loans.e_loanbill,loans.e_convertrepayamt",
                filter.toArray());
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            amount = amount.add(row.getBigDecimal("loans.e_convertrepayamt"));
        }
        return amount;
    }

    /**
     * 未审核的还款单：还款单id -> 还款单编号
     */
    public static Map<Long, String> getRepayBillByFilter(Set<Long> repayBillIds) {
        Map<Long, String> map = new HashMap<>(repayBillIds.size());
        if (repayBillIds.isEmpty()) {
            return map;
        }
        QFilter filter = new QFilter("id", "in", repayBillIds);
        // Any status other than audited passes, so ids of audited or unknown bills get no entry.
        filter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,billno", filter.toArray())) {
            map.put(row.getLong("id"), row.getString("billno"));
        }
        return map;
    }

    /**
     * 借款单变更后（创建时间晚于变更单最后修改时间）新增的还款单；没有时返回null
     */
    public static DynamicObject getAfterChgRepaymentBill(Long loanBillId, Date modifyTime) {
        QFilter filter = new QFilter("loans.e_loanbill", "=", loanBillId);
        filter.and(new QFilter("createtime", ">", modifyTime));
        // Sorted by createtime ascending and limited to one row, so the result is the earliest
        // bill created after modifyTime; bill status is not checked.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,billno", filter.toArray(), "createtime", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 借款单已锁定的还本金额：已提交、已审核还款单的本期还款本金合计；每个借款单都有值（没有时为0）
     */
    public static Map<Long, BigDecimal> getLockInAmout(Set<Long> loanBillIds) {
        // Each requested id starts at 0 so every id has a value; amounts of submitted and audited
        // rows are then added on top, e.g. rows of 200 and 300 for one loan bill give 500.
        Map<Long, BigDecimal> map = new HashMap<>(loanBillIds.size());
        for (Long loanBillId : loanBillIds) {
            map.put(loanBillId, BigDecimal.ZERO);
        }
        if (loanBillIds.isEmpty()) {
            return map;
        }
        QFilter filter = new QFilter("loans.e_loanbill", "in", loanBillIds);
        filter.and(new QFilter("billstatus", "in",
                Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue())));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,loans.e_loanbill,loans.e_repayamount",
                filter.toArray());
        for (DynamicObject row : rows) {
            map.merge(row.getLong("loans.e_loanbill"), row.getBigDecimal("loans.e_repayamount"), BigDecimal::add);
        }
        return map;
    }

    /**
     * 数据来源对应的还款单实体
     */
    private static String getRepayEntity(String dataSource) {
        // Investment sources map to cim_invest_repaybill and those DataSourceEnum.isFl accepts to
        // fl_rentpaybill; every other value, including null if neither check accepts it, maps to
        // cfm_repaymentbill.
        if (DataSourceEnum.isInvest(dataSource)) {
            return "cim_invest_repaybill";
        } else if (DataSourceEnum.isFl(dataSource)) {
            return "fl_rentpaybill";
        }
        return ENTITY;
    }
}
