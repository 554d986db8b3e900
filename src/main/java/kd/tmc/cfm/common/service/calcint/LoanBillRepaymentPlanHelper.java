/*
 * Builds a loan bill's full principal repayment schedule for interest recalculation.
 * getAllRepayList first takes the actual repayments from submitted or audited repayment bills,
 * then appends each plan entry's still-unpaid remainder, and sorts everything by date. Both steps
 * apply the same inclusive end-date cutoff, and newBean packs each date, amount and description
 * into a RepayPlanBean.
 */
package kd.tmc.cfm.common.service.calcint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.RepayPlanBean;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 放款单全量还款计划：已发生的还款（已提交、已审核的还款单）加上还款计划中尚未归还的部分，供利息重算使用
 */
public class LoanBillRepaymentPlanHelper {

    private LoanBillRepaymentPlanHelper() {
    }

    /**
     * 取放款单截止日（含）前的全量还款计划，按还款日升序
     *
     * @param loanBillId 放款单id
     * @param endDate 截止日
     * @return 还款计划行（预计还款日、还本金额、说明）
     */
    public static List<RepayPlanBean> getAllRepayList(long loanBillId, Date endDate) {
        // 1、实际还款
        List<RepayPlanBean> repayList = getActualRepayList(loanBillId, endDate);
        // 2、还款计划中未归还的部分
        DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill");
        // If the loan bill can't be loaded, the result holds only the actual repayments.
        if (loanBill != null) {
            for (DynamicObject plan : loanBill.getDynamicObjectCollection("repayplan_entry")) {
                Date planDate = plan.getDate("exrepaymentdate");
                // The unpaid remainder is planned principal minus the amount already repaid on
                // that entry: for example, 1000 planned with 400 repaid adds 600.
                BigDecimal notRepay = plan.getBigDecimal("exdrawamount").subtract(plan.getBigDecimal("erepayamount"));
                // Skips undated entries, fully repaid or overpaid entries, and entries after the
                // cutoff; a plan date equal to endDate is kept.
                if (planDate == null || notRepay.signum() <= 0 || (endDate != null && planDate.after(endDate))) {
                    continue;
                }
                repayList.add(newBean(planDate, notRepay, plan.getString("repaymentdesc")));
            }
        }
        // Sorting merges both sources into one date order, and a null date would throw here, so
        // both loops drop undated rows.
        repayList.sort(Comparator.comparing(RepayPlanBean::getExrepaymentdate));
        return repayList;
    }

    /**
     * 取放款单截止日（含）前的实际还款：已提交、已审核还款单中的还本记录
     *
     * @param loanBillId 放款单id
     * @param endDate 截止日，为空时不限
     * @return 还款记录（还款日、还本金额、还款单号），按查询顺序
     */
    public static List<RepayPlanBean> getActualRepayList(long loanBillId, Date endDate) {
        List<RepayPlanBean> repayList = new ArrayList<>();
        // 按分录行过滤，每行即本放款单的一条还款分录
        QFilter filter = new QFilter("loans.e_loanbill", "=", loanBillId);
        filter.and("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()));
        DynamicObjectCollection rows = QueryServiceHelper.query("cfm_repaymentbill",
                "id,billno,bizdate,loans.e_loanbill,loans.e_repayamount", filter.toArray());
        for (DynamicObject row : rows) {
            Date repayDate = row.getDate("bizdate");
            // The bill's business date is the repayment date; undated bills and those after a
            // non-null endDate are dropped.
            if (repayDate == null || (endDate != null && repayDate.after(endDate))) {
                continue;
            }
            // The bill number becomes the description, which sets actual repayments apart from
            // plan rows that carry the plan's own text.
            repayList.add(newBean(repayDate, row.getBigDecimal("loans.e_repayamount"), row.getString("billno")));
        }
        return repayList;
    }

    private static RepayPlanBean newBean(Date date, BigDecimal amount, String desc) {
        RepayPlanBean bean = new RepayPlanBean();
        bean.setExrepaymentdate(date);
        bean.setExdrawamount(amount);
        bean.setRepaymentdesc(desc);
        return bean;
    }
}
