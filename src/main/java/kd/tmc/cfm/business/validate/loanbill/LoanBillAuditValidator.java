/*
 * Audit validation for loan bills, with bond loan bills excluded from every check here. Each
 * remaining bill is first checked against its loan contract. Bills whose contract is closed get an
 * error and are dropped, so the rate-adjust check runs only on the others. That check makes one
 * repository call for all remaining bills and gets back a map from loan id to a flag. A true flag
 * adds an error to that bill.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.RateAdjustBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 借款单审核操作校验
 * 1、对应的借款合同已关闭时不允许进行审核操作
 * 2、存在利率调整单时不允许审核
 */
public class LoanBillAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Returns only the fields listed here: the contract reference, the rate elements, the
     * repayment and date fields, and the rate history entries.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> sic = new ArrayList<>(20);
        sic.add("contractbillno");
        sic.add("ratetype");
        sic.add("ratedeadline");
        sic.add("ratesign");
        sic.add("ratefloatpoint");
        sic.add("rateadjuststyle");
        sic.add("rateadjustdate");
        sic.add("rateadjustcycle");
        sic.add("rateadjustcycletype");
        sic.add("renewalinterestrate");
        sic.add("amount");
        sic.add("drawamount");
        sic.add("interesttype");
        sic.add("referencerate");
        sic.add("clientorg");
        sic.add("repaymentway");
        sic.add("stageplan");
        sic.add("ratetype");
        sic.add("renewalinteresttype");
        sic.add("expiredate");
        sic.add("bizdate");
        sic.add("datasource");
        sic.add("loantype");
        sic.add("loaneracctbank");
        sic.add("accountbank");
        sic.add("productfactory");
        sic.add("creditortype");
        sic.add("ratehistory_entry");
        sic.add("createtime");
        sic.add("isinit");
        sic.add("loancontractbill");
        //利率要素
        sic.add("issofrrate");
        sic.add("iscallcompint");
        sic.add("intcalmethod");
        sic.add("workcalendar");
        sic.add("rateresetadjustrule");

        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Bond loan bills are filtered out before any check, so they pass this validator with no
        // messages.
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(dataEntitys).filter(d -> !LoanBillHelper.isBond(d.getDataEntity())).collect(Collectors.toList());
        // 对应合同已关闭的借款单不允许审核，且不再参与后续校验
        for (int i = dataEntityList.size() - 1; i >= 0; i--) {
            // The loop walks from the end so that removing index i does not shift entries not yet
            // visited. With three bills, removing index 2 and then index 1 leaves index 0 in
            // place.
            ExtendedDataEntity dataEntity = dataEntityList.get(i);
            if (!this.contractBillClosedValidator(dataEntity)){
                dataEntityList.remove(i);
            }
        }

        // Only bills whose contract is not closed reach the rate-adjust check.
        rateAdjustBillDateValidate(dataEntityList);
    }

    private void rateAdjustBillDateValidate(List<ExtendedDataEntity> dataEntityList) {
        if (!dataEntityList.isEmpty()) {
            List<DynamicObject> loanBills = dataEntityList.stream()
                    .map(ExtendedDataEntity::getDataEntity)
                    .collect(Collectors.toList());
            // One call covers all remaining loans, and the result is keyed by loan id.
            Map<Long, Boolean> hasRateAdjustBillMap = RateAdjustBillRepository.getAuditDateLargeCreateTime(loanBills);
            for (ExtendedDataEntity dataEntity : dataEntityList) {
                DynamicObject loanBill = dataEntity.getDataEntity();
                // A true flag for this loan adds the rate-adjust message from the bill's
                // data-source resource.
                if (hasRateAdjustBillMap.get(loanBill.getLong("id"))){
                    AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBill.getString("datasource"));
                    this.addErrorMessage(dataEntity, bizResource.getLbSubmitHaveRateAdjustBill());
                }
            }
        }
    }

    /**
     * Adds the closed-contract message and returns false when the contract status is closed.
     * Otherwise it returns true so the bill stays in the list.
     */
    private boolean contractBillClosedValidator(ExtendedDataEntity dataEntity) {
        DynamicObject loanBillDO = dataEntity.getDataEntity();
        DynamicObject contractF7 = loanBillDO.getDynamicObject("loancontractbill");

        if (LoanContractStatusEnum.CLOSED.getValue().equals(contractF7.getString("contractstatus"))) {
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBillDO.getString("datasource"));
            this.addErrorMessage(dataEntity, bizResource.getLoanStatusNotClose());
            return false;
        }
        return true;
    }
}
