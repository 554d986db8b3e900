package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 债券额度使用：每次占用、释放记为表单 cfm_bondlimituse 的一条记录
 * （bondlimit 债券额度 id，loanbill 债券放款单 id，amount 占用为正、释放为负，biztype 业务，bizdate 时间）
 */
public class BondLimitHelper {

    private static final String BOND_LIMIT_USE = "cfm_bondlimituse";

    private BondLimitHelper() {
    }

    /**
     * 提交（或激活）时按发行金额占用债券额度
     */
    public static void changeLimitOnSubmit(DynamicObject bill, Object bondLimitId, BigDecimal amount) {
        record(bill, bondLimitId, amount, "submit");
    }

    /**
     * 还款审核时按还本金额释放债券额度
     */
    public static void changeLimitOnRepaymentAudit(DynamicObject loanBillBond, Long bondLimitId, BigDecimal repayAmount) {
        record(loanBillBond, bondLimitId, repayAmount.negate(), "repayaudit");
    }

    /**
     * 还款反审核时恢复已释放的债券额度
     */
    public static void changeLimitOnRepaymentUnAudit(DynamicObject loanBillBond, long bondLimitId, BigDecimal repayAmount) {
        record(loanBillBond, bondLimitId, repayAmount, "repayunaudit");
    }

    private static void record(DynamicObject loanBill, Object bondLimitId, BigDecimal amount, String bizType) {
        if (bondLimitId == null || amount == null || amount.signum() == 0) {
            return;
        }
        DynamicObject use = TmcDataServiceHelper.newDynamicObject(BOND_LIMIT_USE);
        use.set("bondlimit", bondLimitId);
        use.set("loanbill", loanBill.getLong("id"));
        use.set("billno", loanBill.getString("billno"));
        use.set("amount", amount);
        use.set("biztype", bizType);
        use.set("bizdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{use});
    }
}
