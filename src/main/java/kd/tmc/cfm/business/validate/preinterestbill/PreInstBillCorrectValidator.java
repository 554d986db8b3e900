/*
 * Checks whether pre-accrued interest bills may be reversed ("corrected") and rejects any that
 * break the rules. getSelector adds the fields that the checks read. validate parses the optional
 * per-bill write-off amounts once for the whole batch. It then applies the status checks to each
 * bill and, for write-off-interest confirmations only, the amount check. Errors are attached per
 * entity, so one failing bill does not stop the others from being checked.
 */
package kd.tmc.cfm.business.validate.preinterestbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.CurrentBizTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 功能描述:预提利息记账冲正校验器
 * 
 */
public class PreInstBillCorrectValidator extends AbstractTmcBizOppValidator{

    /**
     * Adds the status, amount, operation-type and organization fields read below, on top of
     * whatever the parent selector already loads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("confirmstatus");
        selector.add("writeoffstatus");
        selector.add("nowriteoffamt");

        selector.add("operatetype");
        selector.add("org");
        selector.add("creditortype");
        selector.add("creditorg");
        return selector;
    }

    /**
     * Reads two operation variables: the confirmation type, and a JSON map from bill id to
     * write-off amount. Every entity then gets both checks in turn.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        String confirmType = getOption().getVariables().get("confirmtype");
        String dataStr = getOption().getVariables().get("param_preintbillids");
        // A missing or empty parameter gives an empty map, which makes validateAmt do nothing for
        // the whole batch.
        Map dataMap = EmptyUtil.isNoEmpty(dataStr) ? JSON.parseObject(dataStr, new TypeReference<Map<Long, Object>>(){}) : Collections.emptyMap();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            validateBizInfo(extendedDataEntity);
            validateAmt(extendedDataEntity, dataMap, confirmType);
        }
    }

    /**
     * 
     * 验证业务基础信息
     * 
     * @param extendedDataEntity
     */
    private void validateBizInfo(ExtendedDataEntity extendedDataEntity) {
        // Each check runs only while the previous one passed: audited, then operation type is
        // pre-accrual interest, then confirmed, then not fully written off. The first failure ends
        // the chain with the single combined error message.
        DynamicObject preInstBill = extendedDataEntity.getDataEntity();
        boolean result = BillStatusEnum.isAudit(preInstBill.getString("billstatus"));
        if (result) {
            String operateType = preInstBill.getString("operatetype");
            result = StringUtils.equals(operateType, CurrentBizTypeEnum.PREINT.getValue());
        }
        if (result) {
            String confirmStatus = preInstBill.getString("confirmstatus");
            result = ConfirmStatusEnum.isYetconfirm(confirmStatus);
        }
        if (result) {
            String writeOffStatus = preInstBill.getString("writeoffstatus");
            result = !WriteOffStatusEnum.isCompleteWriteOff(writeOffStatus);
        }
        if (!result) {
            super.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("只允许对预提利息、单据状态为已审核、确认状态为已确认、冲销状态为未冲销或者部分冲销的预提记账单据操作冲正。", 
                    "PreInstBillCorrectValidator_0", 
                    "tmc-cfm-business", 
                    new Object[] {}));
        }
    }
    
    /**
     * Applies only when the map has entries and the confirmation type is a write-off of interest.
     */
    private void validateAmt(ExtendedDataEntity extendedDataEntity, Map dataMap, String confirmType) {
        if (!CollectionUtils.isEmpty(dataMap) && PreIntOperateTypeEnum.isWriteOffInt(confirmType)) {
            DynamicObject preInstBill = extendedDataEntity.getDataEntity();
            // Looks up the requested amount by the bill's primary key. A bill with no entry is
            // treated as an amount of "0".
            String writeOffAmtStr = Optional.ofNullable(dataMap.get(preInstBill.getPkValue())).map(r->String.valueOf(r)).orElse("0");
            BigDecimal writeOffAmt = new BigDecimal(writeOffAmtStr);
            BigDecimal noWriteOffAmt = preInstBill.getBigDecimal("nowriteoffamt");
            // Example: a requested 500 against an unwritten-off balance of 300 compares greater
            // than zero, so an error is raised. An equal amount passes.
            if ( null != writeOffAmt && null != noWriteOffAmt && writeOffAmt.compareTo(noWriteOffAmt)>0) {
                super.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("冲销金额不能大于预提单的未冲销预提金额。",
                        "PreInstBillCorrectValidator_1", "tmc-cfm-business", new Object[] {}));
            }
        }
    }

}
