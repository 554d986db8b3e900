/*
 * Applies an approved contract apply bill to its loan contract. A fixed list of header fields is
 * copied, and the guarantee and project entries are replaced by copies of the apply bill's rows.
 * The contract is then saved and the apply bill's business status is set to done.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 借款合同申请单帮助类
 */
public class ContractApplyHelper {

    /** 申请单变更到合同的表头字段 */
    private static final List<String> HEAD_FIELDS = Arrays.asList("contractno", "contractname", "accountbank", "loaneracctbank",
            "guarantee", "region", "description", "settleintmode", "stageplan", "interestsettledplan", "repaymentway");
    /** 担保分录字段 */
    private static final List<String> GUARANTEE_FIELDS = Arrays.asList("gcontract", "gratio", "gamount",
            "gcontractamount", "gcontractcurrency", "gexchrate", "gcomment", "gcreditortype", "gcreditor", "gcreditortext");
    /** 工程分录字段 */
    private static final List<String> PROJECT_FIELDS = Arrays.asList("e_project", "e_projdescription");

    private ContractApplyHelper() {
    }

    /**
     * 已审核的合同申请单直接更新其借款合同（表头、担保、工程信息），申请单业务状态为已完成
     *
     * @param applyBills 合同申请单
     */
    public static void updateContractInfo(DynamicObject[] applyBills) {
        for (DynamicObject applyBill : applyBills) {
            DynamicObject contractRef = applyBill.getDynamicObject("loancontractbill");
            // Apply bills without a linked contract (null or id 0) are skipped and keep their
            // business status.
            if (contractRef == null || contractRef.getLong("id") == 0L) {
                continue;
            }
            // The contract is reloaded from its own entity type so that the stored record is the
            // one changed and saved.
            DynamicObject contract = TmcDataServiceHelper.loadSingle(contractRef.getPkValue(),
                    contractRef.getDataEntityType().getName());
            if (contract == null) {
                continue;
            }
            // Only fields present on the apply bill's entity are copied; a field it lacks keeps
            // the contract's current value.
            for (String field : HEAD_FIELDS) {
                if (applyBill.containsProperty(field)) {
                    contract.set(field, applyBill.get(field));
                }
            }
            // Each entry is replaced only when the apply bill's entity has it; an apply bill with
            // that entry but no rows clears the contract's rows.
            copyEntry(applyBill, contract, "entry_gcontract", GUARANTEE_FIELDS);
            copyEntry(applyBill, contract, "entry_project", PROJECT_FIELDS);
            // Each contract is saved before the next apply bill is read, so a failure part way
            // leaves the earlier contracts already updated.
            SaveServiceHelper.save(new DynamicObject[]{contract});
            // The status is changed only on the in-memory apply bill; this method does not save
            // it.
            applyBill.set("bizstatus", ApplyBizStatusEnum.DONE.getValue());
        }
    }

    private static void copyEntry(DynamicObject applyBill, DynamicObject contract, String entryName, List<String> fields) {
        if (!applyBill.containsProperty(entryName)) {
            return;
        }
        DynamicObjectCollection source = applyBill.getDynamicObjectCollection(entryName);
        DynamicObjectCollection target = contract.getDynamicObjectCollection(entryName);
        // Existing rows are cleared and not merged, so a row removed on the apply bill also
        // disappears from the contract.
        target.clear();
        for (DynamicObject row : source) {
            DynamicObject newRow = target.addNew();
            for (String field : fields) {
                // Fields missing from the source row are left at the new row's defaults.
                if (row.containsProperty(field)) {
                    newRow.set(field, row.get(field));
                }
            }
        }
    }
}
