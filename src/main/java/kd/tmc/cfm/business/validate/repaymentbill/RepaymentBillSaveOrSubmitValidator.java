/*
 * Provides base checks for saving or submitting repayment bills, built as stages that subclasses
 * can chain. Each stage receives bill entities, reports errors on failing bills, and returns only
 * the bills that passed, so later stages never re-check a bill that already failed. The head stage
 * checks the repayment date against the last repayment date and that at least one loan entry
 * exists. The contract stage requires all loans on a bill to belong to one contract, and the entry
 * stage checks each loan row in order and stops at its first failure. Message texts come from a
 * per-bill resource chosen by getBizResource.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class RepaymentBillSaveOrSubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * 获取还款单DynamicObject
     */
    protected List<DynamicObject> getRepayBills(List<ExtendedDataEntity> dataEntityList)
    {
        // The result keeps the order of the input entities.
        return dataEntityList.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
    }

    /**
     * 校验还款日期与最后还款日期，以及放款分录不能为空
     */
    protected List<ExtendedDataEntity> validateRepaymentHead(ExtendedDataEntity[] dataEntities)
    {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            AbstractBizResource bizResource = getBizResource(repayBill);

            // 获取bizdate和lastrepaydate
            Date repayDate = repayBill.getDate("bizdate");
            // A non-empty return means the date check failed; the returned text is formatted into
            // the message, and the empty-loans check is then not reached for that bill.
            String checkLastRepayDate = RepaymentbillHelper.checkRepayDate(repayBill, repayDate, "lastrepaydate");

            if(EmptyUtil.isNoEmpty(checkLastRepayDate)) {
                // 还款日期最晚于最后还款日期
                addErrorMessage(dataEntity, String.format(bizResource.getRepaydateCompare(), checkLastRepayDate));
            }

            else if(repayBill.getDynamicObjectCollection("loans").size() == 0) {
                // 至少要选择一行
                addErrorMessage(dataEntity, bizResource.getLoansEntrysNotNull());
            }

            else {
                // 校验通过，加入entityList中
                dataEntityList.add(dataEntity);
            }
        }

        return dataEntityList;
    }

    /**
     * 校验当前的所有放款单是否在同一个合同单下
     */
    protected List<ExtendedDataEntity> validateIsOnSameContractBill(List<ExtendedDataEntity> dataEntities)
    {
        // Empty input is returned unchanged, so an earlier stage that rejected every bill ends the
        // chain without running a query.
        if(EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 键为还款单ID，值为其分录行中放款单的ID
        Map<Long, Set<Long>> loanBillIdMap = RepaymentBillValidatorHelper.getLoanBillIdMap(getRepayBills(dataEntities));
        // 汇总所有放款单ID
        Set<Long> loanBillIds = new HashSet<>(10);
        // All loan ids are merged so a single query loads the contracts for every bill.
        loanBillIdMap.values().forEach(loanBillIds::addAll);

        DynamicObjectCollection loanBills = LoanBillRepository.queryLoanBillByIds(loanBillIds, "id, loancontractbill");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            Set<Long> loanBillIdSet = loanBillIdMap.get(repayBill.getLong("id"));
            // 获取该还款单内放款单的关联合同单ID且去重
            long contractCount = loanBills.stream().filter(d -> loanBillIdSet.contains(d.getLong("id")))
                    .map(d -> d.getLong("loancontractbill")).distinct().count();
            if(contractCount > 1) {
                // 放款单非同一合同
                addErrorMessage(dataEntity, ResManager.loadKDString("只能选择同一个合同下的单据进行还款，请重新选单。", "RepaymentBillSubmitValidator_2", "tmc-cfm-business"));
            }
            else {
                dataEntityList.add(dataEntity);
            }
        }

        return dataEntityList;
    }

    /**
     * 校验表体数据
     */
    protected List<ExtendedDataEntity> validateLoanEntrys(List<ExtendedDataEntity> dataEntities)
    {
        if(EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            // isBreak records that some entry failed; the loop stops there, so at most one error
            // per bill comes from this stage.
            boolean isBreak = false;
            Date repayDate = repayBill.getDate("bizdate");

            for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBillF7 = entry.getDynamicObject("e_loanbill");
                if (EmptyUtil.isEmpty(loanBillF7)) {
                    // 放款单必填
                    addErrorMessage(dataEntity, getBizResource(repayBill).checkEntryNoData());
                    isBreak = true;
                    break;
                }
                // 还款日要大于放款日期
                else if(repayDate.compareTo(loanBillF7.getDate("bizdate")) <= 0) {
                    addErrorMessage(dataEntity, getBizResource(repayBill).getRbRepaydateMin());
                    isBreak = true;
                    break;
                }
                // 选择了付息，但实付利息金额不大于0时，不允许保存提交
                else if(entry.getBoolean("e_ispayinst") && (entry.getBigDecimal("e_actintamt").compareTo(BigDecimal.ZERO) <= 0) &&
                        !getOption().containsVariable("RepayApplyBillPush2Repay") ) {
                    if("fl_rentpaybill".equals(repayBill.getDataEntityType().getName())){
                        addWarningMessage(dataEntity,ResManager.loadKDString("实付利息金额为0","RepaymentBillSaveOrSubmitValidator_0","tmc-cfm-business"));
                    }else {
                        addErrorMessage(dataEntity, getBizResource(repayBill).getRbActinterestError());
                        isBreak = true;
                        break;
                    }
                }
                // 校验放款单结息日期与还款日期
                String error = LoanBillHelper.verifyLastEntIntDate(loanBillF7, repayDate);
                if(EmptyUtil.isNoEmpty(error)) {
                    addErrorMessage(dataEntity, error);
                    isBreak = true;
                    break;
                }
                // 还款日不能早于最后付息日
                Date lastPayInstDate = loanBillF7.getDate("lastpayinstdate");
                if (lastPayInstDate!=null){
                    // A repayment on the last pay-interest date itself is allowed; only an earlier
                    // date fails, and a missing last pay-interest date skips the check.
                    if (repayDate.compareTo(lastPayInstDate) < 0) {
                        addErrorMessage(dataEntity, String.format(getBizResource(repayBill).getRbPayinterestDateMin(), DateUtils.formatString(lastPayInstDate, "yyyy-MM-dd")));
                        isBreak = true;
                        break;
                    }
                }
            }

            // Only bills whose entries all passed go on to the next stage.
            if(!isBreak) {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    protected AbstractBizResource getBizResource(DynamicObject repayBill)
    {
        return RepaymentBillValidatorHelper.getBizResource(repayBill);
    }
}
