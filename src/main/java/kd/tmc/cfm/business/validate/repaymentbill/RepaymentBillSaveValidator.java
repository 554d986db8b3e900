/*
 * Checks repayment bills on save, on top of RepaymentBillSaveOrSubmitValidator. getSelector adds
 * the head fields and loan entry fields that the checks need. Unless the save is flagged as an
 * init or as coming from ISC, validate runs three checks in order: head and loan entries, same
 * contract, then entry rows. Each check receives the entities returned by the one before it.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public class RepaymentBillSaveValidator extends RepaymentBillSaveOrSubmitValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        // 放款至少一行
        sic.add("loans");
        sic.add("loans.e_loanbill");
        // 校验放款还款
        sic.add("loans.e_ispayinst");
        sic.add("loans.e_actintamt");
        sic.add("loans.e_notrepayamount");
        sic.add("loans.e_repayamount");
        sic.add("loans.e_calintamt");
        sic.add("amount");
        sic.add("bizdate");
        sic.add("datasource");
        sic.add("productfactory");

        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Only the exact string "true" skips validation; a missing byInit variable defaults to
        // "false" and runs the checks.
        if("true".equals(getOption().getVariableValue("byInit", "false"))){
            // 带有byInit标识的保存不进行校验
            return;
        }
        // 带有op_from_isc标识的操作不进行校验
        if(getOption().containsVariable("op_from_isc")){
            // The op_from_isc variable only has to exist; its value is never read.
            return;
        }

        // 校验还款日期与放款分录
        List<ExtendedDataEntity> dataEntityList = validateRepaymentHead(dataEntities);
        // 校验是否为同一合同
        dataEntityList = validateIsOnSameContractBill(dataEntityList);
        // 校验还款单分录
        dataEntityList = validateLoanEntrys(dataEntityList);
    }
}
