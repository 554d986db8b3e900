/*
 * Saves a loan bill's repayment schedule in date order. For each bill, `process` sorts the
 * `repayplan_entry` rows by expected repayment date, ascending. It sets an operation message when
 * rows were out of order, then recomputes each row's expected unpaid principal and renumbers the
 * rows from 1. `beforeCommit` sends the bill ids to the amount-update write-back.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class LoanBillScheduleSaveService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Uses a fresh list, so only the plan rows and the amount, date, underwriter and state
        // fields listed here are loaded.
        List<String> selector = new ArrayList<>(10);
        selector.add("enotrepayamount");//添加未还本金
        selector.add("repayplan_entry");//添加还款计划分录
        selector.add("repayplan_entry.exrepaymentdate");
        selector.add("repayplan_entry.seq");
        selector.add("repayplan_entry.e_underwriteamount");
        selector.add("repayplan_entry.e_underwriter");
        selector.add("repayplan_entry.exdrawamount");
        selector.add("repayplan_entry.erepayamount");
        selector.add("repayplan_entry.repaystate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection repayplanEntryDC = dataEntity.getDynamicObjectCollection("repayplan_entry");
            //冒泡排序时间升序
            DynamicObject[] repayPlans = repayplanEntryDC.toArray(new DynamicObject[0]);
            // Bubble sort, ascending by `exrepaymentdate`. After pass i the last i+1 slots hold
            // the latest dates, so the inner bound shrinks. Rows with equal dates keep their order
            // because only a strictly later date swaps.
            for (int i = 0; i < repayPlans.length - 1; i++) {
                for (int j = 0; j < repayPlans.length - i - 1; j++) {
                    Date date = repayPlans[j].getDate("exrepaymentdate");
                    Date nextdate = repayPlans[j + 1].getDate("exrepaymentdate");
                    if (date.after(nextdate)) {
                        // Reached only when some pair was out of order, so an already sorted
                        // schedule produces no message.
                        operationResult.setMessage(new BizResourceFactory().getBizResource("").getLbSCheduleSaveCheck());
                        DynamicObject temp = repayPlans[j];
                        repayPlans[j] = repayPlans[j + 1];
                        repayPlans[j + 1] = temp;
                    }
                }
            }
            for(int k=0;k<repayPlans.length;k++){
                //未还本金（预计）=预计提款的金额（预计）-预计归还的金额（预计）
                repayPlans[k].set("enotrepayamount",repayPlans[k].getBigDecimal("exdrawamount").subtract(repayPlans[k].getBigDecimal("erepayamount")));
                // Numbers the rows 1..n in date order, so the earliest repayment date gets seq 1.
                repayPlans[k].set("seq",k+1);
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Passes the ids of all saved bills to the write-back with the amount-update type.
        List<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());
        LoanWriteBackHelper.writeBack(loanBillIds, LoanWBTypeEnum.UPDATEAMOUNT);
    }
}
