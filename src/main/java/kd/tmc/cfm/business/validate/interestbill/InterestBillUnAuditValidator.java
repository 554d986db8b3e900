/*
 * Checks interest bills before unaudit. The whole check is skipped when the operation option
 * repaymentFlag is "true". Otherwise the bills pass through a chain of steps, some from the parent
 * class and some defined here. Each step adds messages and hands on only the entities without a
 * blocking error, so a later step sees only the bills that passed the earlier ones. The local
 * steps reject prepaid-interest bills, apply the helper's unaudit result, and reject
 * settlement-center bills that already have downstream business deal bills.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 结息单反审核校验器
 */
public class InterestBillUnAuditValidator extends InterestBillUnAuditOrConfirmValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list with the fields the unaudit chain reads, such as bill
        // category, creditor type, confirmation status and source bill id.
        List<String> sic = super.getSelector();
        sic.add("instbillctg");//结息单类型
        sic.add("loanbillno");//贷款单编号 
        sic.add("sourcebillid");//源单id
        sic.add("id");
        sic.add("billstatus");//单据状态
        sic.add("isinit");//是否期初
        sic.add("lendernature");//贷款单位性质
        sic.add("datasource");//来源
        sic.add("confirmstatus");//银行确认状态
        sic.add("datasource");//来源
        sic.add("contractbillno");//合同编号
        sic.add("creditortype");//债权人类型
        sic.add("repaymentid");
        sic.add("isoverseaentfill");//承兑中的境外企业标识
        return sic;
    }


    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        //repaymentFlag 为 true 时跳过校验
        OperateOption option = this.getOption();
        // When the variable is missing it defaults to "false", so only the exact text "true" skips
        // validation.
        String repaymentFlag=option.getVariableValue("repaymentFlag", "false");
        if ("true".equals(repaymentFlag)){
            return;
        }
        // The order matters because each step filters the list: moving a step earlier makes it see
        // bills that would otherwise already have been rejected.
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntities);
        dataEntityList = validateLoanContract(dataEntityList);
        dataEntityList = validateForPrePayInt(dataEntityList);
        dataEntityList = validateOnUnAudit(dataEntityList);
        dataEntityList = validateTargetBill(dataEntityList);
        dataEntityList = validatePayCorAndInt(dataEntityList, Boolean.FALSE);
    }

    private List<ExtendedDataEntity> validateForPrePayInt(List<ExtendedDataEntity> dataEntities) {
        // Only the presence of the ykx_fromLoanBill variable matters here, not its value; when it
        // is present, prepaid-interest bills are not blocked.
        if (EmptyUtil.isEmpty(dataEntities) || this.getOption().containsVariable("ykx_fromLoanBill")) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (LoanBillHelper.isPrePayint(dataEntity.getDataEntity().getString("instbillctg"))) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.InterestBillUnAuditValidator_2.loadKDString());
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    private List<ExtendedDataEntity> validateOnUnAudit(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<DynamicObject> interestBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The helper returns at most one result per bill id, and a bill with no entry passes. A
        // warning result adds its message but keeps the bill in the chain.
        Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnUnAudit(interestBills);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long interestBillId = dataEntity.getDataEntity().getLong("id");
            ValidateBean validateBean = validateBeanMap.get(interestBillId);
            if (validateBean != null) {
                addMessage(dataEntity, validateBean.getErrorInfo(), validateBean.isError() ? ErrorLevel.Error : ErrorLevel.Warning);
                if (validateBean.isError()) {
                    continue;
                }
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    private List<ExtendedDataEntity> validateTargetBill(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        // Only bills whose creditor is the settlement center are looked up; when there are none,
        // the whole list passes unchanged.
        List<Long> interestBillIds = dataEntities.stream().filter(d -> isSettleCenter(d.getDataEntity())).map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        if (interestBillIds.isEmpty()) {
            // 债权人非结算中心时不校验
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());

        // The lookup keeps only business deal bills as targets and skips the receipt-transfer and
        // transfer-handling entities.
        Set<String> includeTargetEntitys = Collections.singleton("ifm_bizdealbill");
        Set<String> excludeTargetEntitys = new HashSet<>(2);
        excludeTargetEntitys.add("ifm_rectransbill");
        excludeTargetEntitys.add("ifm_transhandlebill");
        // The result is keyed by interest bill id, with a map from target entity name to bill
        // numbers.
        Map<Long, Map<String, List<String>>> targetBillNoMap = TmcBotpHelper.getTargetBillNoMap("cfm_interestbill", interestBillIds, excludeTargetEntitys, includeTargetEntitys, null);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long interestBillId = dataEntity.getDataEntity().getLong("id");
            Map<String, List<String>> billNoMap = targetBillNoMap.get(interestBillId);
            // Bills that were not looked up, or that have no qualifying downstream bill, find no
            // entry here and pass on.
            if (EmptyUtil.isEmpty(billNoMap)) {
                dataEntityList.add(dataEntity);
                continue;
            }
            List<String> billNos = billNoMap.get("ifm_bizdealbill");
            // Example: the downstream numbers D1 and D2 produce an error that lists "D1,D2", and
            // the bill is dropped from the chain.
            if (EmptyUtil.isNoEmpty(billNos)) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.InterestBillUnAuditValidator_1.loadKDString(String.join(",", billNos)));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    private boolean isSettleCenter(DynamicObject bill) {
        // The constant is on the left of equals, so a null creditor type gives false and the bill
        // is treated as not settlement-center.
        return CreditorTypeEnum.SETTLECENTER.getValue().equals(bill.getString("creditortype"));
    }

}
