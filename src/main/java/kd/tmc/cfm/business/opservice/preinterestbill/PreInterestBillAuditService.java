/*
 * On audit, sets each pre-interest bill's confirmation state from its loan type. Entrust and
 * linked loans are confirmed at once only if isAutoConfirm allows it or the bill reverses
 * interest; otherwise they wait for confirmation. Bank loans, the isBanksLoan type and bonds are
 * always confirmed, and other loan types are left untouched. Each confirmation stamps the current
 * user and time, then calls LoanBillHelper.autoRedWriteOffOneSelf on the bill.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.AutoConfirmParamEnum;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmSysParamHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 预提利息单审核逻辑
 **/
public class PreInterestBillAuditService extends AbstractTmcBizOppService {
	
    @Override
    public List<String> getSelector() {
        // Both org and creditorg are loaded because isAutoConfirm chooses its org field only at
        // run time, from datasource and creditortype.
        List<String> selector = super.getSelector();
        selector.add("datasource");
        selector.add("org");
        selector.add("creditorg");
        selector.add("creator");
        selector.add("calcoverint");
        selector.add("confirmstatus");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("loantype");
        selector.add("loanbillno");
        selector.add("batchnoid");
        selector.add("creditortype");
        selector.add("datasource");
        selector.add("bizdate");
        selector.add("operatetype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> operationVariable = getOperationVariable();
        OperateOption option = OperateOption.create();
        operationVariable.forEach((key, value) -> option.setVariableValue(key, value));
        //回写确认状态
        for (DynamicObject preInterestBill : dataEntities) {
            //判断利息单据确认
            if (LoanTypeEnum.isEntrustLoan(preInterestBill.getString("loantype")) || LoanTypeEnum.isLinklend(preInterestBill.getString("loantype"))) {
                //判断是否自动确认，逆向利息也直接确认
                if (isAutoConfirm(preInterestBill) || PreIntOperateTypeEnum.isReverseInt(preInterestBill.getString("operatetype"))) {
                    // Confirmation is recorded on the in-memory bill before the write-off helper
                    // runs on it.
                    preInterestBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
                    preInterestBill.set("confirmer", RequestContext.get().getCurrUserId());
                    preInterestBill.set("confirmtime", DateUtils.getCurrentTime());
                    //计息冲销处理
                    LoanBillHelper.autoRedWriteOffOneSelf(preInterestBill);
                } else {
                    // The bill is neither auto-confirmed nor a reverse-interest bill, so it waits
                    // for manual confirmation; confirmer and time are left unchanged.
                    preInterestBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
                }
            } else if (LoanTypeEnum.isBankLoan(preInterestBill.getString("loantype"))
                    || LoanTypeEnum.isBanksLoan(preInterestBill.getString("loantype"))
                    || LoanTypeEnum.isBond(preInterestBill.getString("loantype"))) {
                // These loan types ignore the auto-confirm parameter and are always confirmed on
                // audit.
                preInterestBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
                preInterestBill.set("confirmer", RequestContext.get().getCurrUserId());
                preInterestBill.set("confirmtime", DateUtils.getCurrentTime());
                //计息冲销处理
                LoanBillHelper.autoRedWriteOffOneSelf(preInterestBill);
            }
        }
    }
    
    /**
     * 是否参数自动确认
     */
	private boolean isAutoConfirm(DynamicObject preInterestBill) {
        //是否参数自动确认 并且 单据为预提利息单
        String dataSource = preInterestBill.getString("datasource");
        String creditorType = preInterestBill.getString("creditortype");
        // The org field depends on data source and creditor type, so bills of one entity can take
        // their org from different fields.
        String orgFieldName = CfmBillCommonHelper.getFundOrgFieldName(dataSource, false, creditorType);
        String entityName = preInterestBill.getDataEntityType().getName();
        DynamicObject org = preInterestBill.getDynamicObject(orgFieldName);
        // A bill with no org in that field counts as auto-confirmed.
        if (EmptyUtil.isEmpty(org)) {
        	return true;
        }
        Set<String> autoOps = new HashSet<>(5);
        // The invest data source reads its auto-confirm options from parameter cfm001; every other
        // source reads them from cim001.
        if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
            autoOps.addAll(CfmSysParamHelper.getParameterComboxs(org.getLong("id"), "cfm001"));
        } else {
            autoOps.addAll(CfmSysParamHelper.getParameterComboxs(org.getLong("id"), "cim001"));
        }
        // The result is true only for the two pre-interest bill entities whose org options include
        // PREINTEREST; a bill of any other entity returns false even if the option is set.
        if (!(CfmEntityEnum.PREINTERESTBILL.getValue().equals(entityName) || CfmEntityEnum.CIM_PREINTERESTBILL.getValue().equals(entityName))
        		|| !autoOps.contains(AutoConfirmParamEnum.PREINTEREST.getValue())){
            return false;
        }
        return true;
    }
}
