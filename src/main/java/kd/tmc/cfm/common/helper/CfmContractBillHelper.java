/*
 * Contract-level rules for loan contracts. They decide whether a draft pre-occupies credit,
 * whether a contract may or must use a credit limit (through its financing model, its own limit or
 * its syndicate rows), and whether a loan pays interest by plan. They also write a confirm status
 * back to the contract apply bills linked to given contracts.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款合同帮助类：授信占用判断、合同申请单确认状态回写
 */
public class CfmContractBillHelper {

    /** 借款合同申请单 */
    private static final String CONTRACT_APPLY = "cfm_contract_apply";

    private CfmContractBillHelper() {
    }

    /**
     * 暂存时是否预占授信：债权人为金融机构的非债券、非融资租赁业务
     */
    public static boolean creditPreUse(String loanType, String creditorType) {
        // All three conditions must hold, so a bond or finance-lease deal with a
        // financial-institution creditor never pre-occupies credit.
        return CreditorTypeEnum.BD_FINORGINFO.getValue().equals(creditorType)
                && !LoanTypeEnum.isBond(loanType) && !LoanTypeEnum.isFinLease(loanType);
    }

    /**
     * 合同是否可能占用了授信：融资模型要求合同占用授信，或合同（含银团行）录有授信
     */
    public static boolean mayUseCreditLimit(DynamicObject contract) {
        // The model's rule is checked first, so a contract whose model demands a credit limit
        // answers true even when no limit is entered.
        if (mustUseCreditLimit(contract)) {
            return true;
        }
        // The property check lets contract entities that have no header creditlimit field fall
        // through to the syndicate rows.
        if (contract.containsProperty("creditlimit") && contract.getDynamicObject("creditlimit") != null) {
            return true;
        }
        // Any single syndicate row that carries a credit limit is enough; an empty syndicate entry
        // gives false.
        return contract.getDynamicObjectCollection("banksyndicate_entry").stream()
                .anyMatch(e -> e.getDynamicObject("e_creditlimit") != null);
    }

    /**
     * 合同申请单确认状态回写：confirmed 为真时已确认，否则待确认（仅回写已进入确认流程的申请单）
     */
    public static void setLoanApplyBillConfirmStatus(DynamicObject[] contracts, boolean confirmed) {
        String status = confirmed ? ConfirmStatusEnum.YETCONFIRM.getValue() : ConfirmStatusEnum.WAITCONFIRM.getValue();
        List<DynamicObject> changedBills = new ArrayList<>();
        for (DynamicObject contract : contracts) {
            // One query per contract finds every apply bill that points at it, loading only the
            // id, the status and the link.
            DynamicObject[] applyBills = TmcDataServiceHelper.load(CONTRACT_APPLY, "id,confirmstatus,loancontractbill",
                    new QFilter("loancontractbill", "=", contract.getLong("id")).toArray());
            for (DynamicObject applyBill : applyBills) {
                // Apply bills with a blank confirm status never entered confirmation, so they are
                // left unchanged.
                if (EmptyUtil.isEmpty(applyBill.getString("confirmstatus"))) {
                    continue;
                }
                applyBill.set("confirmstatus", status);
                changedBills.add(applyBill);
            }
        }
        // All changed apply bills across every contract are saved in one batch, and nothing is
        // saved when none changed.
        if (!changedBills.isEmpty()) {
            SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 是否按付息计划付息：放款单有付息计划
     */
    public static boolean isPayIntByPlan(DynamicObject loanBill) {
        // Any row in interest_entry counts as a plan, whatever its content.
        return !loanBill.getDynamicObjectCollection("interest_entry").isEmpty();
    }

    /**
     * 合同是否必须占用授信：融资模型的“合同占用授信”为是
     */
    public static boolean mustUseCreditLimit(DynamicObject contract) {
        DynamicObject productFactory = contract.getDynamicObject("productfactory");
        // A contract with no financing model never has to use credit.
        return productFactory != null && productFactory.getBoolean("isloancommit");
    }
}
