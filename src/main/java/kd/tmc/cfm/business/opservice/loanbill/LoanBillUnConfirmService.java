/*
 * Reverses confirmation of loan bills. It clears the draw type, resets the confirmation info
 * through BusinessHelper, sets the linked draw applications back to handling, and saves the bills.
 * Before commit it runs the UPDATECONTRACT write-back for the same bills so that the loan
 * contracts are refreshed.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 放款单取消确认：撤销确认时写下的提款状态、确认信息及提款申请单状态，再刷新合同
 */
public class LoanBillUnConfirmService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // These fields are added to the operation's load list so that process and the write-back
        // can read and change them on the passed bills.
        List<String> selector = super.getSelector();
        selector.add("drawtype");
        selector.add("confirmstatus");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("loancontractbill");
        selector.add("drawapplybill");
        selector.add("drawamount");
        selector.add("datasource");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject loanBill : dataEntities) {
            // 确认前没有提款状态
            loanBill.set("drawtype", "");
        }
        List<DynamicObject> loanBills = Arrays.asList(dataEntities);
        clearConfirmInfo(loanBills);
        CfmBillCommonHelper.updateApplyBizStatus(loanBills, "drawapplybill", "cfm_draw_apply", ApplyBusinessStatusEnum.HANDING.getValue());
        // The bills are saved inside process, so the contract write-back in beforeCommit runs
        // after their new state has been saved.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 取消确认：确认状态回到待确认
     */
    protected void clearConfirmInfo(List<DynamicObject> loanBills) {
        // Kept as a protected hook so a subclass can change how confirmation info is reset.
        BusinessHelper.clearConfirmInfo(loanBills);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        LoanWriteBackHelper.writeBack(LoanWriteParam.buildLoanBill(Arrays.asList(dataEntities), LoanWBTypeEnum.UPDATECONTRACT));
    }
}
