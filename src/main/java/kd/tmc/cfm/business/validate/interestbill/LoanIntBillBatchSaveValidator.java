/*
 * Checks a new batch interest bill for loans before it is saved, after the parent batch-save
 * checks have run. A bill must have at least one entry. Each entry's interest payment date is then
 * compared with the loan bill it points to. The loan bills are loaded in one query, and maps from
 * loan id to the entry's pay date and 1-based row number link each loaded loan back to its entry
 * for the messages. For plan-based interest, the date must also not pass the earliest unexecuted
 * repayment plan date.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款结息单的批量收息/付息的新增保存需要进行的校验
 *
 */
public class LoanIntBillBatchSaveValidator extends AbstractBillBatchSaveValidator {

    /**
     * Adds the entry collection, the loan bill id on each entry and the header fields read here,
     * such as isauto, to the parent's field list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("entry.loanbillid");
        selector.add("operateType");
        selector.add("interesttype");
        selector.add("comment");
        selector.add("isauto");
        return selector;
    }

    /**
     * Returns false: the batch handled by this validator is not a pre-interest batch.
     */
    @Override
    public boolean isPreInt() {
        return Boolean.FALSE;
    }

    /**
     * The loan number fills the %s placeholder of the message for a loan that still has a batch
     * interest operation in progress.
     */
    @Override
    public String getExistOnWayDataTip(String loanNum) {
        return ResManager.loadKDString("%s存在正在处理的批量收息/付息操作，请先完成后再操作。", "LoanIntBillBatchSaveValidator_0", "tmc-cfm-business", loanNum);
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The parent checks run first, and errors from both are collected on the same entity.
        super.validate(dataEntities);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject intBatchBill = entity.getDataEntity();
            DynamicObjectCollection batchEntryIntBills = intBatchBill.getDynamicObjectCollection("entry");
            // An empty entry list adds an error and skips the date checks for this bill, because
            // there is no entry to compare.
            if (batchEntryIntBills.size() == 0) {
                String errMsg = ResManager.loadKDString("结息记录分录不能为空。", "LoanIntBillBatchSaveValidator_1", "tmc-cfm-business");
                this.addErrorMessage(entity, errMsg);
                continue;
            }
            validateDate(entity, batchEntryIntBills);
        }
    }

    /**
     * 是否是按照还款计划付息单生成的批量付息单
     */
    private boolean isPayIntByPlan(DynamicObject intBatchBill, DynamicObject intBill) {
        if (intBatchBill.getBoolean("isauto")) {
            return Boolean.TRUE;
        }
        long loanBillId = intBill.getLong("loanbillid");
        DynamicObject[] loanBills = LoanBillRepository.getLoanBillsByPayInt(new Object[]{loanBillId});
        // No loan bill returned for the id means the entry is not plan-based.
        if (loanBills.length == 0) {
            return Boolean.FALSE;
        }
        return CfmContractBillHelper.isPayIntByPlan(loanBills[0]);
    }


    /**
     * Two rules apply to each loan. The pay date must not be before the loan's last repayment
     * date. For plan-based interest, it must also not be after the earliest unexecuted plan date.
     * Each failure adds its own message with the entry's row number.
     */
    private void validateDate(ExtendedDataEntity entity, DynamicObjectCollection batchEntryIntBills) {
        // 付息日期 需要大于/等于 最近还款日期
        String queryFields = "id, billno, datasource, lastrepaydate, repayplan_entry, exrepaymentdate, enotrepayamount, repaystate";
        List<Object> loanBillIds = new ArrayList<>(batchEntryIntBills.size());
        Map<Long, Date> loanIdDateMap = new HashMap<>(batchEntryIntBills.size());
        Map<Long, Integer> loanIdIndexMap = new HashMap<>(batchEntryIntBills.size());
        // Row numbers are stored 1-based to match the messages, so entry index 0 is row 1. If two
        // entries share a loan id, the later entry's date and row replace the earlier ones in both
        // maps.
        for (int i = 0; i < batchEntryIntBills.size(); i++) {
            DynamicObject intBill = batchEntryIntBills.get(i);
            long loanBillId = intBill.getLong("loanbillid");
            loanBillIds.add(loanBillId);
            loanIdDateMap.put(loanBillId, intBill.getDate("payintdate"));
            loanIdIndexMap.put(loanBillId, i + 1);
        }

        // Loads all referenced loans in one query. A loan id that returns no bill gets no date
        // check.
        DynamicObject[] loanBills = LoanBillRepository.getLoanBillById(loanBillIds, queryFields);
        for (DynamicObject loanBill : loanBills) {
            long id = loanBill.getLong("id");
            String billNo = loanBill.getString("billno");
            // Subtracting one from the stored row number gives back the entry index, so the plan
            // decision uses this loan's own entry.
            boolean isPayIntByPlan = isPayIntByPlan(entity.getDataEntity(), batchEntryIntBills.get(loanIdIndexMap.get(id) - 1));
            Date lastRepayDate = loanBill.getDate("lastrepaydate");
            // The pay date and the last repay date both go through the same
            // DateUtils.getDataFormat(…, true) call before they are compared.
            Date payIntDate = DateUtils.getDataFormat(loanIdDateMap.get(id), true);
            String dataSource = loanBill.getString("datasource");
            String loanName = CfmBillCommonHelper.getLoanNameByDataSource(dataSource);
            String intName = CfmBillCommonHelper.getIntNameByDataSource(dataSource);
            String repayName = CfmBillCommonHelper.getRepayNameByDataSource(dataSource);
            // 最近还款日期校验
            if (EmptyUtil.isNoEmpty(lastRepayDate) && payIntDate.compareTo(DateUtils.getDataFormat(lastRepayDate, true)) < 0) {
                // Passes six arguments to either message. The plan-based text uses the sixth, the
                // interest name, to ask for the plan to be maintained. The other text has five
                // placeholders, so String.format ignores the extra null.
                String msg = String.format(getMsgByPayIntDate(isPayIntByPlan),
                        loanIdIndexMap.get(id),
                        loanName,
                        billNo,
                        intName,
                        DateUtils.formatString(lastRepayDate, "yyyy-MM-dd"),
                        isPayIntByPlan ? intName : null
                );
                addErrorMessage(entity, msg);
            }

            // 是按还款计划付息，还需要继续判断付息日期
            if (isPayIntByPlan) {
                // 是否存在未执行的还款计划, 存在则判断付息日期 需要小于等于 还款日期中的最小日期
                DynamicObjectCollection repayPlans = loanBill.getDynamicObjectCollection("repayplan_entry");
                // A loan with no plan entries gets no further check.
                if (repayPlans.size() > 0) {
                    // Only plans with an unpaid amount above zero and repay state 0 count as
                    // unexecuted. A paid-off plan or one in any other state is ignored.
                    List<DynamicObject> intPlans = repayPlans.stream().filter(plan -> plan.getBigDecimal("enotrepayamount").compareTo(BigDecimal.ZERO) > 0)
                            .filter(plan -> plan.getInt("repaystate") == 0) //0未执行
                            .collect(Collectors.toList());
                    // All plans are executed or fully paid, so there is no upper bound on the pay
                    // date.
                    if (intPlans.size() == 0) {
                        continue;
                    }
                    // Picks the plan with the earliest expected repayment date, which sets the
                    // latest allowed pay date.
                    DynamicObject intPlanEntry = intPlans.stream().min(Comparator.comparing(plan -> plan.getDate("exrepaymentdate"))).orElseGet(null);
                    Date exRepaymentDate = intPlanEntry.getDate("exrepaymentdate");
                    // Only a pay date strictly after the earliest plan date fails. A pay date on
                    // the same day as the earliest plan passes.
                    if (payIntDate.compareTo(DateUtils.getDataFormat(exRepaymentDate, true)) > 0) {
                        String msg = String.format(getMsgByExRepaymentDate(),
                                loanIdIndexMap.get(id),
                                loanName,
                                billNo,
                                repayName,
                                intName
                        );
                        addErrorMessage(entity, msg);
                    }
                }
            }
        }
    }

    /**
     * Chooses the six-placeholder text for plan-based interest and the five-placeholder text
     * otherwise.
     */
    private String getMsgByPayIntDate(boolean isPayIntByPlan) {
        if (isPayIntByPlan) {
            return ResManager.loadKDString("第%1$s行，%2$s单%3$s %4$s日期必须大于等于最近还款日%5$s，请维护%6$s计划。", "LoanIntBillBatchSaveValidator_4", "tmc-cfm-business");
        }
        return ResManager.loadKDString("第%1$s行，%2$s单%3$s %4$s日期必须大于等于最近还款日%5$s。", "LoanIntBillBatchSaveValidator_2", "tmc-cfm-business");
    }

    /**
     * Placeholders in order: row, loan name, bill number, repay name, interest name.
     */
    private String getMsgByExRepaymentDate() {
        return ResManager.loadKDString("第%1$s行，%2$s单%3$s 有未执行的%4$s计划，不能%5$s。", "LoanIntBillBatchSaveValidator_3", "tmc-cfm-business");
    }
}
