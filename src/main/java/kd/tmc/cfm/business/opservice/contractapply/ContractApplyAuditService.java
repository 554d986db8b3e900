/*
 * Audits contract application bills: getSelector names the fields loaded for each bill, and
 * process sorts the bills by entity type and creditor type. Bills from the cim or ifm apply
 * entities, and other bills whose creditor is neither the settlement center nor an inner unit, are
 * gathered and passed in one batch to ContractApplyHelper.updateContractInfo. Settlement-center
 * and inner-unit bills only get their status fields set on the bill object.
 */
package kd.tmc.cfm.business.opservice.contractapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.helper.ContractApplyHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 合同申请单审核服务类
 */
public class ContractApplyAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // The capacity of 8 is only a starting size; the list grows to hold every field added
        // below.
        List<String> selector = new ArrayList<>(8);
        selector.add("loancontractbill");
        selector.add("contractno");
        selector.add("contractname");
        selector.add("accountbank");
        selector.add("loaneracctbank");
        selector.add("guarantee");
        selector.add("region");
        selector.add("confirmdescription");
        selector.add("description");
        selector.add("settleintmode");
        // process writes bizstatus and confirmstatus and reads creditortype, so these three fields
        // must stay in the selector.
        selector.add("bizstatus");
        selector.add("confirmstatus");
        selector.add("creditortype");
        // 付息计划、还款方式
        selector.add("stageplan");
        selector.add("interestsettledplan");
        selector.add("repaymentway");
        //担保信息
        selector.add("gcontract");
        selector.add("gratio");
        selector.add("gamount");
        selector.add("gcontractamount");
        selector.add("gcontractcurrency");
        selector.add("gexchrate");
        selector.add("gcomment");
        selector.add("gcreditortype");
        selector.add("gcreditor");
        selector.add("gcreditortext");
        //工程信息
        selector.add("e_project");
        selector.add("e_projdescription");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // cim、ifm的合同申请单及贷款人为其他类型的申请单直接更新合同信息
        List<DynamicObject> loanContractBillList = new ArrayList<>(dataEntities.length);
        for (DynamicObject applyBill : dataEntities) {
            String creditorType = (String) applyBill.get("creditortype");
            // The entity type is checked before the creditor type, so cim and ifm bills go to the
            // contract update whatever their creditortype is.
            if ("cim_contract_apply".equals(applyBill.getDataEntityType().getName()) ||
                    "ifm_contract_apply".equals(applyBill.getDataEntityType().getName())) {
                loanContractBillList.add(applyBill);
            } else {
                // The equals call is made on the enum value, so a null creditortype does not
                // throw; such a bill falls to the last branch and is gathered.
                if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                    // 贷款人为结算中心，业务状态变更为“办理中”
                    applyBill.set("bizstatus", ApplyBizStatusEnum.HANDING.getValue());
                } else if (CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType)) {
                    // 贷款人为内部单位，业务状态变更为“办理中”，确认状态变更为“待确认”
                    applyBill.set("bizstatus", ApplyBizStatusEnum.HANDING.getValue());
                    // Only inner-unit bills also get a confirm status of waiting for confirmation.
                    applyBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
                } else {
                    // 贷款人为其他类型
                    loanContractBillList.add(applyBill);
                }
            }
        }

        // The helper is called once for the whole batch and skipped when no bill qualifies; for
        // example, a batch of two settlement-center bills makes no call.
        if (EmptyUtil.isNoEmpty(loanContractBillList)) {
            ContractApplyHelper.updateContractInfo(loanContractBillList.toArray(new DynamicObject[loanContractBillList.size()]));
        }
    }
}
