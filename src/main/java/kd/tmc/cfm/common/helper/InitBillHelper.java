/*
 * Passes the guarantee-usage rows of an initialisation bill's drawdown line to the operation that
 * generates the loan bill. The rows are serialised as a JSON array into a named operation
 * variable, and credit-guarantee rows are kept only for syndicated loans.
 */
package kd.tmc.cfm.common.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 初始化单助手
 */
public class InitBillHelper {

    /** 操作参数：提款行的担保使用分录（JSON 数组） */
    private static final String GM_SUB_ENTRY_VAR = "gmSubEntrySeriStr";

    /**
     * 将初始化单提款行的担保使用分录（gmsubentry）放入生成借款单的操作参数（gmSubEntrySeriStr），
     * 非银团贷款不带额度担保行
     *
     * @param loanEntry 初始化单提款行
     * @param initBill  初始化单
     * @param loanType  贷款类型
     * @param option    生成借款单的操作参数
     */
    public static void dealGmSubEntry(DynamicObject loanEntry, DynamicObject initBill, String loanType,
                                      OperateOption option) {
        // With a null or empty sub-entry the option is left untouched, so no variable is set.
        DynamicObjectCollection subEntry = loanEntry.getDynamicObjectCollection("gmsubentry");
        if (EmptyUtil.isEmpty(subEntry)) {
            return;
        }
        boolean isBanks = LoanTypeEnum.isBanksLoan(loanType);
        List<Map<String, Object>> rows = new ArrayList<>(subEntry.size());
        for (DynamicObject subRow : subEntry) {
            boolean creditGuarantee = subRow.getBoolean("gcreditguarantee");
            DynamicObject gContract = subRow.getDynamicObject("gcontract");
            // Rows with no guarantee contract are always dropped, and credit-guarantee rows are
            // dropped unless the loan is syndicated.
            if ((!isBanks && creditGuarantee) || gContract == null) {
                continue;
            }
            // A linked map keeps the key order stable in the JSON. Each row carries the init bill
            // id so the receiving side can trace where it came from.
            Map<String, Object> row = new LinkedHashMap<>(16);
            row.put("initbillid", initBill.getPkValue());
            row.put("gcontract", gContract.getPkValue());
            row.put("gcreditguarantee", creditGuarantee);
            row.put("gcreditortype", subRow.getString("gcreditortype"));
            row.put("gcreditor", subRow.getLong("gcreditor"));
            row.put("gcreditortext", subRow.getString("gcreditortext"));
            row.put("gamount", subRow.getBigDecimal("gamount"));
            row.put("gratio", subRow.getBigDecimal("gratio"));
            row.put("gexchrate", subRow.getBigDecimal("gexchrate"));
            row.put("gcomment", subRow.getString("gcomment"));
            rows.add(row);
        }
        // The variable is set only when at least one row survives; if every row is filtered out,
        // any earlier value on the option stays.
        if (!rows.isEmpty()) {
            option.setVariableValue(GM_SUB_ENTRY_VAR, JSON.toJSONString(rows));
        }
    }
}
