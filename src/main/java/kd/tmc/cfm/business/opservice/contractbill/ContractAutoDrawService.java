/*
 * Pushes the given contracts into draw bills and saves them in one batch operation, then may move
 * each saved draw bill on to submit or audit. The incoming operation variable billstatus decides
 * how far this goes: "submit" submits, "audit" submits and then audits only when the submit
 * succeeds, and any other value stops after saving.
 */
package kd.tmc.cfm.business.opservice.contractbill;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cfm.common.operate.LoanBillOperate;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ContractAutoDrawService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(ContractAutoDrawService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Type name and datasource come from the first bill only, so the array must not be empty,
        // and every bill is handled as that type and source.
        String entityName = dataEntities[0].getDynamicObjectType().getName();
        String dataSource = dataEntities[0].getString("datasource");

        Map<String, String> operationVariable = getOperationVariable();
        String status = operationVariable.get("billstatus");

        OperateOption  option = OperateOption.create();
        option.setVariableValue("auto", "true");
        // 下推的提款单先保存，再按billstatus提交或审核
        option.setVariableValue("billstatus", "save");
        OperationResult operationResult = OperationServiceHelper.executeOperate("loanbillinitpushandsave", entityName, dataEntities, option);
        // Only the first error is logged and copied into this operation's result; bills that did
        // save still go through the loop below.
        if (!operationResult.isSuccess() && EmptyUtil.isNoEmpty(operationResult.getAllErrorInfo())) {
            OperateErrorInfo operateErrorInfo = operationResult.getAllErrorInfo().get(0);
            logger.info("push loanBill save error >> " + operateErrorInfo.getMessage());
            getOperationResult().addErrorInfo(operateErrorInfo);
        }

        for (Object data : operationResult.getSuccessPkIds()) {
            if (!"submit".equals(status) && !"audit".equals(status)) continue;
            // Each saved primary key is passed as the contract id to find the auto-draw bill for
            // this datasource; when no bill is found, that key is skipped.
            DynamicObject loanBill = LoanBillRepository.getAutoDrawByContractId(data, dataSource);
            if (EmptyUtil.isEmpty(loanBill)) continue;
            OperateOption operateOption = OperateOption.create();
            // The same WF=TRUE option is used for both submit and audit.
            operateOption.setVariableValue("WF", "TRUE");
            OperationResult submitResult = LoanBillOperate.submit(new DynamicObject[]{loanBill}, operateOption);

            if ("audit".equals(status) && submitResult.isSuccess()) {
                LoanBillOperate.audit(new DynamicObject[]{loanBill}, operateOption);
            }
        }
    }
}
