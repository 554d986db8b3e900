/*
 * Parameter for the interest-bill save chain. It reuses the loan-bill save parameter's variable
 * map, result and byInit/integration flags, and adds the repayment flag checked in the handlers'
 * doFilter.
 */
package kd.tmc.cfm.business.opservice.interestbill.save;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveParam;

/**
 * 利息单保存处理链的参数：操作变量与操作结果（与放款单保存同样读取 byInit、op_from_isc）
 */
public class InterestBillSaveParam extends LoanBillSaveParam {

    public InterestBillSaveParam(Map<String, String> operationVariable, OperationResult operationResult) {
        super(operationVariable, operationResult);
    }

    /** 由还款单（还本付息）生成的利息单：变量 repaymentFlag=true */
    public boolean isByHbfx() {
        // Only the exact string "true" counts; a missing or other value means the bill was not
        // created from a repayment.
        return "true".equals(getOperationVariable().get("repaymentFlag"));
    }
}
