/*
 * Saves a loan bill's interest plan in date order. For each bill, `process` sorts the
 * `interest_entry` rows by interest date, ascending. It puts an operation message on the result
 * when it finds two rows out of order, then renumbers every row from 1. `beforeCommit` passes the
 * ids of the saved bills to the interest-plan write-back.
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

public class LoanBillInstPlanSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Starts a new list rather than the parent's, so only the interest entry, its two sequence
        // fields and its date are added here.
        List<String> selector = new ArrayList<>(10);
        selector.add("interest_entry");//添加利息计划分录
        selector.add("interest_entry.seq");//添加序号
        selector.add("interest_entry.interestseq");//添加序号
        selector.add("interest_entry.interesdate");//计息日期
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection instplanEntryDC = dataEntity.getDynamicObjectCollection("interest_entry");
            //冒泡排序时间升序
            DynamicObject[] instPlans = instplanEntryDC.toArray(new DynamicObject[0]);
            // Bubble sort: each outer pass carries the latest remaining date to the end, so the
            // inner loop stops i places earlier each time. An empty or one-row plan skips the
            // loops.
            for (int i = 0; i < instPlans.length - 1; i++) {
                for (int j = 0; j < instPlans.length - i - 1; j++) {
                    Date date = instPlans[j].getDate("interesdate");
                    Date nextdate = instPlans[j + 1].getDate("interesdate");
                    // Dates 03-01, 01-01 swap because the first is after the second. Equal dates
                    // do not swap, so rows sharing a date keep their relative order.
                    if (date.after(nextdate)) {
                        // Set on each swap, so a plan that was already in ascending order saves
                        // with no message.
                        operationResult.setMessage(new BizResourceFactory().getBizResource("").getLbInstPlanSaveCheck());
                        DynamicObject temp = instPlans[j];
                        instPlans[j] = instPlans[j + 1];
                        instPlans[j + 1] = temp;
                    }
                }
            }
            // Writes 1..n in sorted order to both `seq` and `interestseq`. For example, three rows
            // dated March, January, February get March=3, January=1, February=2.
            for(int k=0;k<instPlans.length;k++){
                instPlans[k].set("seq",k+1);
                instPlans[k].set("interestseq",k+1);
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Collects the bill ids, in input order, for the id-based write-back helper.
        List<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());
        LoanWriteBackHelper.writeBack(loanBillIds, LoanWBTypeEnum.INSTPLAN);
    }
}
