/*
 * Saves loan bills that were not created by initialization, do not come from integration and are
 * not finance-lease bills. doBeforeProcess generates repayment plans. doProcess works bill by
 * bill: it defaults the unpaid amount, sets save messages, checks the repayment plan, pre-occupies
 * credit for bills still in saved status and recomputes the term. doBeforeCommit writes back the
 * repayment plans of all bills, with a bond flag read from the first bill.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanBillRepayPlanHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 放款单通用保存
 */
public class LoanBillSaveHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        //自动生成还款计划
        LoanBillRepayPlanHelper.autoGenRepayPlan(bizBills);
    }

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        doOnProcess(bizBills, (LoanBillSaveParam)param.getInParam());
    }

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
        doOnBeforeCommit(bizBills, param);
    }

    @Override
    public boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param) {
        // 初始化、集成来源及融资租赁的放款单不走通用保存
        LoanBillSaveParam saveParam = (LoanBillSaveParam)param.getInParam();
        // The lease check reads only bizBills[0], so the whole batch is treated by the first
        // bill's type, and an empty array throws ArrayIndexOutOfBoundsException.
        return !saveParam.isByInit() && !saveParam.isFromIsc() && !isLeaseLoanBill(bizBills[0]);
    }

    private void doOnBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
        // 回写还款计划
        List<Long> loanBillIds = Arrays.stream(bizBills).map(d -> d.getLong("id")).collect(Collectors.toList());
        // The bond flag for the whole batch comes from the first bill only.
        LoanWriteBackHelper.writeBack(LoanWriteParam.build(loanBillIds, LoanWBTypeEnum.REPAYPLAN)
                .setBond(LoanBillHelper.isBond(bizBills[0])));
    }

    private void doOnProcess(DynamicObject[] dataEntities, LoanBillSaveParam saveParam) {
        Map<String,String> operationVariable = saveParam.getOperationVariable();
        // One OperationResult is shared by every bill in the loop, so each bill's message calls go
        // to the same result.
        OperationResult operationResult = saveParam.getOperationResult();
        for(DynamicObject data : dataEntities){
        	// The resource is picked by each bill's datasource value and supplies the message
        	// texts used below.
        	AbstractBizResource bizResource = new BizResourceFactory().getBizResource(data.getString("datasource"));
            //还款金额和未还金额均为0时，默认未还金额为发放金额
            if((data.getBigDecimal("repayamount").compareTo(BigDecimal.ZERO) == 0) && (data.getBigDecimal("notrepayamount").compareTo(BigDecimal.ZERO) == 0)){
                // For example, repayamount 0 and notrepayamount 0.00 with drawamount 1000 gives
                // notrepayamount 1000; compareTo treats 0 and 0.00 as equal where equals would
                // not.
                data.set("notrepayamount", data.getBigDecimal("drawamount"));
            }
            // The message is set only when showmessagetype is "1" or "2"; a missing key yields
            // null and fails both checks.
            if (operationResult.isSuccess() && ("1".equals(operationVariable.get("showmessagetype")) || "2".equals(operationVariable.get("showmessagetype")))) {
                operationResult.setMessage(bizResource.getLbSaveSucc());// 放款单保存成功
            }
            if(!checkRepayPlan(data)){
                // Runs after the success message for the same bill, so a failed plan check also
                // sends the tips text to the shared result.
                operationResult.setMessage(bizResource.getLbSaveTips());// 还款计划校验不通过时提示
            }
            // Credit is pre-occupied only for bills in SAVE status whose loan type and creditor
            // type the helper accepts.
            if (BillStatusEnum.SAVE.getValue().equals(data.getString("billstatus"))
                    && CfmContractBillHelper.creditPreUse(data.getString("loantype"), data.getString("creditortype"))) {
                // 暂存状态预占用
                DynamicObject applybill = BusinessHelper.getLoanApplyBill(data.getDynamicObject("loancontractbill"));
                String loanType = data.getString("loantype");
                // Bank syndicate loans pass the syndicate entry and its bank credit limit field;
                // other loans pass null for both.
                if (LoanTypeEnum.isBanksLoan(loanType)) {
                    CreditLimitHelper.creditBizSave(data, applybill, "banksyndicate_entry", "e_bankcreditlimit");
                } else {
                    CreditLimitHelper.creditBizSave(data, applybill, null, null);
                }
            }
            // Every entity type except the bond bill gets its term recomputed from the interest
            // start date to the expiry date.
            if (!StringUtils.equals(data.getDynamicObjectType().getName(), "cfm_loanbill_bond")) {
                String term = DateUtils.getDiff_ymd(data.getDate("startintdate"),
                    data.getDate("expiredate"));
                data.set("term", term);
            }
        }
    }


    // 校验还款计划日期范围及计划金额合计
    private Boolean checkRepayPlan(DynamicObject loanBillDO){
        DynamicObjectCollection loanBillScheduleDC = loanBillDO.getDynamicObjectCollection("repayplan_entry");
        // An empty plan passes the check.
        if(loanBillScheduleDC.size() > 0){
            Date loanDate = loanBillDO.getDate("bizdate");
            Date expireDate = loanBillDO.getDate("expiredate");
            // The first and last rows are taken in collection order; the rows are not sorted here.
            Date startDate = loanBillScheduleDC.get(0).getDate("exrepaymentdate");
            Date endDate = loanBillScheduleDC.get(loanBillScheduleDC.size()-1).getDate("exrepaymentdate");
            // The first repayment must fall strictly after bizdate: with bizdate 1 March, a first
            // row dated 1 March fails. A last row equal to expiredate passes.
            if(startDate.compareTo(loanDate) <= 0 || endDate.after(expireDate)){
                return false;
            }
            BigDecimal exdrawamount = new BigDecimal(0);
            for(int i = 0; i < loanBillScheduleDC.size(); i++){
                exdrawamount = exdrawamount.add(loanBillScheduleDC.get(i).getBigDecimal("exdrawamount"));
            }
            BigDecimal drawamount = loanBillDO.getBigDecimal("drawamount");
            // compareTo ignores scale, so rows of 500.00 and 500 match a drawamount of 1000.
            if(exdrawamount.compareTo(drawamount) != 0){
                return false;
            }
        }
        return true;
    }

    /**
     * 是否为融资租赁类型
     * */
    protected boolean isLeaseLoanBill(DynamicObject data) {
        // A lease bill is recognized only by the entity name fl_receiptbill; the method is
        // protected, so subclasses may override it.
        return data.getDynamicObjectType().getName().equals("fl_receiptbill");
    }
}
