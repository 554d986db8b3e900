/*
 * Validates bond loan contracts on save and collects any number of messages per bill rather than
 * stopping at the first. For each bill, validate runs the amount-cap check, the date and term
 * checks, a check that the issue amount is not negative, and the underwriter entry checks, in that
 * order, and none of them prevents the others from running. validateDate checks dates and term
 * only when getOpVatidateName returns something other than "save" and the financing product is not
 * a perpetual bond. This class returns "save", so validateDate makes no checks here.
 */
package kd.tmc.cfm.business.validate.contractbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 债券贷款合同-暂存验证器
 *
 */
public class ContractBondSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("lendernature");
        sic.add("creditorg");
        sic.add("textcreditor");

        sic.add("interesttype");//利率类型
        sic.add("interestrate");//固定利率
        sic.add("isclientloan");
        sic.add("clientorg");
        sic.add("repaymentway");
        sic.add("stageplan");
        sic.add("bizdate");
        sic.add("startdate");//合同起息日
        sic.add("enddate");//合同到期日
        sic.add("islimitclause");//限制条款
        sic.add("limitclauseexplain");//限制条款说明
        sic.add("rateadjuststyle");//调整方式
        sic.add("interesttype");
        sic.add("ratetype");
        sic.add("ratedeadline");
        sic.add("ratesign");
        sic.add("ratefloatpoint");
        sic.add("rateadjuststyle");//调整方式
        sic.add("rateadjustdate");//利率锁定日
        sic.add("rateadjustcycle");//调整周期
        sic.add("textdebtor");
        sic.add("datasource");
        sic.add("loantype");
        sic.add("loaneracctbank");
        sic.add("accountbank");
        sic.add("productfactory");
        sic.add("iscallint");
        sic.add("banksyndicate_entry");
        sic.add("supplychainfin_entry");
        sic.add("tradefin_entry");
        sic.add("e_tf_relatebillno");
        sic.add("e_sc_coreenterprise");
        sic.add("e_bankrole");
        sic.add("e_bank");
        sic.add("e_shareamount");
        sic.add("finproduct");
        sic.add("term");
        sic.add("billstatus");
        return sic;
    }

    /**
     * Hook that validateDate tests; being protected, it can be overridden to turn the date and
     * term checks on.
     */
    protected String getOpVatidateName() {
        return "save";
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Each check adds its own messages independently, so a bill can fail several of them
            // at once.
            checkAmountMaxValue(dataEntity);
            validateDate(dataEntity);
            DynamicObject contractBill = dataEntity.getDataEntity();
            // 合同金额
            BigDecimal contractAmt = contractBill.getBigDecimal("amount");
            // A null amount skips this check, and zero is accepted; only a value below zero is
            // reported.
            if (contractAmt != null && contractAmt.compareTo(BigDecimal.ZERO) < 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("发行总额不能小于0。", "ContractBondSaveValidator_01", "tmc-cfm-business", new Object[0]));
            }
            validateUnderwriter(dataEntity, contractBill);
        }
    }

    private void validateDate(ExtendedDataEntity dataEntity) {
        DynamicObject contractBill = dataEntity.getDataEntity();
        // The resource is chosen by the bill's datasource and supplies the text for the
        // minimum-term message below.
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(contractBill.getString("datasource"));
        DynamicObject finProduct = contractBill.getDynamicObject("finproduct");
        boolean isPerpetual = LoanBillHelper.isLoanBillBondAndPerpetual(finProduct);
        // Perpetual bonds have no date rule applied. With this class returning "save", this return
        // is taken for every bill.
        if (isPerpetual || "save".equals(getOpVatidateName())) {
            return;
        }
        Date startDate = contractBill.getDate("startdate");
        Date endDate = contractBill.getDate("enddate");
        // 合同起息日等于合同到期日不允许；
        if (startDate != null && endDate != null) {
            // A result of 0 or 1 from getDiffDays is rejected, so only a difference of 2 or more
            // passes. The check is skipped when either date is missing.
            int diffDays = DateUtils.getDiffDays(startDate, endDate);
            // 到期日与起息日相差须大于1天
            if (diffDays <= 1) {
                addErrorMessage(dataEntity, bizResource.getCbEnddateMin());
            }
        }
        String term = contractBill.getString("term");
        if (EmptyUtil.isEmpty(term)) {
            // 期限不能为空。
            addErrorMessage(dataEntity, ResManager.loadKDString("期限不能为空。", "ContractBondSaveValidator_08", "tmc-cfm-business", new Object[0]));
        }
        // A missing end date is reported here even though the range check above was skipped for
        // it.
        if (EmptyUtil.isEmpty(endDate)) {
            // 结束日期不能为空。
            addErrorMessage(dataEntity, ResManager.loadKDString("结束日期不能为空。", "ContractBondSaveValidator_09", "tmc-cfm-business", new Object[0]));
        }
    }

    private void validateUnderwriter(ExtendedDataEntity dataEntity, DynamicObject contractBill) {
        DynamicObjectCollection underwriterEntrys = contractBill.getDynamicObjectCollection("underwriter_entry");
        // Bills with no underwriter rows skip every underwriter rule, including both total limits.
        if (underwriterEntrys.size() > 0) {
            // 簿记管理人只能有一个。
            long isbookrunnerCount = underwriterEntrys.stream().filter(v -> v.getBoolean("e_isbookrunner")).count();
            if (isbookrunnerCount > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("簿记管理人只能有一个。", "ContractBondSaveValidator_02", "tmc-cfm-business", new Object[0]));
            }
            // 承销总金额<=合同金额
            BigDecimal contractAmount = contractBill.getBigDecimal("amount");
            BigDecimal uwAmtSum = BigDecimal.ZERO;
            BigDecimal uwRatioSum = BigDecimal.ZERO;
            for(DynamicObject underwriterEntry : underwriterEntrys) {
                DynamicObject underwriter = underwriterEntry.getDynamicObject("e_underwriter");
                // An empty underwriter adds one message per such row, and the loop continues, so
                // that row's amount and ratio still go into the totals.
                if (EmptyUtil.isEmpty(underwriter)) {
                    // 承销商不能为空。
                    addErrorMessage(dataEntity, ResManager.loadKDString("承销商不能为空。", "ContractBondSaveValidator_03", "tmc-cfm-business", new Object[0]));
                }
                BigDecimal uwRatio = underwriterEntry.getBigDecimal("e_underwriteratio");
                BigDecimal uwAmount = underwriterEntry.getBigDecimal("e_underwriteamount");
                if (BigDecimal.ZERO.compareTo(uwAmount) > 0) {
                    // 承销金额不能小于0。
                    addErrorMessage(dataEntity, ResManager.loadKDString("承销金额不能小于0。", "ContractBondSaveValidator_04", "tmc-cfm-business", new Object[0]));
                }
                if (BigDecimal.ZERO.compareTo(uwRatio) > 0) {
                    // 承销比例不能小于0。
                    addErrorMessage(dataEntity, ResManager.loadKDString("承销比例不能小于0。", "ContractBondSaveValidator_05", "tmc-cfm-business", new Object[0]));
                }

                // Running totals for the checks after the loop. For example, ratios 60 and 50 sum
                // to 110 and fail the 100 limit, and amounts 300 and 800 against a contract amount
                // of 1000 sum to 1100 and fail the amount limit.
                uwAmtSum = uwAmtSum.add(uwAmount);
                uwRatioSum = uwRatioSum.add(uwRatio);
            }
            // Ratios are compared with ONE_HUNDRED, so they are percentages; a total of exactly
            // 100 passes.
            if (Constants.ONE_HUNDRED.compareTo(uwRatioSum) < 0) {
                // 承销总比例不能大于100%。
                addErrorMessage(dataEntity, ResManager.loadKDString("承销总比例不能大于100%。", "ContractBondSaveValidator_06", "tmc-cfm-business", new Object[0]));
            }
            // An underwriting total equal to the contract amount passes; only a larger total is
            // reported.
            if (contractAmount.compareTo(uwAmtSum) < 0) {
                // 承销总金额不能大于合同金额。
                addErrorMessage(dataEntity, ResManager.loadKDString("承销总金额不能大于合同金额。", "ContractBondSaveValidator_07", "tmc-cfm-business", new Object[0]));
            }
        }
    }

    /**
     * Walks the properties of the bill's own entity type and tests those that are AmountProp
     * against Constants.MAX_AMOUNT. Each property over the limit adds a message naming its
     * localized display name.
     */
    private void checkAmountMaxValue(ExtendedDataEntity data) {
        DynamicObject bill = data.getDataEntity();
        for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
            if ((prop instanceof AmountProp) && bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0) {
                addErrorMessage(data, new TmcBizResource().checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
            }
        }
    }
}
