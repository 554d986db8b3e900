/*
 * Validates submission of a change request against an existing loan. For each apply bill it checks
 * its link to the loan and the contract, its new dates, and the loan's state, and looks for other
 * pending documents on the same loan. It then checks the repayment plan rows, the interest plan
 * rows and the apply date. Each failed check adds an error message to that entity instead of
 * throwing, so one submission can report many problems. The loan is read again by id from the
 * repository, and the stored loan then drives the status, date-change and data-source checks.
 */
package kd.tmc.cfm.business.validate.loanbillapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 借款单变更单提交校验器
 */
public class LoanBillApplySubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the field keys of the apply bill, with its repayment plan and interest plan entries,
     * that the checks below read from each data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(8);
        selector.add("applydate");
        // 变更项信息
        selector.add("startintdate");
        selector.add("expiredate");
        // 基本信息
        selector.add("loanbillno");
        selector.add("loanbill");
        selector.add("datasource");
        selector.add("loancontractbill");
        selector.add("currency");
        selector.add("drawamount");
        selector.add("bizdate");
        selector.add("expiredate");
        selector.add("renewalexpiredate");
        selector.add("term");
        // 还本计划
        selector.add("repayplan_entry");
        selector.add("exrepaymentdate");
        selector.add("exdrawamount");
        selector.add("erepayamount");
        selector.add("repaystate");
        selector.add("seq");
        // 付息/收息计划
        selector.add("interest_entry");
        selector.add("intstate");
        selector.add("interesdate");
        selector.add("interestcalamount");
        selector.add("intaccount");

        return selector;
    }

    /**
     * Builds a list of error messages for each entity in turn; one bad entity does not stop the
     * others from being checked.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            DynamicObject loanContractBill = applyBill.getDynamicObject("loancontractbill");
            DynamicObject loanBill = applyBill.getDynamicObject("loanbill");
            // Nothing else can be checked without both references, so the rest of this entity is
            // skipped.
            if (EmptyUtil.isEmpty(loanContractBill) || EmptyUtil.isEmpty(loanBill)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("合同单据编号为空，请重新选单。",
                        "LoanBillApplySubmitValidator_15", "tmc-cfm-business", new Object[0]));
                continue;
            }

            Date startIntDate = applyBill.getDate("startintdate");
            Date expireDate = applyBill.getDate("expiredate");
            String term = applyBill.getString("term");
            // Later checks need these three values, so when one is missing they are all skipped
            // through the else branch; no contract or loan state is examined.
            if (EmptyUtil.isEmpty(startIntDate) || EmptyUtil.isEmpty(expireDate) || EmptyUtil.isEmpty(term)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("起息日期、到期日期、期限不能为空。",
                        "LoanBillApplySubmitValidator_18", "tmc-cfm-business", new Object[0]));
            } else {
                Date startDate = loanContractBill.getDate("startdate");
                Date endDate = loanContractBill.getDate("enddate");
                // The allowed range includes the contract start date and excludes the end date: a
                // start interest date equal to the contract start passes, but one equal to the
                // contract end fails.
                if (startIntDate.compareTo(startDate) < 0 || startIntDate.compareTo(endDate) >= 0) {
                    //“起息日期”必须大于等于合同开始日，小于合同结束日期。
                    addErrorMessage(dataEntity, ResManager.loadKDString("起息日期必须大于等于合同开始日，小于合同结束日期。",
                            "LoanBillApplySubmitValidator_0", "tmc-cfm-business", new Object[0]));
                }
                //1、校验借款是否已审核、已确认且已支用
                String loanBillNo = applyBill.getString("loanbillno");
                Long loanBillId = loanBill.getLong("id");
                // Replaces the referenced object with a full load from the repository, so the
                // later status, draw type, voucher and date fields come from the stored loan.
                // checkRepayPlanEntry still reads the apply bill's own loan reference.
                loanBill = LoanBillRepository.getLoanBillById(loanBillId);
                // Both conditions must hold: the loan must be confirmed and audited. Failing
                // either one adds the same message, naming the loan bill number.
                if (!ConfirmStatusEnum.isYetconfirm(loanBill.getString("confirmstatus")) || !BillStatusEnum.isAudit(loanBill.getString("billstatus"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s未审核或未确认，不允许变更。",
                            "LoanBillApplySubmitValidator_1", "tmc-cfm-business", new Object[]{loanBillNo}));
                }
                String dataSource = loanBill.getString("datasource");
                BizResourceFactory bizResourceFactory = new BizResourceFactory();
                // The resource object supplies message texts chosen by the loan's data source. The
                // draw-status and plan-row checks below use it.
                AbstractBizResource bizResource = bizResourceFactory.getBizResource(dataSource);
                // Only a loan that is fully drawn or partly paid may be changed.
                if (!DrawTypeEnum.isDrawed(loanBill.getString("drawtype")) && !DrawTypeEnum.isPartpayment(loanBill.getString("drawtype"))) {
                    addErrorMessage(dataEntity, bizResource.getLoanStatusByApply());
                }
                //2、是否存在未处理的变更单据
                DynamicObject onWayApply = LoanBillApplyHelper.queryOnWayApplyById(loanBillId, applyBill.getLong("id"));
                if (EmptyUtil.isNoEmpty(onWayApply)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s存在未审核或非已办理的变更单据%2$s，请先处理。",
                            "LoanBillApplySubmitValidator_2", "tmc-cfm-business", new Object[]{loanBillNo,
                                    onWayApply.getString("billno")}));
                }
                //3、是否存在未审核的付息/收息批量单据
                DynamicObject onWayPayIntBatch = LoanBillApplyHelper.queryOnWayPayIntBatch(loanBillId);
                if (EmptyUtil.isNoEmpty(onWayPayIntBatch)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s存在未审核的批量付息/收息单%2$s，请先处理。",
                            "LoanBillApplySubmitValidator_3", "tmc-cfm-business", new Object[]{loanBillNo,
                                    onWayPayIntBatch.getString("billno")}));
                }
                //4、存在未入账的付息/收息单据
                DynamicObject onWayPayInt = LoanBillApplyHelper.queryOnWayPayInt(loanBillId);
                if (EmptyUtil.isNoEmpty(onWayPayInt)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s存在未审核或未确认的付息/收息单%2$s，请先处理。",
                            "LoanBillApplySubmitValidator_4", "tmc-cfm-business", new Object[]{loanBillNo,
                                    onWayPayInt.getString("billno")}));
                }
                //5、存在未审核的批量付息/收息预提单据
                DynamicObject onWayPreIntBatch = LoanBillApplyHelper.queryOnWayPreIntBatch(loanBillId);
                if (EmptyUtil.isNoEmpty(onWayPreIntBatch)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s存在未审核的批量付息/收息预提单%2$s，请先处理。",
                            "LoanBillApplySubmitValidator_5", "tmc-cfm-business", new Object[]{loanBillNo,
                                    onWayPreIntBatch.getString("billno")}));
                }
                //6、存在未入账的付息/收息预提单据
                DynamicObject onWayPreInt = LoanBillApplyHelper.queryOnWayPreInt(loanBillId);
                if (EmptyUtil.isNoEmpty(onWayPreInt)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s存在未审核或未确认的付息/收息预提单%2$s，请先处理。",
                            "LoanBillApplySubmitValidator_6", "tmc-cfm-business", new Object[]{loanBillNo,
                                    onWayPreInt.getString("billno")}));
                }
                //7、存在未入账的还本/本金收回单据
                DynamicObject onWayRepay = LoanBillApplyHelper.queryOnWayRepay(loanBillId);
                if (EmptyUtil.isNoEmpty(onWayRepay)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s存在未审核或未确认的还款/本金收回单%2$s，请先处理。",
                            "LoanBillApplySubmitValidator_7", "tmc-cfm-business", new Object[]{loanBillNo,
                                    onWayRepay.getString("billno")}));
                }
                //8、存在待办的利率调整单
                DynamicObject onWayAdjust = LoanBillApplyHelper.queryOnWayAdjust(loanBillId);
                if (EmptyUtil.isNoEmpty(onWayAdjust)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s存在未审核的利率调整单%2$s，请先处理。",
                            "LoanBillApplySubmitValidator_8", "tmc-cfm-business", new Object[]{loanBillNo,
                                    onWayAdjust.getString("billno")}));
                }
                //9、存在待办的展期单
                DynamicObject onWayExtend = LoanBillApplyHelper.queryOnWayExtend(loanBillId);
                if (EmptyUtil.isNoEmpty(onWayExtend)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s存在未审核或未确认的展期单%2$s，请先处理。",
                            "LoanBillApplySubmitValidator_9", "tmc-cfm-business", new Object[]{loanBillNo,
                                    onWayExtend.getString("billno")}));
                }
                //10、检查起息日期、到期日期是否变更
                checkDateChange(dataEntity, loanBill, applyBill, loanBillNo);

                //11、检查还本计划预计还款日期是否大于放款日期、小于等于变更后的到期日期
                checkRepayPlanEntry(dataEntity, applyBill, bizResource);

                //12、检查付息计划预计付息日期是否大于等于放款日期，以及金额、账户
                checkInstPlanEntry(dataEntity, applyBill, bizResource, dataSource);

                // 校验申请日期
                checkApplyDate(dataEntity, applyBill, loanBillNo);
            }
        }
    }

    /**
     * Runs only when the start interest date or the expiry date actually differs. A loan that
     * already has a voucher, a repayment, an interest payment or accrual, or a renewal expiry date
     * cannot have those dates moved.
     */
    private void checkDateChange(ExtendedDataEntity dataEntity, DynamicObject loanBill, DynamicObject applyBill, String loanBillNo) {
        if (isDateChange(loanBill, applyBill)) {
            //起息日期或到期日期变更时，借款已生成凭证、已还款、已付息/预提或已展期的不允许变更
            if (loanBill.getBoolean("isvoucher")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据%s已经生成凭证，不允许变更起息日期或到期日期。",
                        "LoanBillApplySubmitValidator_10", "tmc-cfm-business", new Object[]{loanBillNo}));
            }
            if (!EmptyUtil.isEmpty(loanBill.getDate("lastrepaydate"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据%s已经还款/本金收回，不允许变更起息日期或到期日期。",
                        "LoanBillApplySubmitValidator_11", "tmc-cfm-business", new Object[]{loanBillNo}));
            }
            // Interest payment and accrual are reported as alternatives: a loan with both dates
            // set only gets the interest-payment message.
            if (!EmptyUtil.isEmpty(loanBill.getDate("endinstdate"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据%s已经付息/收息，不允许变更起息日期或到期日期。",
                        "LoanBillApplySubmitValidator_12", "tmc-cfm-business", new Object[]{loanBillNo}));
            } else if (!EmptyUtil.isEmpty(loanBill.getDate("endpreinstdate"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据%s已经预提，不允许变更起息日期或到期日期。",
                        "LoanBillApplySubmitValidator_13", "tmc-cfm-business", new Object[]{loanBillNo}));
            }
            if (EmptyUtil.isNoEmpty(loanBill.getDate("renewalexpiredate"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据%s已经展期，不允许变更起息日期或到期日期。",
                        "LoanBillApplySubmitValidator_14", "tmc-cfm-business", new Object[]{loanBillNo}));
            }
        }
    }

    /**
     * Returns true when either date differs from the loan's stored value. compareTo on Date
     * compares exact instants, so a time-of-day difference also counts as a change.
     */
    private boolean isDateChange(DynamicObject loanBill, DynamicObject applyBill) {
        Date startIntDate = loanBill.getDate("startintdate");
        Date expireDate = loanBill.getDate("expiredate");
        Date applyStartIntDate = applyBill.getDate("startintdate");
        Date applyExpireDate = applyBill.getDate("expiredate");
        return startIntDate.compareTo(applyStartIntDate) != 0 || expireDate.compareTo(applyExpireDate) != 0;
    }

    /**
     * Each repayment row needs an expected date and an expected amount. A row that is not yet paid
     * must have a date after the draw date and on or before the expiry date. The row amounts must
     * add up to the draw amount.
     */
    private void checkRepayPlanEntry(ExtendedDataEntity dataEntity, DynamicObject applyBill, AbstractBizResource bizResource) {
        DynamicObjectCollection repayPlans = applyBill.getDynamicObjectCollection("repayplan_entry");
        Date bizDate = applyBill.getDate("bizdate");
        Date expireDate = applyBill.getDate("expiredate");
        Date extendDate = applyBill.getDate("renewalexpiredate");
        // 最近还款日
        DynamicObject loanBill = applyBill.getDynamicObject("loanbill");
        Date lastRepayDate = loanBill.getDate("lastrepaydate");
        // When a renewal expiry date is set, it becomes the upper bound for expected repayment
        // dates instead of the original expiry date.
        if (EmptyUtil.isNoEmpty(extendDate)){
            expireDate = extendDate;
        }
        BigDecimal totalExDrawAmount = BigDecimal.ZERO;
        for (int i = 0; i < repayPlans.size(); i++) {
            DynamicObject repayPlan = repayPlans.get(i);
            Date exRepaymentDate = repayPlan.getDate("exrepaymentdate");
            // Row numbers in messages are 1-based (i + 1). A missing date ends the whole method,
            // so later rows and the total check are not evaluated.
            if (EmptyUtil.isEmpty(exRepaymentDate)) {
                addErrorMessage(dataEntity, String.format(bizResource.getExRepaymentDateNull(), i + 1));
                return;
            }
            BigDecimal exDrawAmount =  repayPlan.getBigDecimal("exdrawamount");
            BigDecimal repayAmount =  repayPlan.getBigDecimal("erepayamount");
            if (EmptyUtil.isEmpty(exDrawAmount)) {
                addErrorMessage(dataEntity, bizResource.getLbPreAmtIsNotnull());
            }
            // 还本计划页签还款金额校验
            DynamicObject currency = applyBill.getDynamicObject("currency");
            // The message shows the repay amount rounded HALF_UP to the currency's precision. For
            // example, 100.005 with precision 2 is shown as 100.01. No message is added when the
            // currency is missing.
            if (EmptyUtil.isNoEmpty(repayAmount) && repayAmount.compareTo(exDrawAmount) > 0 && EmptyUtil.isNoEmpty(currency)) {
                BigDecimal newRepayAmount = repayAmount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                addErrorMessage(dataEntity, String.format(bizResource.getLbPreAmtIsLessYetAmt(), i + 1, newRepayAmount));
            }
            // Paid rows still count toward the total; only their date checks are skipped.
            totalExDrawAmount = totalExDrawAmount.add(exDrawAmount);
            if(!RepayStateEnum.isPayed(repayPlan.getString("repaystate"))){
                // The window is open at the draw date and closed at the expiry date. A row dated
                // on the draw date fails, and a row dated on the expiry date passes.
                if (exRepaymentDate.compareTo(bizDate) <= 0 ||  exRepaymentDate.compareTo(expireDate) > 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("预计还款/本金收回日期必须大于放款日期:%1$s，小于等于到期日期:%2$s。",
                            "LoanBillApplySubmitValidator_16", "tmc-cfm-business", new Object[]{DateUtils.formatString(bizDate, "yyyy-MM-dd"),
                                    DateUtils.formatString(expireDate, "yyyy-MM-dd")}));
                }
                // A row dated the same day as the last recorded repayment passes; only earlier
                // dates fail.
                if(EmptyUtil.isNoEmpty(lastRepayDate) && exRepaymentDate.compareTo(lastRepayDate) < 0){
                    //预计还款/本金收回日期必须大于等于最近还款日:%1$s。
                    addErrorMessage(dataEntity, ResManager.loadKDString("预计还款/本金收回日期必须大于等于最近还款日:%1$s。",
                            "LoanBillApplySubmitValidator_19", "tmc-cfm-business", new Object[]{DateUtils.formatString(lastRepayDate, "yyyy-MM-dd")}));
                }
            }
        }
        // compareTo ignores scale, so a total of 100.0 matches a draw amount of 100.00. Any other
        // difference, even a small one, adds the error.
        if(totalExDrawAmount.compareTo(applyBill.getBigDecimal("drawamount")) != 0){
            addErrorMessage(dataEntity, bizResource.getLbExdrawamountCheck());
        }
    }

    /**
     * Checks each interest plan row that is not in state 1. The row needs a date on or after the
     * draw date, a date not used by another checked row, an amount within the cap, and an account
     * unless the loan comes from the invest data source.
     */
    private void checkInstPlanEntry(ExtendedDataEntity dataEntity, DynamicObject applyBill, AbstractBizResource bizResource, String dataSource) {
        // 付息计划
        DynamicObjectCollection instPlans = applyBill.getDynamicObjectCollection("interest_entry");
        Date bizDate = applyBill.getDate("bizdate");
        Set<Date> dateSet = new HashSet<>(16);
        for (int i = 0; i < instPlans.size(); i++) {
            DynamicObject instPlan = instPlans.get(i);
            // Rows in state 1 are skipped entirely: they are not date-checked, and their dates are
            // not added to the duplicate set.
            if (instPlan.getInt("intstate") == 1) {
                continue;
            }
            Date interesDate = instPlan.getDate("interesdate");
            if(EmptyUtil.isEmpty(interesDate)){
                addErrorMessage(dataEntity, String.format(bizResource.getLbPreInstDateIsNotnull(), i + 1));
                // Without a date the remaining checks for this row cannot run, so the loop moves
                // on to the next row.
                continue;
            }
            if (interesDate.compareTo(bizDate) < 0) {
                // 预计付/收息日期必须大于等于放款日期:%s。
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预计付/收息日期必须大于等于放款日期:%s。",
                        "LoanBillInstPlanSaveValidator_01", "tmc-cfm-business", new Object[0]), DateUtils.formatString(bizDate, "yyyy-MM-dd")));
            }
            // Set.add returns false when an equal Date is already present. Every repeated date
            // after the first one adds the duplicate-date error again.
            boolean canAdd = dateSet.add(interesDate);
            if (!canAdd) {
                addErrorMessage(dataEntity, bizResource.getLbExInstdateCheck());
            }
            BigDecimal calInstAmount = instPlan.getBigDecimal("interestcalamount");
            if(EmptyUtil.isEmpty(calInstAmount)){
                addErrorMessage(dataEntity, String.format(bizResource.getLbPreInstAmtIsNotnull(), i + 1));
            } else if (calInstAmount.compareTo(new BigDecimal("9999999999999.9999")) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("金额数值不能大于9999999999999.9999。",
                        "LoanBillInstPlanSaveValidator_04", "tmc-cfm-business", new Object[0]));
            }
            DynamicObject intAccount = instPlan.getDynamicObject("intaccount");
            // dataSource comes from the reloaded loan. Invest-sourced loans do not require an
            // interest account on each row.
            if(EmptyUtil.isEmpty(intAccount) && !DataSourceEnum.isInvest(dataSource)){
                addErrorMessage(dataEntity, String.format(bizResource.getLbPreInstAccountIsNotnull(), i + 1));
            }
        }
    }

    /**
     * For a loan that has been changed before, the new apply date must be strictly later than the
     * apply date of the previous handled change.
     */
    private void checkApplyDate(ExtendedDataEntity dataEntity, DynamicObject applyBill, String loanBillNo) {
        // 多次变更的变更单申请日期校验
        DynamicObjectCollection applyBills = QueryServiceHelper.query("cfm_apply_loanbill", "applydate",
                new QFilter[]{new QFilter("loanbillno", "=", loanBillNo)
                        .and("bizstatus", "=", ApplyBusinessStatusEnum.HANDED.getValue())},
                "modifytime desc", 1);
        // With no handled change request on record there is nothing to compare, so a first-time
        // change always passes.
        if (EmptyUtil.isEmpty(applyBills)) {
            return;
        }
        Date applyDate = applyBill.getDate("applydate");
        Date lastApplyDate = applyBills.get(0).getDate("applydate");
        // If either apply date is missing, the comparison is skipped and no error is added.
        if (EmptyUtil.isEmpty(applyDate) || EmptyUtil.isEmpty(lastApplyDate)) {
            return;
        }
        // An apply date equal to the previous one fails, just like an earlier one.
        if (applyDate.compareTo(lastApplyDate) <= 0) {
            // 申请日期必须大于上次申请日期:%1$s。
            addErrorMessage(dataEntity, ResManager.loadKDString("申请日期必须大于上次申请日期:%1$s。",
                    "LoanBillApplySubmitValidator_17", "tmc-cfm-business", new Object[]{DateUtils.formatString(lastApplyDate, "yyyy-MM-dd")}));
        }
    }
}
