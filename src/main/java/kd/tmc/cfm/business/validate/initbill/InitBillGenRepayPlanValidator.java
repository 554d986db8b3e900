/*
 * Checks that an init bill has every field that repayment-plan generation needs and records an
 * error for each gap it finds. validate passes each entity to validateLoanEntry. That method uses
 * the bill's datasource to pick the resource object that supplies all error texts. It stops at the
 * first missing required field. It then branches on loan type: a non-bond bill has its header
 * repayment way checked by validateRepaymentWay, and a bond bill has each loan entry's own way
 * checked by validateEntryRepaymentWay. The two helpers apply the same pair of plan rules, one to
 * header fields and one to entry fields.
 */
package kd.tmc.cfm.business.validate.initbill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 生成还款计划校验器
 */
public class InitBillGenRepayPlanValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("datasource");
        selector.add("loanentry");
        selector.add("loantype");
        selector.add("drawamount");
        selector.add("interestrate");
        selector.add("currency");
        selector.add("repaymentway");
        selector.add("loaddate");
        selector.add("expiredate");
        selector.add("loan_repaymentway");
        selector.add("loan_stageplan");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateLoanEntry(dataEntity);
        }
    }

    private void validateLoanEntry(ExtendedDataEntity dataEntity) {
        DynamicObject initBill = dataEntity.getDataEntity();
        // Every message below comes from this resource, so the error wording follows the bill's
        // datasource.
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(initBill.getString("datasource"));
        DynamicObjectCollection loanEntrys = initBill.getDynamicObjectCollection("loanentry");
        // With no loan entries, nothing else is checked and only this single error is recorded.
        if (EmptyUtil.isEmpty(loanEntrys)) {
            addErrorMessage(dataEntity, bizResource.getInbEndLoanNotNull());
            return;
        }
        boolean isBond = false;
        // isBond decides where the repayment way is read: from the header for other loans, or from
        // each loan entry for bonds.
        if (LoanTypeEnum.BOND.getValue().equals(initBill.getString("loantype"))) {
            isBond = true;
        }
        // Currency is checked before the repayment way for both loan types, so a bill missing both
        // reports only the currency error.
        if (EmptyUtil.isEmpty(initBill.getDynamicObject("currency"))) {
            addErrorMessage(dataEntity, bizResource.getInitCurrenyIsNotNull());
            return;
        }
        if (!isBond) {
            if (EmptyUtil.isEmpty(initBill.getString("repaymentway"))) {
                addErrorMessage(dataEntity, bizResource.getLoanRepayMentWayIsNotNull());
                return;
            }
            // The helper adds messages but returns nothing, so the entry loop still runs after it
            // reports plan errors.
            validateRepaymentWay(dataEntity, bizResource);
        }
        // Each entry check formats i + 1 into its message, so rows are reported from 1. For
        // example, if the third entry lacks drawamount, the message carries 3 and the method
        // returns, leaving later rows unchecked.
        for (int i = 0; i < loanEntrys.size(); i++) {
            DynamicObject loanEntry = loanEntrys.get(i);
            if (EmptyUtil.isEmpty(loanEntry.getBigDecimal("drawamount"))) {
                addErrorMessage(dataEntity, String.format(bizResource.getLoanEntryDrawAmtIsNotNull(), i + 1));
                return;
            }
            if (EmptyUtil.isEmpty(loanEntry.getDate("loaddate"))) {
                addErrorMessage(dataEntity, String.format(bizResource.getLoanEntryLoanDateIsNotNull(), i + 1));
                return;
            }
            if (EmptyUtil.isEmpty(loanEntry.getDate("expiredate"))) {
                addErrorMessage(dataEntity, String.format(bizResource.getLoanEntryExpireDateIsNotNull(), i + 1));
                return;
            }
            if (isBond) {
                if (EmptyUtil.isEmpty(loanEntry.getString("loan_repaymentway"))) {
                    addErrorMessage(dataEntity, String.format(bizResource.getLoanBondEntryRepayMentWayIsNotNull(), i + 1));
                    return;
                }
                // Unlike the field checks above, plan errors here do not stop the loop, so several
                // entries can each add the same message.
                validateEntryRepaymentWay(dataEntity, loanEntry, bizResource);
            }
        }
    }

    private void validateEntryRepaymentWay(ExtendedDataEntity dataEntity, DynamicObject loanEntry, AbstractBizResource bizResource) {
        String repaymentWay = loanEntry.getString("loan_repaymentway");
        List<String> intPlanWays = Lists.newArrayList(RepaymentWayEnum.bqhbdqhx.getValue(),
                RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.zdyhk.getValue());
        BigDecimal interestRate = dataEntity.getDataEntity().getBigDecimal("interestrate");
        // The interest settled plan is required only when the header rate is non-empty, the
        // entry's way is one of the three listed, and the entry's plan is missing. No settle-mode
        // condition applies at entry level.
        if (EmptyUtil.isNoEmpty(interestRate) && intPlanWays.contains(repaymentWay)
                && EmptyUtil.isEmpty(loanEntry.getDynamicObject("loan_interestsettledplan"))) {
            addErrorMessage(dataEntity, bizResource.getInterestSettledPlanNotNull());
        }
        // dqhbdqhx is in both lists, so an entry with that way and neither plan gets two messages.
        List<String> repayWays = Lists.newArrayList(RepaymentWayEnum.dqhblsbq.getValue(),
                RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.debx.getValue());
        if (repayWays.contains(repaymentWay) && EmptyUtil.isEmpty(loanEntry.getDynamicObject("loan_stageplan"))) {
            addErrorMessage(dataEntity, bizResource.getStagePlanNotNull());
        }
    }

    private void validateRepaymentWay(ExtendedDataEntity dataEntity, AbstractBizResource bizResource) {
        DynamicObject initBill = dataEntity.getDataEntity();
        String repaymentWay = initBill.getString("repaymentway");
        List<String> intPlanWays = Lists.newArrayList(RepaymentWayEnum.bqhbdqhx.getValue(),
                RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.zdyhk.getValue());
        BigDecimal interestRate = initBill.getBigDecimal("interestrate");
        String settleIntMode = initBill.getString("settleintmode");
        // Same rule as the entry version, but it fires only when the header settleintmode also
        // equals gdpljx.
        if (EmptyUtil.isNoEmpty(interestRate) && intPlanWays.contains(repaymentWay)
                && EmptyUtil.isEmpty(initBill.getDynamicObject("interestsettledplan"))
                && SettleIntModeEnum.gdpljx.getValue().equals(settleIntMode)) {
            addErrorMessage(dataEntity, bizResource.getInterestSettledPlanNotNull());
        }
        List<String> repayWays = Lists.newArrayList(RepaymentWayEnum.dqhblsbq.getValue(),
                RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.debx.getValue());
        // The stage plan rule ignores settle mode and the interest rate and depends only on the
        // way and the missing stageplan.
        if (repayWays.contains(repaymentWay) && EmptyUtil.isEmpty(initBill.getDynamicObject("stageplan"))) {
            addErrorMessage(dataEntity, bizResource.getStagePlanNotNull());
        }
    }
}
