/*
 * Read-only queries on interest bills. Lookups by loan bill go through sourcebillid, which holds
 * the loan bill id, or loanbillno, which holds its number. getUnFinishFilter defines the
 * in-progress rule that getOnWayInterestBills applies and that other bill types with a confirm
 * status can reuse. The query methods return flat rows, while getInterestBillByIds loads objects
 * with the requested fields.
 */
package kd.tmc.cfm.common.repository;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 利息单查询
 */
public class InterestBillRepository {

    private static final String ENTITY = "cfm_interestbill";
    /**
     * Column list shared by getOnWayInterestBills and getInterestBillsByLoanBillNos, so both
     * return rows of the same shape.
     */
    private static final String BILL_FIELDS = "id,billno,bizdate,loanbillno,sourcebillid,billstatus,confirmstatus";

    private InterestBillRepository() {
    }

    /**
     * 按id加载利息单
     *
     * @return 利息单id -> 利息单
     */
    public static Map<Long, DynamicObject> getInterestBillByIds(List<Long> ids, String fields) {
        // LinkedHashMap keeps the order in which load returns the bills; a requested id with no
        // stored bill simply has no key.
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        DynamicObject[] bills = TmcDataServiceHelper.load(ENTITY, fields, new QFilter("id", "in", ids).toArray());
        for (DynamicObject bill : bills) {
            result.put(bill.getLong("id"), bill);
        }
        return result;
    }

    /**
     * 放款单的预扣息利息单
     *
     * @param loanBillIds 放款单id
     * @param onlyAudit true 时只取已审核的（业务确认处理）
     */
    public static DynamicObjectCollection queryPrePayInterestBills(List<Long> loanBillIds, boolean onlyAudit) {
        QFilter filter = new QFilter("sourcebillid", "in", loanBillIds);
        filter.and("instbillctg", "=", InterestbillctgEnum.PREPAYINT.getValue());
        if (onlyAudit) {
            filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        }
        // Rows are sorted by endinstdate, so callers see the pre-paid interest periods in end-date
        // order.
        return QueryServiceHelper.query(ENTITY, "id,billno,sourcebillid,actualinstamt,endinstdate,billstatus,confirmstatus",
                filter.toArray(), "endinstdate");
    }

    /** 放款单是否已有利息单 */
    public static boolean isExistByLoanBillId(long loanBillId) {
        // Matches bills in any status, not only audited ones.
        return QueryServiceHelper.exists(ENTITY, new QFilter("sourcebillid", "=", loanBillId).toArray());
    }

    /** 按条件查询利息单 */
    public static DynamicObjectCollection queryByFilter(QFilter filter, String fields) {
        return QueryServiceHelper.query(ENTITY, fields, filter.toArray());
    }

    /**
     * 放款单未完成（未审核，或待确认、确认中）的利息单
     */
    public static DynamicObjectCollection getOnWayInterestBills(List<String> loanBillNos) {
        // Both filters in the array must hold: the loan bill number matches, and the bill is
        // unfinished.
        return QueryServiceHelper.query(ENTITY, BILL_FIELDS,
                new QFilter[]{new QFilter("loanbillno", "in", loanBillNos), getUnFinishFilter()});
    }

    /**
     * 未完成条件：未审核，或待确认、确认中（利息单、预提单、还款单、展期单等有确认状态的单据通用）
     */
    public static QFilter getUnFinishFilter() {
        // Because of the OR, an audited bill whose confirmstatus is WAITCONFIRM still counts as
        // unfinished. Only an audited bill outside WAITCONFIRM and REGISTRYING is treated as
        // finished.
        return new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                .or(new QFilter("confirmstatus", "in", Arrays.asList(ConfirmStatusEnum.WAITCONFIRM.getValue(),
                        ConfirmStatusEnum.REGISTRYING.getValue())));
    }

    /** 放款单的全部利息单 */
    public static DynamicObjectCollection getInterestBillsByLoanBillNos(List<String> loanBillNos) {
        return QueryServiceHelper.query(ENTITY, BILL_FIELDS, new QFilter("loanbillno", "in", loanBillNos).toArray());
    }
}
