package kd.tmc.cfm.common.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        for (DynamicObject loanBill : loanBills) {
            long loanBillId = loanBill.getLong("id");
            Date createTime = loanBill.getDate("createtime");
            DynamicObject contract = loanBill.getDynamicObject("loancontractbill");
            boolean exists = false;
            if (createTime != null && contract != null) {
                QFilter filter = new QFilter("loancontractbill", "=", contract.getPkValue());
                filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                filter.and(new QFilter("auditdate", ">", createTime));
                exists = QueryServiceHelper.exists(ENTITY, filter.toArray());
            }
            map.put(loanBillId, exists);
        }
        return map;
    }
}
