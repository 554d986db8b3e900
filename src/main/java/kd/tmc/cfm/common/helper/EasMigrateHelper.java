/*
 * Rolls up the guarantee use records of a contract's loan bills onto the contract itself. It loads
 * the contract's loans, sums the gamount of their gm_guaranteeuse rows per guarantee contract, and
 * then updates or adds the contract's row for each. A new row copies its descriptive fields from
 * the first loan row seen for that guarantee contract. All rows are saved in one batch.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * EAS 迁移（集成导入）数据处理
 */
public class EasMigrateHelper {

    private static final String GUARANTEE_USE = "gm_guaranteeuse";
    private static final String LOAN_ENTITY = "cfm_loanbill";

    private EasMigrateHelper() {
    }

    /**
     * 把合同下各放款单的担保使用（gm_guaranteeuse，gsrcbillid 为放款单）按担保合同汇总到合同上：
     * 合同已有该担保合同的记录时更新担保金额，没有则新增一条
     */
    public static void mergeGuaranteeUseToContract(Long contractId) {
        // A null or zero contract id does nothing.
        if (contractId == null || contractId == 0L) {
            return;
        }
        DynamicObject[] loans = TmcDataServiceHelper.load(LOAN_ENTITY, "id,loancontractbill",
                new QFilter("loancontractbill", "=", contractId).toArray());
        Set<Long> loanIds = new HashSet<>();
        // This default type name is kept unless a loan carries a contract object; otherwise the
        // last such loan's contract type name is used.
        String contractEntity = "cfm_loancontractbill";
        for (DynamicObject loan : loans) {
            loanIds.add(loan.getLong("id"));
            DynamicObject contract = loan.getDynamicObject("loancontractbill");
            if (contract != null) {
                contractEntity = contract.getDataEntityType().getName();
            }
        }
        if (loanIds.isEmpty()) {
            return;
        }
        DynamicObject[] loanUses = TmcDataServiceHelper.load(GUARANTEE_USE, "",
                new QFilter("gsrcbillid", "in", loanIds).toArray());
        // Insertion order is kept, and putIfAbsent keeps the first row per guarantee contract as
        // the template for new rows.
        Map<Long, DynamicObject> firstByGContract = new LinkedHashMap<>();
        Map<Long, BigDecimal> amountByGContract = new LinkedHashMap<>();
        for (DynamicObject use : loanUses) {
            long gContractId = use.getLong("gcontract_id");
            // Rows with no guarantee contract are left out of the sums.
            if (gContractId == 0L) {
                continue;
            }
            firstByGContract.putIfAbsent(gContractId, use);
            // Example: two loans using the same guarantee contract for 100 and 50 sum to 150.
            amountByGContract.merge(gContractId, use.getBigDecimal("gamount"), BigDecimal::add);
        }
        if (amountByGContract.isEmpty()) {
            return;
        }
        DynamicObject[] contractUses = TmcDataServiceHelper.load(GUARANTEE_USE, "",
                new QFilter("gsrcbillid", "=", contractId).toArray());
        List<DynamicObject> toSave = new ArrayList<>();
        for (Map.Entry<Long, BigDecimal> entry : amountByGContract.entrySet()) {
            DynamicObject contractUse = null;
            for (DynamicObject use : contractUses) {
                if (use.getLong("gcontract_id") == entry.getKey()) {
                    contractUse = use;
                    break;
                }
            }
            if (contractUse == null) {
                DynamicObject loanUse = firstByGContract.get(entry.getKey());
                contractUse = TmcDataServiceHelper.newDynamicObject(GUARANTEE_USE);
                for (String field : new String[]{"gcontract", "gratio", "gexchrate", "gcomment", "gcreditortype",
                        "gcreditor", "gcreditortext"}) {
                    contractUse.set(field, loanUse.get(field));
                }
                contractUse.set("gsrcbillid", contractId);
                contractUse.set("gsrcbilltype", contractEntity);
            }
            // The contract row's gamount is replaced by the sum, not added to: an existing 80
            // becomes 150.
            contractUse.set("gamount", entry.getValue());
            toSave.add(contractUse);
        }
        // Contract rows for guarantee contracts no loan uses are not touched.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }
}
