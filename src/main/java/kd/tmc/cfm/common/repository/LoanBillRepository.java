package kd.tmc.cfm.common.repository;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        return QueryServiceHelper.queryPrimaryKeys(ENTITY, filter.toArray(), null, -1).toArray();
    }
}
