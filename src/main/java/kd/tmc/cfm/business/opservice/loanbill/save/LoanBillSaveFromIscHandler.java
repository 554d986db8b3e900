/*
 * Saves loan bills that come in through integration. doFilter accepts a batch only when the save
 * parameter marks it as from integration. doBeforeProcess generates repayment plans.
 * doBeforeCommit then runs three steps in a fixed order: it writes back repayment plans by bill
 * id, refreshes contracts from the bill objects, and merges guarantee usage once for each distinct
 * linked contract.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.EasMigrateHelper;
import kd.tmc.cfm.common.helper.LoanBillRepayPlanHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 集成来源的放款单保存
 */
public class LoanBillSaveFromIscHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        //自动生成还款计划
        LoanBillRepayPlanHelper.autoGenRepayPlan(bizBills);
    }

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {

    }

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
        handleOpFromIsc(bizBills);
    }

    /**
     * The input parameter is cast to LoanBillSaveParam, so any other parameter type throws
     * ClassCastException here.
     */
    @Override
    public boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param) {
        // 仅处理集成来源的保存
        return ((LoanBillSaveParam)param.getInParam()).isFromIsc();
    }

    private void handleOpFromIsc(DynamicObject[] dataEntities) {
        // Arrays.asList gives a fixed-size list view over the same array, not a copy.
        List<DynamicObject> loanBills = Arrays.asList(dataEntities);
        List<Long> loanBillIds = BusinessHelper.getBizBillIds(loanBills);
        // Bills without a linked contract are skipped, and the set holds each contract id once, so
        // two bills on one contract trigger a single merge.
        Set<Long> contractIds = loanBills.stream().filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("loancontractbill")))
                .map(d -> d.getLong("loancontractbill.id")).collect(Collectors.toSet());
        // 1、回写还款计划
        LoanWriteBackHelper.writeBack(LoanWriteParam.build(loanBillIds, LoanWBTypeEnum.REPAYPLAN)
                .setReSaveLoan(true).setFromIsc(true));
        // 2、刷新合同
        LoanWriteBackHelper.writeBack(LoanWriteParam.buildLoanBill(loanBills, LoanWBTypeEnum.UPDATECONTRACT)
                .setReSaveLoan(true).setFromIsc(true));
        // 3、刷新担保使用额度
        for (Long contractId : contractIds) {
            // Called once per distinct contract, after the contract refresh in step 2 has already
            // run.
            EasMigrateHelper.mergeGuaranteeUseToContract(contractId);
        }
    }
}
