/*
 * Checks repayment bills before they are un-audited by running them through a chain of filters. At
 * each stage, failing bills get a message and only the passing ones go on to the next stage. The
 * chain covers header checks, loan entry dates, bills still in interest settlement, the target
 * bills reached by the repayment (split by creditor type), the bond issuance limits that would be
 * occupied again, and the interest bills linked to the repayment. getSelector supplies the bill
 * fields these stages read. A running map of limit balances is shared by all bills of one batch.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单反审核校验器
 *
 */
public class RepaymentBillUnAuditValidator extends RepaymentBillUnAuditOrConfirmValidator {

    /**
     * Extends the parent's field list with the contract, the loan entries with their
     * interest-payment flag and loan bill reference, and the header values the un-audit checks
     * read, such as creditor type, data source, confirm status and business date.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("loans");
        selector.add("loans.e_ispayinst");
        selector.add("loans.e_loanbill");
        selector.add("isinit");
        selector.add("lendernature");
        selector.add("datasource");
        selector.add("confirmstatus");
        selector.add("billstatus");
        selector.add("creditortype");
        selector.add("debtortype");
        selector.add("bizdate");
        return selector;
    }

    /**
     * Each stage returns only the bills that passed it, so a rejected bill is not checked again.
     * For a bill with several problems, this order decides that only the first failing stage
     * reports a message.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(dataEntities).collect(Collectors.toList());
        //单据头校验
        dataEntityList = validateBillHead(dataEntityList);
        //还款单分录校验
        dataEntityList = validateLoanEntrys(dataEntityList);
        //正在结息单据校验
        dataEntityList = validateIngInterest(dataEntityList);
        //目标单据校验
        dataEntityList = validateTargetBill(dataEntityList);
        //债券发行额度校验
        dataEntityList = validateLimitRepayAmount(dataEntityList);
        //结息单校验
        dataEntityList = validateIsPayInt(dataEntityList);
    }

    /**
     * Settle-center bills from the CFM source are removed first. The interest bills linked to the
     * remaining repayments are then fetched and checked by
     * InterestValidateHelper.validateOnUnAudit. If there are no interest bills, or the helper
     * returns no result map, the filtered list passes unchanged. Otherwise the list returned by
     * checkValidateIntBillResult becomes the result.
     */
    private List<ExtendedDataEntity> validateIsPayInt(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) { return dataEntities; }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());

        dataEntities = dataEntities.stream()
                .filter(d -> !isSettleCenterBill(d.getDataEntity()))
                .collect(Collectors.toList());
        DynamicObject[] interestBills = getInterestBills(dataEntities, null);
        if (EmptyUtil.isEmpty(interestBills)) { return dataEntities; }
        Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnUnAudit(Arrays.asList(interestBills));
        if (EmptyUtil.isEmpty(validateBeanMap)) { return dataEntities; }
        dataEntityList.addAll(checkValidateIntBillResult(dataEntities, interestBills, validateBeanMap));

        return dataEntityList;
    }

    /**
     * True only when all three hold: the creditor type is the settle center, the data source
     * counts as CFM, and the entity is cfm_repaymentbill itself, so a bill of another entity type
     * never matches.
     */
    private boolean isSettleCenterBill(DynamicObject repayBill) {
        return CreditorTypeEnum.SETTLECENTER.getValue().equals(repayBill.getString("creditortype"))
                && DataSourceEnum.isCfm(repayBill.getString("datasource"))
                && "cfm_repaymentbill".equals(repayBill.getDataEntityType().getName());
    }

    /**
     * Checks every loan entry of each bill against its loan bill's dates. The first failing entry
     * adds one message and stops the scan of that bill, which is then left out of the result.
     */
    private List<ExtendedDataEntity> validateLoanEntrys(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) { return dataEntities; }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            boolean isBreak = false;
            Date repayDate = repayBill.getDate("bizdate");
            for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBillF7 = entry.getDynamicObject("e_loanbill");
                Date loanEndInstDate = loanBillF7.getDate("endinstdate");
                // Unless LoanBillHelper.isYkx holds for the loan bill, the repayment date must be
                // strictly after the end interest date. A repayment on the same day as endinstdate
                // gives compareTo 0 and is rejected. A loan bill with no endinstdate skips this
                // rule.
                if (!LoanBillHelper.isYkx(loanBillF7)
                        && loanEndInstDate != null
                        && repayDate.compareTo(loanEndInstDate) <= 0) {
                    // 还款日期必须晚于借款单的结息日期
                    addErrorMessage(dataEntity,
                            String.format(getBizResource(repayBill).getRbEndinstdateMinNew(),
                                    DateUtils.formatString(loanEndInstDate, "yyyy-MM-dd")));

                    isBreak = true;
                    break;
                }

                Date lastRepayDate = loanBillF7.getDate("lastrepaydate");
                // This comparison is strict, so a repayment dated the same day as the last
                // repayment passes, while one dated a day earlier is rejected. A loan bill with no
                // last repayment date is not checked.
                if (lastRepayDate != null && repayDate.compareTo(lastRepayDate) < 0) {
                    // 还款日期不能早于借款单上次还款日期
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillUnAuditValidator_2.loadKDString());
                    isBreak = true;
                    break;
                }
            }
            // isBreak records whether the entry loop stopped on an error; only bills whose entries
            // all passed are kept.
            if (!isBreak) {
                dataEntityList.add(dataEntity);
            }

        }
        return dataEntityList;
    }

    /**
     * 校验是否存在正在结息的单据
     *
     * @param dataEntities 数据包
     * @return List<ExtendedDataEntity>
     */
    private List<ExtendedDataEntity> validateIngInterest(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) { return dataEntities; }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<DynamicObject> repayBills = BusinessHelper.getBills(dataEntities);
        // validIngInterest returns messages keyed by repayment bill id. A bill whose id maps to a
        // non-empty message is rejected with that text. A bill missing from the map, or mapped to
        // an empty message, passes.
        Map<Long, String> validIngInterestMap = InterestValidateHelper.validIngInterest(repayBills);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long repayBillId = BusinessHelper.getBillId(dataEntity);
            String ingInterestMsg = validIngInterestMap.get(repayBillId);
            if (EmptyUtil.isNoEmpty(ingInterestMsg)) {
                addErrorMessage(dataEntity, ingInterestMsg);
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 目标单据校验
     *
     * @param dataEntities 数据包
     * @return List<ExtendedDataEntity>
     */
    private List<ExtendedDataEntity> validateTargetBill(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) { return dataEntities; }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 按债权人类型分组
        Map<String, List<ExtendedDataEntity>> creditorTypeMap = dataEntities.stream()
                .collect(Collectors.groupingBy(d -> d.getDataEntity().getString("creditortype")));
        // Results are appended group by group, so the returned list follows the grouping order
        // rather than the input order.
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : creditorTypeMap.entrySet()) {
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(entry.getKey())) {
                // 内部账户清算
                dataEntityList.addAll(validateForSettleCenter(entry.getValue()));
            } else {
                // 非结算中心
                dataEntityList.addAll(validateForNotSettleCenter(entry.getValue()));
            }
        }
        return dataEntityList;
    }

    /**
     * Bills that BusinessHelper.isOutGroup marks as outside the group are collected for one
     * batched target-bill check. Group-internal bills pass only while their confirm status is
     * waiting for confirmation. Message texts come from the resource chosen by the first bill, so
     * the list must be non-empty. validateTargetBill ensures this, because groupingBy never
     * creates an empty group.
     */
    private List<ExtendedDataEntity> validateForNotSettleCenter(List<ExtendedDataEntity> dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        AbstractBizResource bizResource = RepaymentBillValidatorHelper.getBizResource(dataEntities.get(0).getDataEntity());
        List<ExtendedDataEntity> outGroupDataEntitys = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            if (BusinessHelper.isOutGroup(repayBill)) {
                outGroupDataEntitys.add(dataEntity);
            } else {
                // 集团内单据须为待确认状态
                if (!ConfirmStatusEnum.isWaitconfirm(repayBill.getString("confirmstatus"))) {
                    addErrorMessage(dataEntity, bizResource.getUnauditConfirmStatus());
                } else {
                    dataEntityList.add(dataEntity);
                }
            }
        }
        // 批量校验外部还款单的目标单据
        if (!outGroupDataEntitys.isEmpty()) {
            List<DynamicObject> settleRepayBills = outGroupDataEntitys.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            // The validation map is keyed by bill id. checkValidateResult receives the out-group
            // bills, this map and the list being built, and that list is returned afterwards.
            Map<Long, String> validateMap = BusinessHelper.checkTargetBillForNotInnerLoan(settleRepayBills, null);
            checkValidateResult(outGroupDataEntitys, validateMap, dataEntityList);
        }
        return dataEntityList;
    }

    /**
     * A settle-center bill whose data source is IFM on the cfm_repaymentbill entity is rejected
     * outright. The rest are checked together by checkTargetBillForInnerLoan, and their results
     * are merged into the returned list by checkValidateResult.
     */
    private List<ExtendedDataEntity> validateForSettleCenter(List<ExtendedDataEntity> dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        AbstractBizResource bizResource = RepaymentBillValidatorHelper.getBizResource(dataEntities.get(0).getDataEntity());
        List<ExtendedDataEntity> settleCenterDataEntitys = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            if (isInnerIfm(repayBill)) {
                // 来源为ifm的还款单不能反审核
                addErrorMessage(dataEntity, bizResource.getRepayBillGenTypeMsg());
            } else {
                settleCenterDataEntitys.add(dataEntity);
            }
        }
        // 批量校验内部账户清算还款单的目标单据
        if (!settleCenterDataEntitys.isEmpty()) {
            List<DynamicObject> settleRepayBills = settleCenterDataEntitys.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            Map<Long, String> validateMap = BusinessHelper.checkTargetBillForInnerLoan(settleRepayBills, null);
            checkValidateResult(settleCenterDataEntitys, validateMap, dataEntityList);
        }
        return dataEntityList;
    }

    /**
     * Unlike isSettleCenterBill, this does not test the creditor type, since its only caller
     * handles settle-center bills already.
     */
    private boolean isInnerIfm(DynamicObject repayBill) {
        return DataSourceEnum.isIfm(repayBill.getString("datasource"))
                && "cfm_repaymentbill".equals(repayBill.getDataEntityType().getName());
    }

    /**
     * 校验债券发行额度的可用额度是否足够重新占用
     *
     * @param dataEntities 数据包
     * @return List<ExtendedDataEntity>
     */
    private List<ExtendedDataEntity> validateLimitRepayAmount(List<ExtendedDataEntity> dataEntities) {
        // Bills whose loantype is not a bond pass straight through. Only bond bills are checked
        // against issuance limits.
        if (EmptyUtil.isEmpty(dataEntities)) { return dataEntities; }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<ExtendedDataEntity> bondDataEntitys = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (LoanTypeEnum.isBond(dataEntity.getDataEntity().getString("loantype"))) {
                bondDataEntitys.add(dataEntity);
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        if (bondDataEntitys.isEmpty()) {
            return dataEntityList;
        }
        Set<Long> loanBillIds = RepaymentBillValidatorHelper.getLoanBillIds(bondDataEntitys);
        // The query returns only loan bills that occupy a bond limit. Entries on other loan bills
        // find nothing in loanBillMap and add to no limit total.
        QFilter qFilter = new QFilter("id", "in", loanBillIds)
                .and(QFilter.isNotNull("occupybondlimit"));
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill_bond", "id,occupybondlimit,billno,drawamount", qFilter.toArray());
        Map<Long, DynamicObject> loanBillMap = loanBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        // Holds the remaining available amount of each limit across all bills of this batch, so a
        // later bill sees what earlier bills already consumed.
        Map<Long, BigDecimal> limitAvaliamtMap = new HashMap<>();
        for (ExtendedDataEntity dataEntity : bondDataEntitys) {
            // Repayment amounts of one bill are summed by limit id. For example, two entries of 30
            // and 20 on loans occupying the same limit give that limit a total of 50.
            Map<Long, BigDecimal> limitRepayAmountMap = new HashMap<>(10);
            DynamicObject repayBill = dataEntity.getDataEntity();
            for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                Long loanBillId = entry.getLong("e_loanbill.id");
                BigDecimal repayamount = entry.getBigDecimal("e_repayamount");
                DynamicObject loanBill = loanBillMap.get(loanBillId);
                if (loanBill != null) {
                    Long occupyBondLimitId = loanBill.getLong("occupybondlimit");
                    if (EmptyUtil.isNoEmpty(occupyBondLimitId)) {
                        if (limitRepayAmountMap.containsKey(occupyBondLimitId)) {
                            BigDecimal amount = limitRepayAmountMap.get(occupyBondLimitId);
                            limitRepayAmountMap.put(occupyBondLimitId, amount.add(repayamount));
                        } else {
                            limitRepayAmountMap.put(occupyBondLimitId, repayamount);
                        }
                    }
                }
            }
            // A bill short on any of its limits is dropped here; its messages were already added
            // inside the check.
            if (!validateLimitRepayAmount(dataEntity, limitRepayAmountMap, limitAvaliamtMap)) {
                // 不通过 跳过
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * Returns true when the bill touches no limit. Otherwise each limit is loaded from
     * bdim_bond_limit, and only limits of type loop are checked; other types are skipped without a
     * message. The first time a limit appears in the batch, its stored availamt is used; after
     * that, the balance left in limitAvaliamtMap is used.
     */
    private boolean validateLimitRepayAmount(ExtendedDataEntity dataEntity, Map<Long, BigDecimal> limitRepayAmountMap,
                                             Map<Long, BigDecimal> limitAvaliamtMap) {
        if (limitRepayAmountMap.isEmpty()) {
            return true;
        }
        boolean isSuccess = true;
        DynamicObjectCollection limits = QueryServiceHelper.query("bdim_bond_limit", "id, number,limittype,availamt",
                new QFilter("id", "in", limitRepayAmountMap.keySet()).toArray());
        Map<Long, DynamicObject> limitMap = limits.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        for (Map.Entry<Long, BigDecimal> entry : limitRepayAmountMap.entrySet()) {
            Long id = entry.getKey();
            BigDecimal amount = entry.getValue();
            DynamicObject limit = limitMap.get(id);
            String limittype = limit.getString("limittype");
            if (!"loop".equals(limittype)) {
                continue;
            }
            // Example with availamt 100: a first bill needing 60 passes and leaves 40. A second
            // bill needing 50 fails because 40 is less than 50, and the balance stays 40 for the
            // next bill.
            if (limitAvaliamtMap.containsKey(id)) {
                BigDecimal availamt = limitAvaliamtMap.get(id);
                if (availamt.compareTo(amount)<0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，发行额度%1$s可用额度不足，重新占用失败。", "RepaymentBillUnAuditValidator_1", "tmc-cfm-business", new Object[0]), 
                        limit.getString("number")));
                    isSuccess = false;
                    // continue rather than return, so every short limit of the bill gets its own
                    // message before false is returned.
                    continue;
                }
                // The reduced balance is written back even if another limit of the same bill fails
                // later, so that bill's passing limits still count against later bills in the
                // batch.
                limitAvaliamtMap.put(id, availamt.subtract(amount));
            } else {
                BigDecimal availamt = limit.getBigDecimal("availamt");
                if (availamt.compareTo(amount)<0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，发行额度%1$s可用额度不足，重新占用失败。", "RepaymentBillUnAuditValidator_1", "tmc-cfm-business", new Object[0]), 
                            limit.getString("number")));                
                    isSuccess = false;
                    continue;
                }
                // First use of this limit in the batch: the stored availamt minus this bill's
                // total becomes the running balance for later bills.
                limitAvaliamtMap.put(id, availamt.subtract(amount));
            }
        }
        return isSuccess;
    }


}
