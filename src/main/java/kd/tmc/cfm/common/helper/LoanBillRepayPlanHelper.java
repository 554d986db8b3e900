/*
 * Builds a one-row repayment plan in the repayplan_entry collection of loan bills whose repayment
 * way is one of the two repay-principal-at-maturity values, changing the bill in memory only. Both
 * public overloads pass each bill to the private per-bill method, which either keeps the existing
 * plan or rebuilds it.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;

/**
 * 放款单还款计划：到期一次还本的放款单自动生成还款计划
 */
public class LoanBillRepayPlanHelper {

    private LoanBillRepayPlanHelper() {
    }

    public static void autoGenRepayPlan(DynamicObject[] loanBills) {
        for (DynamicObject loanBill : loanBills) {
            autoGenRepayPlan(loanBill);
        }
    }

    public static void autoGenRepayPlan(List<ExtendedDataEntity> dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            autoGenRepayPlan(dataEntity.getDataEntity());
        }
    }

    /**
     * 到期还本（到期还本利随本清、到期还本定期付息）的放款单：还款计划为到期日归还全部提款金额的一行；
     * 计划为空，或唯一一行与到期日、提款金额不一致时重新生成。其余还款方式的计划由用户录入。
     */
    private static void autoGenRepayPlan(DynamicObject loanBill) {
        String repaymentWay = loanBill.getString("repaymentway");
        if (!RepaymentWayEnum.dqhblsbq.getValue().equals(repaymentWay)
                && !RepaymentWayEnum.dqhbdqhx.getValue().equals(repaymentWay)) {
            // Any other repayment way keeps the plan the user entered.
            return;
        }
        Date expireDate = loanBill.getDate("expiredate");
        BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
        // Without an expiry date, or with a zero or negative draw amount, nothing is generated.
        if (expireDate == null || drawAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        DynamicObjectCollection plans = loanBill.getDynamicObjectCollection("repayplan_entry");
        // A single row already matching the expiry date and draw amount is kept; compareTo ignores
        // scale, so 100 and 100.00 match.
        if (plans.size() == 1) {
            DynamicObject plan = plans.get(0);
            if (expireDate.equals(plan.getDate("exrepaymentdate"))
                    && drawAmount.compareTo(plan.getBigDecimal("exdrawamount")) == 0) {
                return;
            }
        } else if (!plans.isEmpty()) {
            return;
        }
        // Clearing first leaves exactly one row with seq 1, starting with nothing repaid, so the
        // unpaid amount equals the whole draw amount.
        plans.clear();
        DynamicObject plan = plans.addNew();
        plan.set("seq", 1);
        plan.set("exrepaymentdate", expireDate);
        plan.set("exdrawamount", drawAmount);
        plan.set("erepayamount", BigDecimal.ZERO);
        plan.set("enotrepayamount", drawAmount);
        plan.set("repaystate", RepayStateEnum.UNPAY.getValue());
    }
}
