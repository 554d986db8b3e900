/*
 * Runs the save-time checks for pre-interest (interest accrual) bills and reports problems as
 * error or warning messages on each bill. getSelector names the fields that validate and its
 * helpers read. For every bill, validate checks the accrual period dates, the actual accrued
 * amount and the source of the accrual. It then passes the period, the source loan bill and an
 * auto red write-off flag to InterestValidateHelper, which returns more findings.
 */
package kd.tmc.cfm.business.validate.preinterestbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.helper.CfmSysParamHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PreInstBillSaveValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        // Fields are added to the parent's selector list so they are loaded onto each data entity;
        // a field read in this class but not listed here would not be loaded.
        List<String> sic = super.getSelector();
        sic.add("prestartdate");
        sic.add("prestenddate");
        sic.add("billstatus");
        sic.add("actpreinstamt");
        sic.add("expiredate");
        sic.add("afterexpiredate");
        sic.add("creditortype");
        sic.add("datasource");
        sic.add("org");
        sic.add("sourcebillid");
        sic.add("loanbillno");
        sic.add("id");
        sic.add("bizdate");
        sic.add("operatetype");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject preInterestEntity = dataEntity.getDataEntity();
            // The message resource is picked from the bill's datasource value, so validation texts
            // can differ by where the bill came from.
            AbstractBizResource cfmBizResource = new BizResourceFactory().getBizResource(preInterestEntity.getString("datasource"));
            Date prestartdate = preInterestEntity.getDate("prestartdate");
            Date prestenddate = preInterestEntity.getDate("prestenddate");
            // The period check runs only when both dates are set; equal dates also fail because of
            // >= 0, e.g. start and end on the same day gives an error.
            if (EmptyUtil.isNoEmpty(prestartdate) && EmptyUtil.isNoEmpty(prestenddate)) {
                if (prestartdate.compareTo(prestenddate) >= 0) {
                    super.addErrorMessage(dataEntity, cfmBizResource.getPbSaveEndmoreStartValidator());
                }
            }
            // Later checks still run after a date error, so a single bill can collect several
            // messages.
            validateActPreInstAmt(dataEntity);
            validatePreIntSource(dataEntity);
            long loanBillId = preInterestEntity.getLong("sourcebillid");
            long preintpk = preInterestEntity.getLong("id");
            String loanBillno = preInterestEntity.getString("loanbillno");
            // Whether the loan bill needs auto red write-off is worked out from the whole entity
            // and changes what the shared interest check reports.
            boolean autoRedWriteOff = LoanBillHelper.isNeedAutoRedWriteOff(preInterestEntity);
            List<ValidateBean> result =
                InterestValidateHelper.preIntValidate(prestartdate, prestenddate, loanBillId, autoRedWriteOff, preintpk, loanBillno, cfmBizResource);
            // Each returned finding becomes an Error or a Warning according to its isError flag;
            // warnings are still reported as messages.
            for (ValidateBean p : result) {
                addMessage(dataEntity, p.getErrorInfo(), p.isError() ? ErrorLevel.Error : ErrorLevel.Warning);
            }
        }
    }

    /**
     * 校验实际预提利息
     * 
     * @param dataEntity
     */
    protected void validateActPreInstAmt(ExtendedDataEntity dataEntity) {
        DynamicObject preInstData = dataEntity.getDataEntity();
        String operateType = preInstData.getString("operatetype");
        BigDecimal actPreInstAmt = preInstData.getBigDecimal("actpreinstamt");
        // Reverse-interest operations may carry a negative amount; for any other operation only a
        // negative value fails, while null and zero pass.
        if (!StringUtils.equals(PreIntOperateTypeEnum.REVERSEINT.getValue(), operateType)
            && null != actPreInstAmt && actPreInstAmt.compareTo(BigDecimal.ZERO) < 0) {
            super.addErrorMessage(dataEntity,
                ResManager.loadKDString("实际预提金额应大于等于0。", "PreInstBillSaveValidator_1", "",
                    new Object[] {}));
        }
    }

    private void validatePreIntSource(ExtendedDataEntity dataEntity) {
        DynamicObject preInterest = dataEntity.getDataEntity();
        String creditorType = preInterest.getString("creditortype");
        String dataSource = preInterest.getString("datasource");
        // The rule applies only when the creditor is the settlement center and the bill's data
        // source is CFM.
        if (StringUtils.equals(CreditorTypeEnum.SETTLECENTER.getValue(), creditorType)
                && StringUtils.equals(DataSourceEnum.CFM.getValue(), dataSource)) {
            DynamicObject org = preInterest.getDynamicObject("org");
            // Without an organization there is no id for the parameter lookup, so the check is
            // skipped and no message is added.
            if (EmptyUtil.isEmpty(org)) {
                return;
            }
            // 债权人为结算中心且组织开启参数cfm003时，预提需由结算中心发起
            if (CfmSysParamHelper.getAppBoolParameter(org.getLong("id"), "cfm003")) {
                super.addErrorMessage(dataEntity, ResManager.loadKDString("请由结算中心发起预提。",
                    "PreInstBillSaveValidator_0", "tmc-cfm-business", new Object[] {}));
            }
        }
    }

}
