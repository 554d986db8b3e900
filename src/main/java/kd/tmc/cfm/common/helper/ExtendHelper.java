/*
 * Decides whether an extension bill is the most recent one on its loan contract. It queries the
 * other submitted or audited extensions of the same contract and compares their creation times,
 * using the id to break ties.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 展期单助手
 */
public class ExtendHelper {

    /**
     * 是否为合同最后一次展期：同一合同下没有在其之后创建的已提交、已审核展期单
     *
     * @param extendBill 展期单
     */
    public static boolean isTheLatestExtendBill(DynamicObject extendBill) {
        DynamicObject contract = extendBill.getDynamicObject("loancontractbill");
        // An extension with no contract has nothing to compare against, so it counts as the
        // latest.
        if (contract == null) {
            return true;
        }
        long extendId = extendBill.getLong("id");
        Date createTime = extendBill.getDate("createtime");
        QFilter filter = new QFilter("loancontractbill", "=", contract.getPkValue());
        // The bill itself is excluded, so a bill alone on its contract gives true.
        filter.and(new QFilter("id", "!=", extendId));
        filter.and(new QFilter("billstatus", "in",
                Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue())));
        // The query runs against the bill's own entity, so the check works for any extension
        // entity that shares these fields.
        DynamicObjectCollection others = QueryServiceHelper.query(extendBill.getDataEntityType().getName(),
                "id,createtime", filter.toArray());
        for (DynamicObject other : others) {
            Date otherTime = other.getDate("createtime");
            // A null time on either side counts as a tie. Ties go to the larger id, so a bill with
            // id 10 loses to another with id 12 and the same time, but beats one with id 8.
            int cmp = createTime == null || otherTime == null ? 0 : otherTime.compareTo(createTime);
            if (cmp > 0 || (cmp == 0 && other.getLong("id") > extendId)) {
                return false;
            }
        }
        return true;
    }
}
