/*
 * Read-only lookups on one batch table that holds two kinds of bill, told apart by biztype.
 * Equality with the LOAN value selects batch interest payments, and any other value selects batch
 * pre-interest bills.
 */
package kd.tmc.cfm.common.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.BillTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 批量付息、批量预提单查询（两者同表 cfm_intbill_batch_pre，按业务类型 biztype 区分：loan 付息，其余预提）
 */
public class IntBillBatchPreRepository {

    private static final String ENTITY = "cfm_intbill_batch_pre";

    /**
     * Private constructor, since the class holds only static queries.
     */
    private IntBillBatchPreRepository() {
    }

    /**
     * 放款单未审核的批量付息单，每行一条放款明细（bizdate、entry.loanbillno）
     */
    public static DynamicObjectCollection getOnWayBatchInterestBills(List<String> loanBillNos) {
        QFilter filter = new QFilter("biztype", "=", BillTypeEnum.LOAN.getValue());
        // Only audited batch payments are excluded, so a bill in any other status counts as still
        // in progress.
        filter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        filter.and("entry.loanbillno", "in", loanBillNos);
        return QueryServiceHelper.query(ENTITY, "id,billno,bizdate,entry.loanbillno", filter.toArray());
    }

    /**
     * 放款单的批量预提单，每行一条预提明细（preintdate、entry.loannum）
     */
    public static DynamicObjectCollection getBatchPreIntBills(List<String> loanBillNos) {
        QFilter filter = new QFilter("biztype", "!=", BillTypeEnum.LOAN.getValue());
        // Here the loan bill number is in entry.loannum, not entry.loanbillno as in the payment
        // query. No status filter applies, so audited pre-interest bills are returned too.
        filter.and("entry.loannum", "in", loanBillNos);
        return QueryServiceHelper.query(ENTITY, "id,billno,preintdate,entry.loannum", filter.toArray());
    }
}
