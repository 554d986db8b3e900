/*
 * Validates loan bills before pushing them to pre-accrual of interest. The preperiod option on the
 * operation sets one cutoff date. Each bill must be confirmed, must not use a repayment way that
 * RepaymentWayEnum.isHbfx flags, and must have an existing pre-accrual end date earlier than the
 * cutoff, if it has one. The bond entity must be paired only with the bond loan type. All failures
 * are collected on the bill rather than stopping at the first.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.PrePeriodParamEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExecutePush2PreInstValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("drawtype");
        selector.add("confirmstatus");
        selector.add("datasource");
        selector.add("loantype");
        selector.add("id");
        selector.add("sourcebillid");
        selector.add("endpreinstdate");
        selector.add("repaymentway");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The preperiod value comes from the operation's variables and applies to every bill in
        // the call.
        Map<String, String> variables = this.getOption().getVariables();
        String preperiod = variables.get("preperiod");//预提期间
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(data.getString("datasource"));

            // 确认状态是否已确认
            String confirmStatus = data.getString("confirmstatus");
            if (!ConfirmStatusEnum.YETCONFIRM.getValue().equals(confirmStatus)) {
                // The unconfirmed-status message comes from the data-source resource.
                this.addErrorMessage(entity, bizResource.getLoanPreInterestConfirmStatus());
            }

            // 还款方式为等额本息、等额本金、等本等息的借款单不能预提
            if (RepaymentWayEnum.isHbfx(data.getString("repaymentway"))) {
                String errMsg = String.format(ResManager.loadKDString("%s单据还款方式为等额本息或等额本金或等本等息，不能进行预提操作。", "LoanBillAutoRepayValidator_04", "tmc-cfm-business", new Object[0]), data.getString("billno"));
                this.addErrorMessage(entity, errMsg);
            }

            // 选择预提期间，用预提期间的预提截止日与原借款预提截止日比较
            Date prestenddate = DateUtils.getCurrentDate();
            if (PrePeriodParamEnum.THISMONTH.getValue().equals(preperiod)) {
                prestenddate = DateUtils.getLastDayOfMonth(DateUtils.getCurrentDate());
            } else if (PrePeriodParamEnum.LASTMONTH.getValue().equals(preperiod)) {
                prestenddate = DateUtils.getLastDayOfMonth(DateUtils.getLastMonth(DateUtils.getCurrentDate(), 1));
            } else if (PrePeriodParamEnum.THISSEASON.getValue().equals(preperiod)) {
                prestenddate = DateUtils.getQuarterEnd(DateUtils.getCurrentDate());
            }
            // With no earlier end date, this check passes. With preperiod set to this month and an
            // end date already on the month's last day, compareTo returns 0, so the bill is
            // rejected.
            Date endPreinstDate = data.getDate("endpreinstdate");
            //原预提截止日不早于本次预提截止日时 不允许预提
            if (EmptyUtil.isNoEmpty(endPreinstDate) && endPreinstDate.compareTo(prestenddate) >= 0) {
                this.addErrorMessage(entity, String.format(bizResource.checkPreIntStartEndDate(), data.getString("billno")));
            }

            String entityName = data.getDynamicObjectType().getName();
            String loanType = data.getString("loantype");
            // Same pairing as in batch interest: bond entity with non-bond type, or another entity
            // with bond type, fails.
            if (("cfm_loanbill_bond".equals(entityName) && !LoanTypeEnum.BOND.getValue().equals(loanType)) ||
                    (!"cfm_loanbill_bond".equals(entityName) && LoanTypeEnum.BOND.getValue().equals(loanType))) {
                String errormsg = String.format(ResManager.loadKDString("实体名称:%1$s与贷款类型%2$s不匹配。", "LoanBillAutoRepayValidator_02", "tmc-cfm-business"), entityName, LoanTypeEnum.getName(loanType));
                this.addErrorMessage(entity, errormsg);
            }
        }

    }


}
