/*
 * Validates interest bills before unconfirm. The whole check is skipped when the operation option
 * repaymentFlag is "true". Otherwise bills pass through a narrowed header check, the
 * closed-contract check, the helper's unconfirm check and the pay check with the unconfirm
 * message, each step seeing only the bills that passed the one before.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 结息单反确认校验器
 */
public class InterestBillUnConfirmValidator extends InterestBillUnAuditOrConfirmValidator {

    /**
     * Adds the fields that these checks and the helper methods read, so they are loaded on each
     * bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("instbillctg");//结息单类型
        sic.add("loanbillno");//贷款单编号
        sic.add("sourcebillid");//源单id
        sic.add("repaymentid");
        sic.add("id");
        sic.add("billstatus");//单据状态
        sic.add("isinit");//是否期初
        sic.add("lendernature");//贷款单位性质
        sic.add("datasource");//来源
        sic.add("confirmstatus");//银行确认状态
        sic.add("datasource");//来源
        sic.add("creditortype");//债权人类型
        sic.add("debtortype");//债务人类型
        sic.add("contractbillno");//贷款合同号
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        //repaymentFlag 为 true 时跳过校验
        OperateOption option = this.getOption();
        // The default is "false", and only the exact lowercase string "true" skips validation, so
        // "TRUE" still runs every check.
        String repaymentFlag=option.getVariableValue("repaymentFlag", "false");
        if ("true".equals(repaymentFlag)){
            return;
        }
        // The order matters because each step drops the bills it flags. A bill rejected here never
        // reaches the helper queries below.
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntities);
        dataEntityList = validateLoanContract(dataEntityList);
        dataEntityList = validateOnUnConfirm(dataEntityList);
        dataEntityList = validatePayCorAndInt(dataEntityList, Boolean.TRUE);
    }

    /**
     * Unlike the base version, only opening-balance bills are rejected here. There is no
     * data-source or entity-type check on unconfirm.
     */
    @Override
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            // 期初数据
            if (interestBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, getBizResource(interestBill).getIbUnauditContractinit());
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * The helper is called with FALSE and returns a bean only for bills that have a problem. Any
     * bean adds a message at Error or Warning level, as isError says. In both cases the bill
     * leaves the list, so a warning also stops the later pay check for that bill.
     */
    private List<ExtendedDataEntity> validateOnUnConfirm(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<DynamicObject> interestBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnUnConfirm(interestBills, Boolean.FALSE);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long interestBillId = dataEntity.getDataEntity().getLong("id");
            ValidateBean validateBean = validateBeanMap.get(interestBillId);
            if (validateBean != null) {
                addMessage(dataEntity, validateBean.getErrorInfo(), validateBean.isError() ? ErrorLevel.Error : ErrorLevel.Warning);
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

}
