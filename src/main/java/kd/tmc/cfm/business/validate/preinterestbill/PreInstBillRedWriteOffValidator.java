/*
 * Decides whether pre-accrued interest or deposit-income bills may be red-written-off. Each bill
 * must first have the pre-accrual operation type; otherwise it gets an error and no further
 * checks. Status checks run only when the autoRedWriteOffOneSelf variable is empty. Deposit entity
 * types need audited and not-written-off status, and the other types must also be confirmed.
 * Finally, non-deposit bills fail unless the fund organization's parameter allows red write-off.
 */
package kd.tmc.cfm.business.validate.preinterestbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.IntBillWriteOffHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 功能描述:预提利息红字冲销校验器
 * 
 */
public class PreInstBillRedWriteOffValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads the fields that validate reads, including data source and creditor type, which pick
     * the organization field.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("loanbillno");
        sic.add("prestartdate");
        sic.add("prestenddate");
        sic.add("billstatus");
        sic.add("confirmstatus");
        sic.add("writeoffpreintbillid");
        sic.add("writeoffstatus");
        sic.add("operatetype");
        sic.add("org");
        sic.add("creditortype");
        sic.add("creditorg");
        sic.add("datasource");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // A non-empty value marks a red write-off started internally by the system, which skips
        // the status checks below.
        String autoRedWriteOffOneSelf = getOption().getVariables().get("autoRedWriteOffOneSelf");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject preintBill = dataEntity.getDataEntity();
            if (!PreIntOperateTypeEnum.PREINT.getValue().equals(preintBill.getString("operatetype"))) {
                String message = ResManager.loadKDString("操作类别为预提利息才允许红字冲销。", "PreInstRedWriteOffValidator_0",
                    "tmc-cfm-business", new Object[] {});
                // Deposit entity types get a message that says "income" instead of "interest".
                if (Arrays.asList("cim_depositpreint", "ifm_depositpreint").contains(preintBill.getDynamicObjectType().getName())) {
                    message = ResManager.loadKDString("操作类别为预提收益才允许红字冲销。", "PreInstRedWriteOffValidator_3",
                        "tmc-cfm-business", new Object[] {});
                }
                super.addErrorMessage(dataEntity, message);
                // Skips the remaining checks so a wrong-type bill gets only one error.
                continue;
            }
            //是否非系统内部发起的红字冲销
            if (EmptyUtil.isEmpty(autoRedWriteOffOneSelf)) {
                // For the two deposit entity names, the confirmation status is ignored.
                boolean isIgnoreConfirm = Arrays.asList("cim_depositpreint", "ifm_depositpreint").contains(preintBill.getDynamicObjectType().getName());
                boolean isUnLegal = !BillStatusEnum.AUDIT.getValue().equals(preintBill.getString("billstatus"))
                        || !WriteOffStatusEnum.NO_WRITEOFF.getValue().equals(preintBill.getString("writeoffstatus"));
                boolean isYetconfirm = ConfirmStatusEnum.isYetconfirm(preintBill.getString("confirmstatus"));
                // For example, an audited, not-written-off deposit bill that is still unconfirmed
                // passes this check, while the same bill of any other type fails on the next
                // branch.
                if (isIgnoreConfirm && isUnLegal) {
                    super.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已审核且未冲销单据才允许冲销。", "PreInstRedWriteOffValidator_1",
                            "tmc-cfm-business", new Object[] {}));
                } else if (!isIgnoreConfirm && (isUnLegal || !isYetconfirm)) {
                    super.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已审核、已确认且未冲销单据才允许冲销。", "PreInstRedWriteOffValidator_4",
                            "tmc-cfm-business", new Object[] {}));
                }
            }
            String entityName = preintBill.getDataEntityType().getName();
            String creditorType = preintBill.getString("creditortype");
            String dataSource = preintBill.getString("datasource");
            // The organization field depends on data source and creditor type. It must point to a
            // non-null organization, because its id is read directly.
            String mainOrgField = CfmBillCommonHelper.getFundOrgFieldName(dataSource, true, creditorType);
            long orgId = preintBill.getDynamicObject(mainOrgField).getLong("id");
            boolean isDeposit = BatchIntBillHelper.isDepostPreInt(entityName);
            // Deposit pre-accrual entities skip this parameter requirement whatever the
            // organization setting is.
            if (!IntBillWriteOffHelper.isRedWriteOffParam(orgId) && !isDeposit ) {
                String message = ResManager.loadKDString("请选择参数：差额补提法。", "PreInstRedWriteOffValidator_2",
                    "tmc-cfm-business", new Object[] {});
                super.addErrorMessage(dataEntity, message);
            }
        }
    }
}
