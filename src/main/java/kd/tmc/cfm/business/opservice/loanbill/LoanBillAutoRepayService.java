/*
 * Creates repayment bills for loan bills and, depending on the caller's `billstatus` operation
 * variable, also submits or audits them. All bills are first pushed and saved as a batch through
 * the "repaymentinitpushandsave" operation. Then, for each loan bill that succeeded, the saved
 * repayment bill is looked up and submitted, and audited as well when the status is "audit".
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cfm.common.operate.RepaymentBillOperate;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillAutoRepayService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The array must not be empty. The first bill's entity type and data source are used for
        // the whole batch.
        String entityName = dataEntities[0].getDynamicObjectType().getName();
        String dataSource = dataEntities[0].getString("datasource");
        //单据操作状态
        Map<String, String> operationVariable = getOperationVariable();
        String status = operationVariable.get("billstatus");

        OperateOption option = OperateOption.create();
        option.setVariableValue("auto", "true");
        option.setVariableValue("billstatus", "save");
        // `auto`=true and `billstatus`=save are passed to the push operation. Its success ids are
        // the loan bills it handled, which are later used to find each one's repayment bill.
        OperationResult operationResult = OperationServiceHelper.executeOperate("repaymentinitpushandsave", entityName, dataEntities, option);
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        for (Object data : successPkIds) {
            // For any other status, for example "save" or a missing variable, the repayment bills
            // stay saved and are not submitted.
            if (!("submit".equals(status) || "audit".equals(status))) {
                continue;
            }
            DynamicObject saveRepaymentBill = RepaymentBillRepository.getAutoRepaymentBillByLoanBillId(data, dataSource);
            // A loan bill with no matching auto repayment bill for this data source is skipped.
            if (EmptyUtil.isEmpty(saveRepaymentBill)) {
                continue;
            }
            OperateOption operateOption = OperateOption.create();
            if ("audit".equals(status)) {
                // `WF`=TRUE is set only on the audit path, and the same option object is passed to
                // both submit and audit.
                operateOption.setVariableValue("WF", "TRUE");
            }
            OperationResult submitResult = RepaymentBillOperate.submit(new DynamicObject[]{saveRepaymentBill}, operateOption);
            // Audit runs only when the submit succeeded, so a failed submit leaves that repayment
            // bill saved but not submitted.
            if ("audit".equals(status) && submitResult.isSuccess()) {
                RepaymentBillOperate.audit(new DynamicObject[]{saveRepaymentBill}, operateOption);
            }
        }

    }
}
