/*
 * Checks loan bills at save in three stages: field checks on each bill, then a check for other
 * once-drawn loans under the same contract, then a running check of each contract's undrawn
 * amount. Each stage gets only the bills that passed the stage before it, so a bill gets at most
 * one error per stage. Failures are recorded through addErrorMessage, usually with a message
 * resource picked by the bill's datasource. Nothing is checked when the byInit option is "true".
 */
package kd.tmc.cfm.business.validate.loanbill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.DrawWayEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.LoanContractBillRepository;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Save validator for loan bills. It writes no state between stages; each stage works only on the
 * list returned by the stage before it.
 */
public class LoanBillSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Returns the bill property keys that the checks below read, including entry fields written as
     * entry.field paths.
     */
    @Override
    public List<String> getSelector() {

        List<String> sic = new ArrayList<>(20);
        sic.add("contractbillno");
        sic.add("drawtype");
        sic.add("ratedeadline");
        sic.add("ratesign");
        sic.add("ratefloatpoint");
        sic.add("rateadjuststyle");
        sic.add("rateadjustdate");
        sic.add("rateadjustcycle");
        sic.add("rateadjustcycletype");
        sic.add("renewalinterestrate");
        sic.add("amount");
        sic.add("drawamount");
        sic.add("notdrawamount");
        sic.add("interesttype");
        sic.add("referencerate");
        sic.add("clientorg");
        sic.add("repaymentway");
        sic.add("stageplan");
        sic.add("ratetype");
        sic.add("renewalinteresttype");
        sic.add("renewalexpiredate");
        sic.add("expiredate");
        sic.add("bizdate");
        sic.add("datasource");
        sic.add("loantype");
        sic.add("loaneracctbank");
        sic.add("accountbank");
        sic.add("productfactory");
        sic.add("creditortype");
        sic.add("ratehistory_entry");   // 利率变更表体

        sic.add("createtime");
        sic.add("isinit");
        sic.add("loancontractbill");
        sic.add("interestsettledplan");

        sic.add("startintdate");//起息日期
        sic.add("loantype");
        sic.add("startloanrate");
        sic.add("loanrate");
        sic.add("exdrawamount");
        sic.add("sourcebillid");
        sic.add("drawway");
        sic.add("settleintmode");
        sic.add("currency");
        sic.add("iscycleloan");
        sic.add("underwriter_entry");

        // 债券
        sic.add("interest_entry.seq");
        sic.add("interest_entry.interestseq");
        sic.add("interest_entry.interesdate");
        sic.add("underwriter_entry.e_underwritertype");
        sic.add("underwriter_entry.e_isbookrunner");
        sic.add("underwriter_entry.e_underwriteratio");
        sic.add("underwriter_entry.e_underwriteamount");
        sic.add("underwriter_entry.e_underwriter");
        sic.add("eassrcid");
        sic.add("banksyndicate_entry.e_shareamount");
        sic.add("issofrrate");
        sic.add("iscallcompint");
        sic.add("intcalmethod");
        sic.add("workcalendar");
        sic.add("rateresetadjustrule");
        sic.add("drawapplybill");
        sic.add("payedintamount");

        //金额校验
        sic.add("settleintmode");
        sic.add("convertdrawamt");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // The option value is compared as the string "true", so any other value, or the "false"
        // default when the option is absent, runs every check.
        if ("true".equals(this.getOption().getVariableValue("byInit", "false"))) {
            return;
        }
        // Runs the head checks first. The later stages query the database, so bills that already
        // failed here never reach them.
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntitys);
        //非循环授信支用方式为一次支用的贷款合同下不形成多条一次支用的贷款单
        dataEntityList = validateDrawOnceDuplicate(dataEntityList);
        //可提取金额校验
        dataEntityList = amountValidator(dataEntityList);
    }

    /**
     * @Description 非循环授信支用方式为一次支用的贷款合同下不形成多条一次支用的贷款单
     */
    private List<ExtendedDataEntity> validateDrawOnceDuplicate(List<ExtendedDataEntity> dataEntitys) {
        // An empty or null list is returned as it is, which also keeps the get(0) below from
        // failing.
        if (EmptyUtil.isEmpty(dataEntitys)) {
            return dataEntitys;
        }
        // The entity name is taken from the first bill only, so the batch is treated as one bill
        // type when the error resource is chosen below.
        String entityName = dataEntitys.get(0).getDataEntity().getDataEntityType().getName();
        // 过滤出支用方式为一次支用的合同id
        Set<Long> onceDrawContrIds = dataEntitys.stream()
                .filter(d -> DrawWayEnum.ONCE.getValue().equals(d.getDataEntity().getString("drawway")))
                .map(d -> d.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
        // If no bill in the batch draws once, no query is run and every bill passes.
        if (EmptyUtil.isEmpty(onceDrawContrIds)) {
            return dataEntitys;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        // Finds stored ifm_loanbill rows that draw once and belong to any of the collected
        // contracts, including the rows of the bills being saved.
        QFilter loanBillContractFilter = new QFilter("sourcebillid", "in", onceDrawContrIds);
        QFilter loanExistFilter = new QFilter("drawway", "=", DrawWayEnum.ONCE.getValue()).and(loanBillContractFilter);
        DynamicObjectCollection allExistLoans = QueryServiceHelper.query("ifm_loanbill",
                "id,sourcebillid,drawtype,settlestatus, datasource", new QFilter[]{loanExistFilter});
        // Groups the stored once-draw loans by contract id so each bill can look up its contract's
        // loans in one step.
        Map<Long, Set<DynamicObject>> contractIdLoanMap = new HashMap<>(onceDrawContrIds.size());
        List<Long> loanBillContrIds = new ArrayList<>(allExistLoans.size());
        for (DynamicObject loan : allExistLoans) {
            Long contractId = loan.getLong("sourcebillid");
            loanBillContrIds.add(contractId);
            Set<DynamicObject> loanSet = contractIdLoanMap.computeIfAbsent(contractId, k -> new HashSet<>(5));
            loanSet.add(loan);
        }

        // Of the contracts that already have once-draw loans, finds those marked as cycle loans.
        // Closed-out loans on these contracts do not block a new once-draw loan.
        QFilter cycleLoanQF = new QFilter("iscycleloan", "=", Boolean.TRUE);
        cycleLoanQF.and("id", "in", loanBillContrIds);
        DynamicObjectCollection cycleLoanContract = QueryServiceHelper.query("ifm_loancontractbill", "id", cycleLoanQF.toArray());
        Set<Long> cycleLoanContrIds = new HashSet<>(cycleLoanContract.size());
        for (DynamicObject contrDO : cycleLoanContract) {
            cycleLoanContrIds.add(contrDO.getLong("id"));
        }

        // Each bill is looked up by its contract id, whatever its own draw way is. A bill whose
        // contract has no stored once-draw loan passes.
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            Long contractId = loanBill.getLong("sourcebillid");
            Long currentLoanId = loanBill.getLong("id");
            Set<DynamicObject> existLoans = contractIdLoanMap.get(contractId);
            if (EmptyUtil.isEmpty(existLoans)) {
                dataEntityList.add(dataEntity);
                continue;
            }
            boolean isBreak = false;
            for (DynamicObject existLoan : existLoans) {
                // Skips the stored copy of the bill being saved, so re-saving an existing bill
                // does not conflict with itself.
                if (Long.valueOf(existLoan.getLong("id")).equals(currentLoanId)) {
                    continue;
                }
                // Example: if contract 7 is a cycle loan and its only other loan has a closeout
                // draw type, the loop ends with no error and the bill passes.
                if (DrawTypeEnum.isCloseout(existLoan.getString("drawtype")) && cycleLoanContrIds.contains(contractId)) {
                    continue;
                }
                // For ifm_loanbill, the IFM message is used unless the conflicting loan is from a
                // non-IFM source and its settle status is not ACCEPT. In that case the CFM message
                // is used. Every other entity uses the CFM message.
                if ("ifm_loanbill".equals(entityName)) {
                    if (!DataSourceEnum.isIfm(existLoan.getString("datasource"))
                            && !SettleCenterStatusEnum.ACCEPT.getValue().equals(existLoan.getString("settlestatus"))) {
                        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(DataSourceEnum.CFM.getValue());
                        addErrorMessage(dataEntity, bizResource.getCbOnlyOnceLoan());
                        isBreak = true;
                    } else {
                        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(DataSourceEnum.IFM.getValue());
                        addErrorMessage(dataEntity, bizResource.getCbOnlyOnceLoan());
                        isBreak = true;
                    }
                } else {
                    AbstractBizResource bizResource = new BizResourceFactory().getBizResource(DataSourceEnum.CFM.getValue());
                    addErrorMessage(dataEntity, bizResource.getCbOnlyOnceLoan());
                    isBreak = true;

                }
                // Stops at the first conflicting loan, so a bill gets only one duplicate error.
                break;
            }
            // Bills with a duplicate error are left out of the returned list and do not reach the
            // amount check.
            if (isBreak) {
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /***
     * @描述：日期校验
     */
    private boolean validateDate(ExtendedDataEntity dataEntity) {
        // Reads the contract from the loancontractbill reference, not from the sourcebillid lookup
        // used elsewhere. The check is skipped when that reference or bizdate is empty.
        DynamicObject loanBill = dataEntity.getDataEntity();
        DynamicObject contractBill = loanBill.getDynamicObject("loancontractbill");
        Date loanDate = loanBill.getDate("bizdate");
        // 如果存在关联的合同单且放款日期不为空则进行校验
        if (EmptyUtil.isNoEmpty(contractBill) && EmptyUtil.isNoEmpty(loanDate)) {
            Date contractStartDate = contractBill.getDate("startdate");
            Date contractEndDate = contractBill.getDate("enddate");
            // The contract start date is passed through DateUtils.getDataFormat before the
            // comparison. A loan date equal to the resulting date passes.
            Date transContractDate = DateUtils.getDataFormat(contractStartDate, true);

            // 非债券时，放款日期不能早于合同起始日期，可以等于合同起始日期
            if (loanDate.before(transContractDate) && !LoanBillHelper.isBond(loanBill)) {
                addErrorMessage(dataEntity, getBizResource(loanBill).getLoanDateBeforeStartDate());
                return false;
            }
            // A renewal expiry date on the contract replaces its end date as the upper bound. A
            // loan date on that bound passes, and one day after it fails.
            Date renewalExpiredate = contractBill.getDate("renewalexpiredate");
            if (EmptyUtil.isNoEmpty(renewalExpiredate)) {
                contractEndDate = renewalExpiredate;
            }
            if (EmptyUtil.isNoEmpty(contractEndDate) && loanDate.after(contractEndDate)) {
                addErrorMessage(dataEntity, getBizResource(loanBill).getLoanDateAfterEndDate());
                return false;
            }
        }
        return true;
    }

    /***
     * @描述：还款方式校验
     */
    private boolean validateRepaymentWay(ExtendedDataEntity dataEntity) {
        // Has two independent checks. The first applies only when there is no product factory or
        // the factory has iscallint set.
        DynamicObject loanBill = dataEntity.getDataEntity();
        DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
        String repaymentWay = loanBill.getString("repaymentway");
        if (EmptyUtil.isEmpty(productFactory) || productFactory.getBoolean("iscallint")) {
            // These three repayment ways need an interest settlement plan when interest is settled
            // in the gdpljx mode.
            List<String> intPlanWays = Lists.newArrayList(RepaymentWayEnum.bqhbdqhx.getValue(), RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.zdyhk.getValue());
            if (intPlanWays.contains(repaymentWay)) {
                DynamicObject settleIntPlan = loanBill.getDynamicObject("interestsettledplan");
                String settleMode = loanBill.getString("settleintmode");
                String interestType = loanBill.getString("interesttype");
                // True when either the start rate or the loan rate is non-zero. The comparison
                // uses compareTo, so 0 and 0.00 both count as zero.
                boolean isNot0Rate = BigDecimal.ZERO.compareTo(loanBill.getBigDecimal("startloanrate")) != 0 || BigDecimal.ZERO.compareTo(loanBill.getBigDecimal("loanrate")) != 0;
                // A floating rate always needs the plan, while a fixed rate needs it only when
                // isNot0Rate is true. Bond bills on the save operation are exempt.
                if ((InterestTypeEnum.isFloat(interestType) || (!InterestTypeEnum.isFloat(interestType)&& isNot0Rate))
                        && SettleIntModeEnum.gdpljx.getValue().equals(settleMode) && EmptyUtil.isEmpty(settleIntPlan) && !isLoanBondSaveOp(loanBill)) {
                    addErrorMessage(dataEntity, getBizResource(loanBill).getInterestSettledPlanNotNull());
                    return false;
                }
            }
        }
        // This list shares dqhbdqhx with the one above, so that repayment way can fail either
        // check. Any of these three ways needs a stage plan, whatever the product factory is.
        List<String> repayWays = Lists.newArrayList(RepaymentWayEnum.dqhblsbq.getValue(), RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.debx.getValue());
        if (repayWays.contains(repaymentWay) && EmptyUtil.isEmpty(loanBill.getDynamicObject("stageplan"))) {
            addErrorMessage(dataEntity, getBizResource(loanBill).getStagePlanNotNull());
            return false;
        }
        return true;
    }

    private boolean isLoanBondSaveOp(DynamicObject loanBill) {
        // True only for a bond bill on the operation key "save". Other operations on bonds still
        // run the checks that use this exemption.
        return StringUtils.equals(getOperateKey(), "save") && LoanBillHelper.isBond(loanBill);
    }

    /***
     * @描述：支用金额校验
     */
    private boolean validateAmt(ExtendedDataEntity dataEntity, DynamicObject contractBill) {
        DynamicObject loanBill = dataEntity.getDataEntity();
        // 债券保存时不校验
        if (!isLoanBondSaveOp(loanBill) && EmptyUtil.isEmpty(loanBill.getBigDecimal("drawamount"))) {
            AbstractBizResource bizResource = getBizResource(loanBill);
            String zeroAmtMsg = bizResource.getLbDrawamountZeroChecksum();
            // Chooses the message from the contract's drawdown plan. If the contract has plan rows
            // but none has e_drawstate "0", the no-plan message replaces the zero-amount message.
            // With no contract or no plan rows, the zero-amount message is kept.
            DynamicObjectCollection drawPlans = contractBill == null ? null : contractBill.getDynamicObjectCollection("drawdownplan_entry");
            if (EmptyUtil.isNoEmpty(drawPlans)) {
                Optional<DynamicObject> firstPlan = drawPlans.stream().filter(v -> "0".equals(v.getString("e_drawstate"))).findFirst();
                zeroAmtMsg = !firstPlan.isPresent() ? bizResource.getNoDrawPlanAndAmountNull() : zeroAmtMsg;
            }
            addErrorMessage(dataEntity, zeroAmtMsg);
            return false;
        }
        return true;
    }

    /***
     * @描述：金额校验
     */
    private List<ExtendedDataEntity> amountValidator(List<ExtendedDataEntity> dataEntitys){
        if (EmptyUtil.isEmpty(dataEntitys)) {
            return dataEntitys;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        // 合同单维度的贷款单集合
        Map<Long, List<ExtendedDataEntity>> contractMap = dataEntitys.stream().collect(Collectors.groupingBy(d -> d.getDataEntity().getLong("loancontractbill.id")));
        // Loads the undrawn amount for every contract in one call.
        Map<Long, ContractBillAmountSumDTO> canDrawAmountMap = LoanContractBillRepository.getContractBillDrawAmountSum(new ArrayList<>(contractMap.keySet()));
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : contractMap.entrySet()) {
            List<ExtendedDataEntity> loanBillList = entry.getValue();
            ContractBillAmountSumDTO sumDTO = canDrawAmountMap.get(entry.getKey());
            // A contract with no amount summary gets no amount check, and its bills are not added
            // to the returned list.
            if (sumDTO == null) {
                continue;
            }
            // The balance is reduced by each bill's convertdrawamt in turn. A bill that would make
            // it negative gets an error and its amount is added back. Example: with 100 undrawn
            // and bills of 60, 50 and 30, the remainders are 40, then -10 (error, restored to 40),
            // then 10, so the 50 bill alone fails.
            BigDecimal canDrawAmount = sumDTO.getUnDrawAmt();
            for (ExtendedDataEntity dataEntity : loanBillList) {
                DynamicObject loanBill = dataEntity.getDataEntity();
                canDrawAmount = canDrawAmount.subtract(loanBill.getBigDecimal("convertdrawamt"));
                if (canDrawAmount.compareTo(BigDecimal.ZERO) < 0) {
                    AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBill.getString("datasource"));
                    addErrorMessage(dataEntity, bizResource.getLbLessThanNotDrawAmountCheck());
                    canDrawAmount = canDrawAmount.add(loanBill.getBigDecimal("convertdrawamt"));
                    continue;
                }
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * @Description 浮动相关字段校验
     */
    private boolean validateFloatRate(ExtendedDataEntity dataEntity) {
        DynamicObject loanBill = dataEntity.getDataEntity();
        DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
        // A product factory with iscallint off skips all rate checks. A missing factory does not.
        if (EmptyUtil.isNoEmpty(productFactory) && !productFactory.getBoolean("iscallint")) {
            return true;
        }
        // Fixed-rate bills need none of the float fields.
        if (!InterestTypeEnum.isFloat(loanBill.getString("interesttype"))) {
            return true;
        }
        AbstractBizResource bizResource = getBizResource(loanBill);
        // The float-field checks run in order and stop at the first failure, so only one missing
        // field is reported at a time.
        if (EmptyUtil.isEmpty(loanBill.getDynamicObject("referencerate"))) {
            addErrorMessage(dataEntity, bizResource.getReferenceRateNotNull());
            return false;
        }
        if (EmptyUtil.isEmpty(loanBill.getString("rateadjuststyle"))) {
            addErrorMessage(dataEntity, bizResource.getRateAdjustStyleNotNull());
            return false;
        }
        // A sign is needed only when a float point is given. A sign without a point passes.
        if (EmptyUtil.isNoEmpty(loanBill.getBigDecimal("ratefloatpoint")) && EmptyUtil.isEmpty(loanBill.getString("ratesign"))) {
            addErrorMessage(dataEntity, bizResource.getRatesignNotNull());
            return false;
        }
        // Only the cyclic adjust style needs an adjust date, a cycle length and a cycle type.
        if (RateAdjustStyleEnum.isCycle(loanBill.getString("rateadjuststyle"))) {
            Date rateAdjustDate = loanBill.getDate("rateadjustdate");
            if (EmptyUtil.isEmpty(rateAdjustDate)) {
                addErrorMessage(dataEntity, bizResource.getRateadjustDateNotNull());
                return false;
            }
            Date endDate = loanBill.getDate("expiredate");
            // The adjust date must fall strictly before expiredate. A date equal to expiry fails.
            if (rateAdjustDate.compareTo(endDate) >= 0) {
                addErrorMessage(dataEntity, bizResource.getLoanRateadjustDateRange());
                return false;
            }
            // SOFR利率时，调息日不能晚于起息日
            if (LoanBillHelper.isSofr(loanBill) && rateAdjustDate.compareTo(loanBill.getDate("startintdate")) > 0) {
                addErrorMessage(dataEntity, bizResource.getSofrLoanRateadjustDateRange());
                return false;
            }
            if (EmptyUtil.isEmpty(loanBill.getBigDecimal("rateadjustcycle")) || EmptyUtil.isEmpty(loanBill.getString("rateadjustcycletype"))) {
                addErrorMessage(dataEntity, bizResource.getRateAdjustCycleNotNull());
                return false;
            }
        }
        return true;
    }

    /***
    * @描述：债券时，校验簿记管理人、承销商、承销金额及承销比例
    */
    private boolean validateUnderwriter(ExtendedDataEntity dataEntity) {
        DynamicObject loanBill = dataEntity.getDataEntity();
        // Non-bond bills and bonds with no underwriter rows pass without checks.
        if (!LoanBillHelper.isBond(loanBill))
            return true;
        DynamicObjectCollection underwriterEntrys = loanBill.getDynamicObjectCollection("underwriter_entry");
        if (underwriterEntrys.isEmpty())
            return true;
        // Counts rows marked as bookrunner. Zero or one passes, and two or more fail.
        long isbookrunnerCount = underwriterEntrys.stream().filter(v -> v.getBoolean("e_isbookrunner")).count();
        if (isbookrunnerCount > 1) {
            addErrorMessage(dataEntity, ResManager.loadKDString("簿记管理人只能有一个。", "LoanBillSaveValidator_0", "tmc-cfm-business"));
            return false;
        }
        BigDecimal contractAmount = loanBill.getBigDecimal("amount");
        BigDecimal uwAmtSum = BigDecimal.ZERO;
        BigDecimal uwRatioSum = BigDecimal.ZERO;
        // Each row must have an underwriter and non-negative amount and ratio. The first bad row
        // ends the check before any totals are compared.
        for (DynamicObject underwriterEntry : underwriterEntrys) {
            DynamicObject underwriter = underwriterEntry.getDynamicObject("e_underwriter");
            if (EmptyUtil.isEmpty(underwriter)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("承销商不能为空。", "LoanBillSaveValidator_1", "tmc-cfm-business"));
                return false;
            }
            BigDecimal uwRatio = underwriterEntry.getBigDecimal("e_underwriteratio");
            BigDecimal uwAmount = underwriterEntry.getBigDecimal("e_underwriteamount");
            if (BigDecimal.ZERO.compareTo(uwAmount) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("承销金额不能小于0。", "LoanBillSaveValidator_2", "tmc-cfm-business"));
                return false;
            }
            if (BigDecimal.ZERO.compareTo(uwRatio) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("承销比例不能小于0。", "LoanBillSaveValidator_3", "tmc-cfm-business"));
                return false;
            }
            uwAmtSum = uwAmtSum.add(uwAmount);
            uwRatioSum = uwRatioSum.add(uwRatio);
        }
        // Ratios are compared with the sums as entered. Example: ratios 60 and 50 sum to 110,
        // which is above ONE_HUNDRED and fails, while 60 and 40 pass.
        if (Constants.ONE_HUNDRED.compareTo(uwRatioSum) < 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("承销总比例不能大于100%。", "LoanBillSaveValidator_4", "tmc-cfm-business"));
            return false;
        }
        // The amount total may equal the bill's amount field but may not exceed it.
        if (contractAmount.compareTo(uwAmtSum) < 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("承销总金额不能大于合同金额。", "LoanBillSaveValidator_5", "tmc-cfm-business"));
            return false;
        }
        return true;
    }
    /***
    * @描述：合同维度关联中的其他数据校验
    */
    private boolean validateIsDrawByPlan(ExtendedDataEntity dataEntity, DynamicObject contractBill) {
        // When the byDrawApply option is "true", the plan-related conflicts are not checked.
        if("true".equals(this.getOption().getVariableValue("byDrawApply", "false"))) {
            return true;
        } else {
            // Only contracts with drawdown plan rows are checked. A missing contract or an empty
            // plan passes.
            DynamicObjectCollection drawPlans = contractBill == null ? null : contractBill.getDynamicObjectCollection("drawdownplan_entry");
            if (EmptyUtil.isEmpty(drawPlans)) {
                return true;
            } else {
                DynamicObject loanBill = dataEntity.getDataEntity();
                // Finds another cfm_loanbill under the same contract, other than this bill, whose
                // confirm status is not YETCONFIRM. Any such bill blocks this save, and its bill
                // number is put in the message.
                QFilter qFilter = new QFilter("sourcebillid", "=", contractBill.getPkValue()).and("id", "!=", loanBill.getPkValue());
                QFilter confirmFilter = new QFilter("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue());
                DynamicObject loanBillObj = QueryServiceHelper.queryOne("cfm_loanbill", "billno", new QFilter[]{qFilter, confirmFilter});
                if (EmptyUtil.isNoEmpty(loanBillObj)) {
                    String loanName = CfmBillCommonHelper.getLoanNameByDataSource(loanBill.getString("datasource"));
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.ContractAutoDrawValidator_3.loadKDString(loanName, loanBillObj.getString("billno")));
                    return false;
                } else {
                    // Then finds draw applications for the contract. The bill's own linked
                    // application is left out, so it does not block itself.
                    QFilter applyFilter = new QFilter("loancontractbill", "=", contractBill.getPkValue());
                    if (EmptyUtil.isNoEmpty(loanBill.getDynamicObject("drawapplybill"))) {
                        applyFilter.and("id", "!=", loanBill.getDynamicObject("drawapplybill").getLong("id"));
                    }

                    // Only applications in the APPLY, HANDING or NOTHAND business states block the
                    // save. The first match's bill number is reported.
                    QFilter businessFilter = new QFilter("businessstatus", "in", Arrays.asList(ApplyBusinessStatusEnum.APPLY.getValue(), ApplyBusinessStatusEnum.HANDING.getValue(), ApplyBusinessStatusEnum.NOTHAND.getValue()));
                    DynamicObjectCollection drawApplyBills = QueryServiceHelper.query("cfm_draw_apply", "billno", new QFilter[]{applyFilter, businessFilter});
                    if (EmptyUtil.isNoEmpty(drawApplyBills)) {
                        addErrorMessage(dataEntity, CfmBusinessResourceEnum.ContractAutoDrawValidator_4.loadKDString(drawApplyBills.get(0).getString("billno")));
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
    }

    /***
     * @描述：关联字段校验
     */
    private List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        // Collects the passing bills in input order for the next stage.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        // Contract ids are taken from sourcebillid, and each contract is loaded once with its
        // drawdown plan rows so that validateAmt and validateIsDrawByPlan can read them.
        Set<Long> contractIds = Arrays.stream(dataEntities).map(d -> d.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
        // 合同查询时候，额外的字段
        Map<Long, DynamicObject> contractBillMap = LoanContractBillRepository.loadContractBillByIds(contractIds, "drawdownplan_entry, drawdownplan_entry.e_drawstate");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            Long contractId = loanBill.getLong("sourcebillid");
            DynamicObject contractBill = contractBillMap.get(contractId);
            // 支用金额校验
            if (validateAmt(dataEntity, contractBill) &&
                    // 浮动相关字段校验
                    validateFloatRate(dataEntity) &&
                    // 债券时，校验簿记管理人、承销商、承销金额及承销比例
                    validateUnderwriter(dataEntity) &&
                    validateRepaymentWay(dataEntity) &&
                    validateDate(dataEntity) &&
                    // 合同维度关联中的其他数据校验
                    validateIsDrawByPlan(dataEntity, contractBill)
            ) {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * Picks the message resource by the bill's datasource value. It is protected, so a subclass
     * can supply other messages for the head checks that call it.
     */
    protected AbstractBizResource getBizResource(DynamicObject loanBill) {
        return new BizResourceFactory().getBizResource(loanBill.getString("datasource"));
    }
}
