/*
 * Checks the interest-plan rows of each loan bill on save and adds an error message for each bad
 * row. Rows whose intstate is 1 are skipped. Every other row needs an interest date no earlier
 * than the bill's bizdate and not repeated within the bill, an interest amount that is present and
 * within the upper bound, and an interest account unless the data source is an investment source.
 * Messages are built from the resource object chosen by the bill's data source.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>贷款单付息计划保存校验器</p>
 * 1.预计付息日期不能为空
 * 2.预计付息日期不能重复
 * 3.计提金额数值不能大于9999999999999.9999
 */
public class LoanBillInstPlanSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Builds a fresh field list instead of extending the inherited one, so it holds only the
        // header and entry fields this check reads.
        List<String> selector = new ArrayList<>(10);
        selector.add("drawamount");
        selector.add("renewalexpiredate");
        selector.add("expiredate");
        selector.add("datasource");
        selector.add("currency");
        selector.add("interest_entry");
        selector.add("bizdate");
        selector.add("interest_entry.seq");
        selector.add("interest_entry.interestseq");
        selector.add("interest_entry.interesdate");
        selector.add("interest_entry.interestcalamount");
        selector.add("interest_entry.intstate");
        selector.add("interest_entry.intaccount");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // One set is reused for all bills and cleared before each bill, so duplicate dates are
        // found within a single bill's plan, never across bills.
        Set<Date> dateSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBillDO = dataEntity.getDataEntity();
            String dataSource = loanBillDO.getString("datasource");
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
            DynamicObjectCollection instPlans = loanBillDO.getDynamicObjectCollection("interest_entry");
            dateSet.clear();
            for (int i = 0; i < instPlans.size(); i++) {
                DynamicObject instPlan = instPlans.get(i);
                // intstate 为 1 的行不做校验
                if (instPlan.getInt("intstate") != 1) {
                    Date interesDate = instPlan.getDate("interesdate");
                    if (EmptyUtil.isEmpty(interesDate)) {
                        // The message carries the 1-based row position i + 1, so the first row is
                        // reported as 1.
                        addErrorMessage(dataEntity, String.format(bizResource.getLbPreInstDateIsNotnull(), i + 1));
                    } else {
                        Date loanDate = loanBillDO.getDate("bizdate");
                        if (interesDate.compareTo(loanDate) < 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预计付/收息日期必须大于等于放款日期:%s。", "LoanBillInstPlanSaveValidator_01", "tmc-cfm-business"), DateUtils.formatString(loanDate, "yyyy-MM-dd")));
                        }
                        // Set.add returns false when the date is already in the set. For example,
                        // if three rows share one date, the second and third rows each add the
                        // duplicate message.
                        boolean isOk = dateSet.add(interesDate);
                        if (!isOk) {
                            addErrorMessage(dataEntity, bizResource.getLbExInstdateCheck());
                        }
                        // 计提金额数值不能大于9999999999999.9999
                        BigDecimal calInstAmount = instPlan.getBigDecimal("interestcalamount");
                        if (EmptyUtil.isEmpty(calInstAmount)) {
                            addErrorMessage(dataEntity, String.format(bizResource.getLbPreInstAmtIsNotnull(), i + 1));
                        } else if (calInstAmount.compareTo(new BigDecimal("9999999999999.9999")) > 0) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("金额数值不能大于9999999999999.9999。", "LoanBillInstPlanSaveValidator_04",
                                    "tmc-cfm-business"));
                        }
                        DynamicObject intAccount = instPlan.getDynamicObject("intaccount");
                        // The interest account may be left empty only when DataSourceEnum.isInvest
                        // holds for the bill's data source.
                        if (EmptyUtil.isEmpty(intAccount) && !DataSourceEnum.isInvest(dataSource)) {
                            addErrorMessage(dataEntity, String.format(bizResource.getLbPreInstAccountIsNotnull(), i + 1));
                        }
                    }
                }
            }
        }
    }
}
