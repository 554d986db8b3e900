/*
 * Queries loan bills by id, contract, draw application or an arbitrary filter, and returns keys,
 * rows, loaded objects or maps keyed by id. The map-returning methods pass their field list
 * through withId so that toIdMap can read each row's id. Only getAutoDrawByContractId chooses the
 * entity by data source; every other method reads cfm_loanbill.
 */
package kd.tmc.cfm.common.repository;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款单查询
 */
public class LoanBillRepository {

    private static final String ENTITY = "cfm_loanbill";

    /**
     * 查询提款申请单生成的借款单
     */
    public static Object[] queryLoanBillIdByDrawApply(long drawApplyId) {
        QFilter filter = new QFilter("drawapplybill", "=", drawApplyId);
        // Returns the primary keys as an Object array, which is empty when the draw application
        // produced no loan bill.
        return QueryServiceHelper.queryPrimaryKeys(ENTITY, filter.toArray(), null, -1).toArray();
    }

    /**
     * 合同自动提款生成的（暂存）借款单，取最近生成的一张；没有时返回null
     *
     * @param contractId 合同id
     * @param dataSource 数据来源，决定借款单实体
     */
    public static DynamicObject getAutoDrawByContractId(Object contractId, String dataSource) {
        QFilter filter = new QFilter("loancontractbill", "=", contractId);
        // Only bills still in SAVE status qualify; any bill past that status is ignored.
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        DynamicObject[] loanBills = TmcDataServiceHelper.load(getLoanEntity(dataSource), "id",
                filter.toArray(), "createtime desc, id desc");
        // Sorting by createtime desc, then id desc, puts the latest bill at index 0, with id
        // breaking ties between equal creation times.
        return loanBills.length == 0 ? null : loanBills[0];
    }

    /**
     * 借款单id -> 借款单（按查询字段）
     */
    public static Map<Long, DynamicObject> getLoanBillByIds(Set<Long> loanBillIds, String fields) {
        // This Set overload takes a field list and returns a map; the List overload below returns
        // fixed date columns instead.
        return toIdMap(queryLoanBillByIds(loanBillIds, fields));
    }

    /**
     * 借款单的付息日期信息（id、单号、最后付息日、结息日）
     */
    public static DynamicObjectCollection getLoanBillByIds(List<Long> loanBillIds) {
        return QueryServiceHelper.query(ENTITY, "id,billno,lastpayinstdate,endinstdate",
                new QFilter[]{new QFilter("id", "in", loanBillIds)});
    }

    /**
     * 按id查询借款单的字段
     */
    public static DynamicObjectCollection queryLoanBillByIds(Set<Long> loanBillIds, String fields) {
        // withId adds id when it is missing, so every row carries it.
        return QueryServiceHelper.query(ENTITY, withId(fields), new QFilter[]{new QFilter("id", "in", loanBillIds)});
    }

    /**
     * 按条件查询借款单：借款单id -> 借款单
     */
    public static Map<Long, DynamicObject> getLoanBillByFilter(QFilter filter, String fields) {
        return toIdMap(QueryServiceHelper.query(ENTITY, withId(fields), new QFilter[]{filter}));
    }

    /**
     * 付息校验用的借款单（含付息计划、还款计划）
     */
    public static DynamicObject[] getLoanBillsByPayInt(Object[] loanBillIds) {
        // Arrays.asList wraps the key array without copying it.
        return getLoanBillById(Arrays.asList(loanBillIds), "id,billno,interest_entry,repayplan_entry");
    }

    /**
     * 按id加载借款单
     */
    public static DynamicObject[] getLoanBillById(List<Object> loanBillIds, String fields) {
        return TmcDataServiceHelper.load(ENTITY, fields, new QFilter[]{new QFilter("id", "in", loanBillIds)});
    }

    /**
     * 按id加载整张借款单；没有时返回null
     */
    public static DynamicObject getLoanBillById(Long loanBillId) {
        return TmcDataServiceHelper.loadSingle(loanBillId, ENTITY);
    }

    /**
     * 数据来源对应的借款单实体
     */
    private static String getLoanEntity(String dataSource) {
        // Checks run in order: IFM, then invest, then bond. Any other data source falls back to
        // cfm_loanbill.
        if (DataSourceEnum.isIfm(dataSource)) {
            return "ifm_loanbill";
        } else if (DataSourceEnum.isInvest(dataSource)) {
            return "cim_invest_loanbill";
        } else if (DataSourceEnum.isBond(dataSource)) {
            return "cfm_loanbill_bond";
        }
        return ENTITY;
    }

    private static String withId(String fields) {
        // An empty field list becomes just id.
        if (EmptyUtil.isEmpty(fields)) {
            return "id";
        }
        // Each name is trimmed before comparing, so "billno, id" is returned unchanged while
        // "billno" becomes "id,billno". A name such as entry.id does not count as id.
        for (String field : fields.split(",")) {
            if ("id".equals(field.trim())) {
                return fields;
            }
        }
        return "id," + fields;
    }

    private static Map<Long, DynamicObject> toIdMap(Collection<DynamicObject> rows) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // If a field list yields several rows per bill, a later row with the same id replaces
            // the earlier one. Otherwise LinkedHashMap keeps the query order.
            map.put(row.getLong("id"), row);
        }
        return map;
    }
}
