/*
 * Checks contract bills on save. Every bill is first checked for a non-negative amount and an end
 * date after its start date. Then, when the bill is float-rate and its product allows interest,
 * its float-rate fields are checked. Each failure adds a message to the bill instead of throwing.
 * The float-rate checks stop at the first failure, while the basic checks can both report.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款合同（cfm_loancontractbill、cim_invest_contract、ifm_loancontractbill、fl_leasecontractbill）保存校验：
 * 金额、起止日期及浮动利率信息
 */
public class LoanContractBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds every field the checks below read, including issofrrate, which this class does not
        // read directly. bizdate is loaded but not read here.
        List<String> selector = super.getSelector();
        selector.add("datasource");
        selector.add("amount");
        selector.add("bizdate");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("productfactory");
        selector.add("iscallint");
        selector.add("interesttype");
        selector.add("referencerate");
        selector.add("rateadjuststyle");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("rateadjustdate");
        selector.add("rateadjustcycle");
        selector.add("rateadjustcycletype");
        selector.add("issofrrate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Both checks run for every bill, and a failure in the first does not stop the second.
            // One bill can therefore collect up to three messages.
            validate(dataEntity);
            validateFloatRate(dataEntity);
        }
    }

    /**
     * 单张合同的保存校验：合同金额不能小于 0，到期日须晚于起始日
     */
    protected void validate(ExtendedDataEntity dataEntity) {
        DynamicObject contractBill = dataEntity.getDataEntity();
        BigDecimal amount = contractBill.getBigDecimal("amount");
        // Zero passes; only an amount below zero is rejected.
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("合同金额不能小于0。",
                    "LoanContractBillSaveValidator_0", "tmc-cfm-business"));
        }
        Date startDate = contractBill.getDate("startdate");
        Date endDate = contractBill.getDate("enddate");
        // A start and an end on the same day fail, as do reversed dates. If either date is
        // missing, the check is skipped.
        if (startDate != null && endDate != null && endDate.compareTo(startDate) <= 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("合同到期日须晚于合同起始日。",
                    "LoanContractBillSaveValidator_1", "tmc-cfm-business"));
        }
    }

    /**
     * 浮动利率相关字段校验（同放款单）：基准利率、调整方式、浮动方向，按周期调整时的调息日与调整周期
     */
    protected void validateFloatRate(ExtendedDataEntity dataEntity) {
        DynamicObject contractBill = dataEntity.getDataEntity();
        DynamicObject productFactory = contractBill.getDynamicObject("productfactory");
        // A product factory that is present with iscallint false means the float-rate fields are
        // not checked. A missing product factory does not cause a skip.
        if (EmptyUtil.isNoEmpty(productFactory) && !productFactory.getBoolean("iscallint")) {
            return;
        }
        if (!InterestTypeEnum.isFloat(contractBill.getString("interesttype"))) {
            return;
        }
        // The message texts come from a resource chosen by the bill's datasource, so the same rule
        // can read differently per source.
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(contractBill.getString("datasource"));
        if (EmptyUtil.isEmpty(contractBill.getDynamicObject("referencerate"))) {
            addErrorMessage(dataEntity, bizResource.getReferenceRateNotNull());
            return;
        }
        if (EmptyUtil.isEmpty(contractBill.getString("rateadjuststyle"))) {
            addErrorMessage(dataEntity, bizResource.getRateAdjustStyleNotNull());
            return;
        }
        // A float point that is entered needs a direction; a sign without a point is accepted.
        if (EmptyUtil.isNoEmpty(contractBill.getBigDecimal("ratefloatpoint")) && EmptyUtil.isEmpty(contractBill.getString("ratesign"))) {
            addErrorMessage(dataEntity, bizResource.getRatesignNotNull());
            return;
        }
        // Only the cycle adjustment style needs an adjust date and a cycle. Bills with any other
        // style pass once the checks above are done.
        if (RateAdjustStyleEnum.isCycle(contractBill.getString("rateadjuststyle"))) {
            Date rateAdjustDate = contractBill.getDate("rateadjustdate");
            if (EmptyUtil.isEmpty(rateAdjustDate)) {
                addErrorMessage(dataEntity, bizResource.getRateadjustDateNotNull());
                return;
            }
            Date endDate = contractBill.getDate("enddate");
            // The adjust date must come before the end date; landing on the end date itself fails.
            // With no end date, this check is skipped.
            if (endDate != null && rateAdjustDate.compareTo(endDate) >= 0) {
                addErrorMessage(dataEntity, bizResource.getLoanRateadjustDateRange());
                return;
            }
            // SOFR利率时，调息日不能晚于起始日
            Date startDate = contractBill.getDate("startdate");
            // For SOFR bills, an adjust date equal to the start date passes. A missing start date
            // skips this check.
            if (LoanBillHelper.isSofr(contractBill) && startDate != null && rateAdjustDate.compareTo(startDate) > 0) {
                addErrorMessage(dataEntity, bizResource.getSofrLoanRateadjustDateRange());
                return;
            }
            // The cycle length and its unit must both be filled. Either one missing gives the same
            // single message.
            if (EmptyUtil.isEmpty(contractBill.getBigDecimal("rateadjustcycle")) || EmptyUtil.isEmpty(contractBill.getString("rateadjustcycletype"))) {
                addErrorMessage(dataEntity, bizResource.getRateAdjustCycleNotNull());
                return;
            }
        }
    }

    protected String getOpVatidateName() {
        return "save";
    }
}
