/*
 * Submit-time checks for pre-accrual bills, extending the save validator's field selection. It
 * returns at once for red write-off operations. Otherwise it first finds loan bills that appear
 * more than once in the batch, then checks each entity. The per-entity checks cover the actual
 * amount, the duplicate loan, the date range against the source loan through
 * InterestValidateHelper, and an optional deviation limit between actual and estimated amounts.
 * Messages come from a resource object chosen by each bill's data source, so the wording differs
 * by business line.
 */
package kd.tmc.cfm.business.validate.preinterestbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.CfmSysParamHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 功能描述:预提单提交校验器
 * 
 */
public class PreInstBillSubmitValidator extends PreInstBillSaveValidator{

    @Override
    public List<String> getSelector() {
        // Extends the parent selection with the dates, amounts, source bill and organizations read
        // in validate.
        List<String> sic = super.getSelector();
        sic.add("loanbillno");
        sic.add("prestartdate");
        sic.add("prestenddate");
        sic.add("billstatus");
        sic.add("sourcebillid");
        sic.add("id");
        sic.add("bizdate");
        sic.add("org");
        sic.add("creditorg");
        sic.add("predictpreinstamt");
        sic.add("actpreinstamt");

        return sic;
    }
    
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        Map<String, String> opMap = getOption().getVariables();
        // The mere presence of the key, whatever its value, skips every submit check for this
        // batch.
        if (opMap.containsKey("redwriteoffop")) {
            return;
        }
        String currBillAppId = Optional.ofNullable(opMap.get("appid")).orElse("");
        // The map is keyed by source loan bill id. Any loan listed there makes every batch entity
        // pointing to it fail.
        Map<Long, List<ExtendedDataEntity>> repeatLoanMap = InterestValidateHelper.valiRepeatSubmit(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject preInterestEntity = dataEntity.getDataEntity();
            AbstractBizResource cfmBizResource = new BizResourceFactory().getBizResource(preInterestEntity.getString("datasource"));
            Date startinstdate = preInterestEntity.getDate("prestartdate");
            Date endinstdate = preInterestEntity.getDate("bizdate");
            BigDecimal actualInstAmt = preInterestEntity.getBigDecimal("actpreinstamt");
            // An empty actual amount is reported but does not stop the later checks.
            if (EmptyUtil.isEmpty(actualInstAmt)) {
                super.addErrorMessage(dataEntity, cfmBizResource.getPbActpreinstamtMustmorezore());
            }
            long loanBillId = preInterestEntity.getLong("sourcebillid");
            //同一批提交时，同单据多条预提报错
            if (repeatLoanMap.containsKey(loanBillId)) {
                super.addErrorMessage(dataEntity, cfmBizResource.getPbRepeatloanbillSumbit());
            }
            validateActPreInstAmt(dataEntity);
            String loanBillno = preInterestEntity.getString("loanbillno");
            long preintpk = preInterestEntity.getLong("id");
            boolean autoRedWriteOff = LoanBillHelper.isNeedAutoRedWriteOff(preInterestEntity);
            // For the CIM app, or the ifm deposit entity, the auto red write-off flag comes from
            // the CIM parameter of the bill's org. Only the exact text "true" enables it.
            if (TmcAppEnum.CIM.getValue().equals(currBillAppId) || "ifm_depositpreint".equals(preInterestEntity.getDynamicObjectType().getName())) {
                String param =
                    TmcParameterHelper.getAppStringParameter(TmcAppEnum.CIM.getId(), preInterestEntity.getLong("org_id"), "autoredwriteoff");
                autoRedWriteOff = EmptyUtil.isNoEmpty(param) && StringUtils.equals(param, "true");
            }
            List<ValidateBean> result =
                InterestValidateHelper.preIntValidate(startinstdate, endinstdate, loanBillId, autoRedWriteOff, preintpk, loanBillno, cfmBizResource);
            for (ValidateBean p : result) {
                // The helper decides severity. Warnings let the bill proceed, and errors block it.
                addMessage(dataEntity, p.getErrorInfo(), p.isError()?ErrorLevel.Error:ErrorLevel.Warning);
            }
            DynamicObject org = preInterestEntity.getDynamicObject("org");
            // Investment data sources are controlled by the creditor organization instead of org.
            // Without an organization, the deviation check is skipped.
            if (DataSourceEnum.isInvest(preInterestEntity.getString("datasource"))) {
                org = preInterestEntity.getDynamicObject("creditorg");
            }
            if (EmptyUtil.isEmpty(org)) {
                continue;
            }
            long orgId = org.getLong("id");
            boolean isPayIntControl = CfmSysParamHelper.getAppBoolParameter(orgId, "cfm007");
            // Parameter cfm007 switches the deviation control on, and cfm008 holds the allowed
            // deviation.
            if (isPayIntControl) {
                BigDecimal controlAmt = CfmSysParamHelper.getAppBigDecimalParameter(orgId, "cfm008");
                BigDecimal predictInstAmt = preInterestEntity.getBigDecimal("predictpreinstamt");
                BigDecimal convertIntAmt = preInterestEntity.getBigDecimal("actpreinstamt");
                // The difference is rounded to two decimals, half-up. Example: actual 1000.005 and
                // estimate 990 give 10.005, which becomes 10.01. Against an allowed 10.00 this
                // fails, and the message shows both values.
                BigDecimal abs = convertIntAmt.subtract(predictInstAmt).abs().setScale(2, RoundingMode.HALF_UP);
                if (abs.compareTo(controlAmt) > 0) {
                    super.addErrorMessage(dataEntity,
                        String.format(
                            ResManager.loadKDString(
                                "实际预提利息与测算预提利息之差绝对值%1$s不能大于参数设置的允许偏差金额%2$s，请修改实际预提利息。",
                                "PreInstBillSubmitValidator_1", "tmc-cfm-business", new Object[] {}),
                            abs, controlAmt));
                    continue;
                }
            }
        }
    }

}
