/*
 * Save-chain handler for interest bills saved through integration, which is selected by the
 * op_from_isc variable. It fills the shared defaults during processing. Before commit, it triggers
 * the INTEREST write-back for the loan bills of any bills already in audited status.
 */
package kd.tmc.cfm.business.opservice.interestbill.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description 集成来源的利息单保存：补齐默认值，已审核的利息单回写放款单的付息信息
 */
public class InterestBillSaveFromIscHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam param) {

    }

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        for (DynamicObject interestBill : bizBills) {
            // Integration bills get only the shared defaults here, with no interest estimate.
            InterestBillSaveInitHandler.fillDefaultValue(interestBill);
        }
    }

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
        // 集成导入的已审核利息单，回写放款单利息
        List<Long> loanBillIds = Arrays.stream(bizBills)
                .filter(d -> BillStatusEnum.AUDIT.getValue().equals(d.getString("billstatus")))
                .map(d -> d.getLong("sourcebillid")).filter(id -> id != 0L).distinct()
                .collect(Collectors.toList());
        // Unaudited bills and source id 0 are dropped, and duplicates are removed, so each loan
        // bill is written back once; with nothing left, no write-back runs.
        if (!loanBillIds.isEmpty()) {
            LoanWriteBackHelper.writeBack(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST);
        }
    }

    @Override
    public boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param) {
        // 仅处理集成来源的保存
        return ((InterestBillSaveParam) param.getInParam()).isFromIsc();
    }
}
