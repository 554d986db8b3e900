/*
 * Looks up loan contracts that may be stored in any of four contract entities, and totals the
 * drawn amounts of their loan bills across four loan bill entities. loadContractBillByIds is the
 * shared lookup, which getContractBillDrawAmountSum also uses to read each contract's amount.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 借款合同查询
 */
public class LoanContractBillRepository {

    private static final String ENTITY = "cfm_loancontractbill";

    /** 各来源的合同实体：融资、内部金融、投资、债券 */
    private static final String[] CONTRACT_ENTITYS = {ENTITY, "ifm_loancontractbill", "cim_invest_contract",
            "cfm_loancontract_bo"};

    /** 各来源合同的借款单实体：融资、内部金融、投资、债券 */
    private static final String[] LOAN_ENTITYS = {"cfm_loanbill", "ifm_loanbill", "cim_invest_loanbill",
            "cfm_loanbill_bond"};

    /**
     * 合同的提款金额汇总：已提款金额 = 已提交、已审核借款单的提款金额（折合同币）合计，
     * 尚可提款金额 = 合同金额 - 已提款金额
     */
    public static Map<Long, ContractBillAmountSumDTO> getContractBillDrawAmountSum(List<Long> contractIds) {
        // An empty id list returns an empty map at once; otherwise only contracts found in a
        // contract entity get an entry, so a missing contract is absent rather than zero.
        Map<Long, ContractBillAmountSumDTO> sumMap = new HashMap<>(contractIds.size());
        if (contractIds.isEmpty()) {
            return sumMap;
        }
        Map<Long, BigDecimal> drawAmtMap = new HashMap<>(contractIds.size());
        QFilter loanFilter = new QFilter("loancontractbill", "in", contractIds);
        loanFilter.and(new QFilter("billstatus", "in",
                Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue())));
        Set<Long> loanBillIds = new HashSet<>();
        // The same filter of submitted and audited bills runs against each loan entity; the id set
        // stops a bill returned by more than one entity from being added twice.
        for (String loanEntity : LOAN_ENTITYS) {
            DynamicObjectCollection loanBills = QueryServiceHelper.query(loanEntity,
                    "id,loancontractbill,convertdrawamt", loanFilter.toArray());
            for (DynamicObject loanBill : loanBills) {
                // 同表的借款单只计一次
                if (loanBillIds.add(loanBill.getLong("id"))) {
                    drawAmtMap.merge(loanBill.getLong("loancontractbill"), loanBill.getBigDecimal("convertdrawamt"),
                            BigDecimal::add);
                }
            }
        }
        for (DynamicObject contract : loadContractBillByIds(new LinkedHashSet<>(contractIds), "amount").values()) {
            long contractId = contract.getLong("id");
            // A contract with no counted loan bill has 0 drawn and its full amount remaining; e.g.
            // amount 1000 with draws of 300 and 200 gives 500 drawn and 500 remaining.
            BigDecimal drawAmt = drawAmtMap.getOrDefault(contractId, BigDecimal.ZERO);
            sumMap.put(contractId, new ContractBillAmountSumDTO(drawAmt, contract.getBigDecimal("amount").subtract(drawAmt)));
        }
        return sumMap;
    }

    /**
     * 按条件查询借款合同
     */
    public static DynamicObjectCollection queryByFilter(QFilter filter, String fields) {
        return QueryServiceHelper.query(ENTITY, fields, new QFilter[]{filter});
    }

    /**
     * 合同id -> 合同（整张合同，含提款计划等额外字段）
     */
    public static Map<Long, DynamicObject> loadContractBillByIds(Set<Long> contractIds, String extraFields) {
        // Entities are tried in order, each asked only for ids not yet found, stopping once all
        // are found: for ids 1, 2 and 3 with 1 in the first entity, the second is queried for 2
        // and 3. extraFields is appended after id, so it must be a comma-separated field list.
        Map<Long, DynamicObject> map = new LinkedHashMap<>(contractIds.size());
        List<Long> rest = new ArrayList<>(contractIds);
        for (String entity : CONTRACT_ENTITYS) {
            if (rest.isEmpty()) {
                break;
            }
            map.putAll(TmcDataServiceHelper.loadDataAndMapById(entity, "id," + extraFields, rest));
            rest.removeAll(map.keySet());
        }
        return map;
    }

}
