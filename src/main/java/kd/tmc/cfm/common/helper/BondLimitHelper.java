/*
 * Adjusts the available amount availamt of one bdim_bond_limit record. Submit subtracts the issue
 * amount from a limit of any type, repayment audit adds the repaid principal back, and repayment
 * unaudit subtracts it again; both repayment changes apply only to limits whose limittype is loop.
 * Each call loads, changes and saves the record on its own.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 债券额度使用：占用、释放直接增减发行额度 bdim_bond_limit 的可用额度 availamt
 */
public class BondLimitHelper {

    private static final String BOND_LIMIT = "bdim_bond_limit";

    private BondLimitHelper() {
    }

    /**
     * 提交（或激活）时按发行金额占用债券额度
     */
    public static void changeLimitOnSubmit(DynamicObject bill, Object bondLimitId, BigDecimal amount) {
        // Passing loopOnly false means every limit type is charged, e.g. 1000 available and 300
        // issued leaves 700; amount must not be null.
        changeAvailAmt(bondLimitId, amount.negate(), false);
    }

    /**
     * 还款审核时按还本金额释放循环债券额度
     */
    public static void changeLimitOnRepaymentAudit(DynamicObject loanBillBond, Long bondLimitId, BigDecimal repayAmount) {
        changeAvailAmt(bondLimitId, repayAmount, true);
    }

    /**
     * 还款反审核时重新占用已释放的循环债券额度
     */
    public static void changeLimitOnRepaymentUnAudit(DynamicObject loanBillBond, long bondLimitId, BigDecimal repayAmount) {
        // Reverses the audit release, e.g. a loop limit at 600 after releasing 100 goes back to
        // 500.
        changeAvailAmt(bondLimitId, repayAmount.negate(), true);
    }

    private static void changeAvailAmt(Object bondLimitId, BigDecimal amount, boolean loopOnly) {
        DynamicObject limit = TmcDataServiceHelper.loadSingle(bondLimitId, BOND_LIMIT);
        // Non-loop limits are left untouched by repayment, so repaid principal frees capacity only
        // on loop limits.
        if (loopOnly && !"loop".equals(limit.getString("limittype"))) {
            return;
        }
        // New availamt is the stored value plus the signed amount; negative amounts reduce it.
        limit.set("availamt", limit.getBigDecimal("availamt").add(amount));
        TmcDataServiceHelper.save(new DynamicObject[]{limit});
    }
}
