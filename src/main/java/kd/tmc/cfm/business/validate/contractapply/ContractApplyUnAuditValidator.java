/*
 * Decides whether contract applications may be unaudited. When the operation variable "back"
 * equals "back", it allows every bill. Otherwise, for each bill, checkTargetBills first looks for
 * downstream bills when the creditor is a settlement centre. If that adds no message, the bill is
 * refused while any application under the same contract is not DONE. If all are DONE, the bill
 * must be the application under that contract with the latest modify time, so applications are
 * unaudited in reverse order.
 */
package kd.tmc.cfm.business.validate.contractapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务合同申请单-反审核验证器
 *
 */
public class ContractApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("loancontractbill");
        sl.add("creditortype");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // This single variable bypasses every check for the whole batch.
        if ("back".equals(this.getOption().getVariables().get("back"))) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 判断当前申请单是否为该合同下最后修改的一张申请单
            DynamicObject applyBill = extendedDataEntity.getDataEntity();
            long applyBillId = applyBill.getLong("id");
            DynamicObject loanContractF7 = applyBill.getDynamicObject("loancontractbill");
            // 2、存在下游单据都需被阻止反审核操作。
            // 该合同下存在业务状态未完成的申请单时不允许反审核。
            if (!checkTargetBills(extendedDataEntity, applyBill)) {
                if (QueryServiceHelper.exists("cfm_contract_apply", new QFilter[]{new QFilter("loancontractbill", "=",
                        loanContractF7.getPkValue()).and("bizstatus", "!=", ApplyBizStatusEnum.DONE.getValue())})) {
                    // The entity type name selects the message resource; fl_contract_apply bills
                    // use the _3 text and all others use _0.
                    boolean isFlApply = applyBill.getDynamicObjectType().getName().equals("fl_contract_apply");

                    CfmBusinessResourceEnum errorMsgEnum = isFlApply ? CfmBusinessResourceEnum.ContractApplyUnAuditValidator_3 : CfmBusinessResourceEnum.ContractApplyUnAuditValidator_0;
                    this.addErrorMessage(extendedDataEntity, errorMsgEnum.loadKDString(loanContractF7.get("number")));
                } else {
                    // Fetches a single row, the application with the newest modifytime under this
                    // contract. For example, with application A modified before B, only B passes;
                    // after B is handled, A can be unaudited.
                    DynamicObjectCollection applyBills = QueryServiceHelper.query("cfm_contract_apply", "id", new QFilter[]{new QFilter(
                            "loancontractbill", "=", loanContractF7.getPkValue())}, "modifytime desc", 1);
                    if (applyBillId != applyBills.get(0).getLong("id")) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s存在多张申请单，必须按倒序顺序依次反审核。", "ContractApplyUnAuditValidator_1", "tmc-cfm-business",
                                new Object[]{loanContractF7.get("number")}));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the creditor type is SETTLECENTER and the helper returns a non-blank
     * message. That message is added to the bill here, and the caller relies on this when it skips
     * its own checks.
     */
    private boolean checkTargetBills(ExtendedDataEntity dataEntity, DynamicObject applyBill) {
        // 申请单对应服务端下游查询
        String creditorType = applyBill.getString("creditortype");
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            String checkTargetBillsMsg = BusinessHelper.checkTargetBills(applyBill.getDataEntityType().getName(), applyBill.getLong("id"), null);
            if (StringUtils.isNotBlank(checkTargetBillsMsg)) {
                this.addErrorMessage(dataEntity, checkTargetBillsMsg);
                return true;
            }
        }
        return false;
    }
}
