/*
 * Filters loan bill entities before an operation, attaching an error message to each rejected bill
 * and returning only those that pass. validateBillHead rejects opening bills and bills whose
 * contract is both closed and hand-ended. The two other checks reject bills that already have a
 * repay application or a change application. Each check takes a list and returns the survivors, so
 * the output of one can be passed to the next.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.repository.LoanBillApplyRepository;
import kd.tmc.cfm.common.repository.RepayApplyRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class LoanBillUnAuditOrComfirmValidator extends AbstractTmcBizOppValidator {
    /**
     * 期初单据，或借款合同为已经终止、完结，且手工结束的单据，不允许操作
     */
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        // Sized to the input, so rejected bills simply leave unused capacity.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // 期初单据不允许操作（反审核、确认）
            if (loanBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, getBizResource(loanBill).getLbSunauditContractInit());
                // An opening bill gets one message only, and its contract check is skipped.
                continue;
            }
            // 借款合同为已经终止、完结，且手工结束。不允许操作
            DynamicObject contractBillF7 = loanBill.getDynamicObject("loancontractbill");
            // A bill with no linked contract passes. All three conditions must hold, so a closed
            // contract that was not hand-ended also passes.
            if (EmptyUtil.isNoEmpty(contractBillF7)
                    && LoanContractStatusEnum.isClosed(contractBillF7.getString("contractstatus"))
                    && contractBillF7.getBoolean("ishandend")) {
                // The resource text has a placeholder that is filled with the contract number.
                addErrorMessage(dataEntity, String.format(getBizResource(loanBill).getIbUnOpContractByHandEnd(), contractBillF7.getString("number")));
                continue;
            }
            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }

    /**
     * 存在还款申请单
     */
    protected List<ExtendedDataEntity> validateHasRepayApplyBill(List<ExtendedDataEntity> dataEntities) {
        // A null or empty input is returned as is, so null comes back as null.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 存在还款申请单
        Map<Long, DynamicObject> repayApplyBillMap = RepayApplyRepository.getRepayApplyBillByLoanBillIds(BusinessHelper.getBillIds(dataEntities));
        if (repayApplyBillMap.isEmpty()) {
            // When nothing matches, the caller gets back the same list instance, not a copy.
            return dataEntities;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // A bill with no entry in the map has no repay application and passes.
            DynamicObject repayApplyBill = repayApplyBillMap.get(loanBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(repayApplyBill)) {
                // The message names both the loan bill number and the blocking application number.
                addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，单据%1$s已存在还款申请单%2$s，请先处理。", "loanBillUnConfirmValidator_2", "tmc-cfm-business",
                        new Object[] {loanBill.getString("billno"), repayApplyBill.getString("billno")}));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 存在变更申请单
     */
    protected List<ExtendedDataEntity> validateHasApplyLoanBill(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 存在变更申请单
        Map<Long, DynamicObject> applyLoanBillMap = LoanBillApplyRepository.getApplyLoanBillByLoanBillIds(BusinessHelper.getBillIds(dataEntities));
        if (applyLoanBillMap.isEmpty()) {
            // As in the repay check, having no change applications returns the input list
            // unchanged.
            return dataEntities;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            DynamicObject loanApply = applyLoanBillMap.get(loanBill.getLong("id"));
            if (loanApply != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，单据%1$s已存在变更申请单%2$s，请先处理。", "loanBillUnConfirmValidator_1", "tmc-cfm-business",
                        new Object[] {loanBill.getString("billno"), loanApply.getString("billno")}));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * Subclasses may override this to change the resource used for the opening-bill and contract
     * messages.
     */
    protected AbstractBizResource getBizResource(DynamicObject bill) {
        return BusinessHelper.getBizResource(bill);
    }
}
