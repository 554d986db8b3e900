/*
 * Holds the operation variables and the operation result for the save chain, and derives from the
 * variables the flags that the handlers use to choose their branch.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 放款单保存处理链的参数：操作变量与操作结果
 */
public class LoanBillSaveParam {
    /** 操作变量 */
    private final Map<String, String> operationVariable;
    /** 操作结果 */
    private final OperationResult operationResult;

    public LoanBillSaveParam(Map<String, String> operationVariable, OperationResult operationResult) {
        // A null variable map is replaced with an empty one, so the flag checks never hit null;
        // the result is stored as given.
        this.operationVariable = operationVariable != null ? operationVariable : new HashMap<>();
        this.operationResult = operationResult;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** 由初始化（结束初始化）发起的保存：变量 byInit=true */
    public boolean isByInit() {
        // Only the exact string "true" marks a save started by an initialization run.
        return "true".equals(operationVariable.get("byInit"));
    }

    /** 由集成（ISC）发起的保存：变量 op_from_isc 存在 */
    public boolean isFromIsc() {
        // The key's presence alone counts and its value is ignored, so even "false" marks the save
        // as coming from integration.
        return operationVariable.containsKey("op_from_isc");
    }
}
