package kd.tmc.cfm.common.repository;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 还款单查询
 */
public class RepaymentBillRepository {

    private static final String ENTITY = "cfm_repaymentbill";

    /**
     * 查询还款申请单生成的还款单
     */
    public static Object[] queryRepaymentBillIdByRepayApply(Object repayApplyId) {
        QFilter filter = new QFilter("repayapplyf7", "=", repayApplyId);
        return QueryServiceHelper.queryPrimaryKeys(ENTITY, filter.toArray(), null, -1).toArray();
    }
}
