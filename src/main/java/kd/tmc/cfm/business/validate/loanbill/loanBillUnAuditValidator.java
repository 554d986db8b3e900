/*
 * Checks loan bills before un-audit, records an error message on each bill that fails, and drops
 * that bill from later stages. validate runs the stages in a fixed order: the inherited head
 * checks plus rate-adjustment and extension rules, then a query for other loan bills that
 * reference each bill through unify-loan source entries, then a downstream-bill check. The
 * downstream check splits bills by creditor type into a settlement-centre path and a
 * non-settlement-centre path. Each path builds a filter map keyed by target entity and hands it to
 * a helper query. Every stage returns the bills it accepted, so a bill rejected by one of these
 * stages is not checked again later.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 借款单反审核校验器
 * <br>借款合同为已经终止、完结，且手工结束的单据不允许反审核
 */
public class loanBillUnAuditValidator extends LoanBillUnAuditOrComfirmValidator {
    /**
     * Returns the field keys to load on each bill; the checks below read ratehistory_entry,
     * renewalexpiredate, isnofixedterm, creditortype, datasource and confirmstatus from this set.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> sic = new ArrayList<>(20);
        sic.add("contractbillno");
        sic.add("loancontractbill");
        sic.add("ratetype");
        sic.add("ratedeadline");
        sic.add("ratesign");
        sic.add("ratefloatpoint");
        sic.add("rateadjuststyle");
        sic.add("rateadjustdate");
        sic.add("rateadjustcycle");
        sic.add("renewalinterestrate");
        sic.add("amount");
        sic.add("drawamount");
        sic.add("interesttype");
        sic.add("referencerate");
        sic.add("clientorg");
        sic.add("repaymentway");
        sic.add("stageplan");
        sic.add("ratetype");
        sic.add("renewalinteresttype");
        sic.add("expiredate");
        sic.add("bizdate");
        sic.add("datasource");
        sic.add("loantype");
        sic.add("loaneracctbank");
        sic.add("accountbank");
        sic.add("productfactory");
        sic.add("ratehistory_entry");
        sic.add("isinit");
        sic.add("lendernature");
        sic.add("creditorg");
        sic.add("creditor");
        sic.add("creditortype");
        sic.add("textcreditor");
        sic.add("debtortype");
        sic.add("debtor");
        sic.add("textdebtor");
        sic.add("loancontractbill");
        sic.add("confirmstatus");
        sic.add("renewalexpiredate");
        sic.add("isnofixedterm");
        return sic;
    }

    /**
     * Each stage receives only the bills the previous stage accepted, so the order matters: the
     * unify-loan query and the downstream checks run only for bills that cleared the head checks.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntities);

        // 重复被统一贷款
        dataEntityList = validateUseByUnifyLoan(dataEntityList);
        // 关联下游单据
        dataEntityList = validateHasTargetBill(dataEntityList);
    }

    @Override
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        // Starts from the bills that passed the inherited head checks; a bill rejected there gets
        // no further message from this method.
        List<ExtendedDataEntity> dataEntitys = super.validateBillHead(dataEntities);
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // 存在利率调整记录，不允许反审核；
            if (EmptyUtil.isNoEmpty(loanBill.getDynamicObjectCollection("ratehistory_entry"))) {
                // The continue stops a bill with rate history from also being tested for
                // extension, so it gets a single message.
                addErrorMessage(dataEntity, getBizResource(loanBill).getHaveRateAdjustBillCannotDO());
                continue;
            }

            // 存在展期记录且非无固定期限，不允许反审核；
            if (EmptyUtil.isNoEmpty(loanBill.getDate("renewalexpiredate"))
                    && !loanBill.getBoolean("isnofixedterm")) {
                addErrorMessage(dataEntity, getBizResource(loanBill).getHasExtendBillCannotDO());
                continue;
            }

            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 重复被统一贷款引用
     * 从借款单通过统一贷款来源分录筛选引用了被校验单据ID的单据，若筛选到的单据数量大于0，则本次操作失败；
     * 失败原因： 校验单据编号已被xxx编号xxx的单据引用，无法进行本次操作，请先取消引用。
     */
    private List<ExtendedDataEntity> validateUseByUnifyLoan(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        // 通过校验的单据
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 要校验的单据的ID
        List<Long> billIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        // The ids of all remaining bills go into one in-filter, so a single query finds every loan
        // bill whose unify-loan source entries point at any of them.
        QFilter qFilter = new QFilter("unifyloanfrom_entry.e_loanbillid", "in", billIds);
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill",
                "unifyloanfrom_entry.e_loanbillid,billno", qFilter.toArray());
        // When no bill references any of them, every input bill passes, so the input list is
        // returned unchanged.
        if (loanBills.isEmpty()) {
            return dataEntities;
        }
        // key:被校验单id，value:引用统一贷款的单据编号
        Map<Long, List<String>> loanBillMap = loanBills.stream().collect(Collectors.groupingBy(
                d -> d.getLong("unifyloanfrom_entry.e_loanbillid"), Collectors.mapping(d -> d.getString("billno"), Collectors.toList())));
        // The grouping maps each referenced bill id to the numbers of the bills referencing it;
        // for example, if LB-1 and LB-2 both list id 100, bill 100 is rejected with a message
        // built from "LB-1,LB-2".
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 被校验单
            DynamicObject loanBill = dataEntity.getDataEntity();
            // 校验单据编号已被xxx编号xxx的单据引用，无法进行本次操作，请先取消引用。
            List<String> billNos = loanBillMap.get(loanBill.getLong("id"));
            // A null list means no bill references this one, so it passes.
            if (EmptyUtil.isNoEmpty(billNos)) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.loanBillUnAuditValidator_0.loadKDString(String.join(",", billNos)));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * describe: 企业-存在下游单据(付款单、付息单)，不允许反审核；结算中心-存在下游单据(收款单、收息单)，不允许反审核；
     **/
    private List<ExtendedDataEntity> validateHasTargetBill(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        // Both helpers receive the full list and each filters by creditor type itself, so every
        // bill is examined by exactly one of them and the two accepted lists can simply be
        // concatenated.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 结算中心内部贷款-存在下游单据(付款单、付息单)，不允许反审核
        dataEntityList.addAll(validateForSettleCenter(dataEntities));
        // 非结算中心-存在下游单据(付款单、付息单)，不允许反审核
        dataEntityList.addAll(validateForNotSettleCenter(dataEntities));

        return dataEntityList;
    }

    private boolean isSettleCenter(DynamicObject loanBill) {
        // Only a creditortype equal to the settlement-centre value counts; null or any other value
        // sends the bill down the non-settlement-centre path.
        return CreditorTypeEnum.SETTLECENTER.getValue().equals(loanBill.getString("creditortype"));
    }

    // 结算中心内部贷款-存在下游单据(付款单、付息单)，不允许反审核
    private List<ExtendedDataEntity> validateForSettleCenter(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> checkDataEntitys = new ArrayList<>(dataEntities.size());
        // 结算中心的单据
        List<ExtendedDataEntity> settleCenterDataEntitys = dataEntities.stream().filter(d -> isSettleCenter(d.getDataEntity())).collect(Collectors.toList());
        if (settleCenterDataEntitys.isEmpty()) {
            // Returning the empty filtered list adds nothing to the caller's result for this path.
            return settleCenterDataEntitys;
        }
        // 数据来源为内部贷款的借款单，不允许反审核
        for (ExtendedDataEntity dataEntity : settleCenterDataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // A settlement-centre bill whose data source is the inner-finance one is rejected
            // outright, but only when its entity is cfm_loanbill itself; bills of any other entity
            // type go on to the downstream query.
            if (DataSourceEnum.isIfm(loanBill.getString("datasource"))
                    && "cfm_loanbill".equals(loanBill.getDataEntityType().getName())) {
                addErrorMessage(dataEntity, getBizResource(loanBill).getBillGenTypeMsg());
                continue;
            }
            checkDataEntitys.add(dataEntity);
        }
        if (EmptyUtil.isEmpty(checkDataEntitys)) {
            return checkDataEntitys;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 设置过滤条件
        List<DynamicObject> loanBills = BusinessHelper.getBills(checkDataEntitys);
        // The helper returns a message per bill id that has a blocking downstream bill under the
        // filters from getFilterMap; an id missing from the map or mapped to a blank string
        // passes.
        Map<Long, String> checkMap = BusinessHelper.checkTargetBillForInnerLoan(loanBills, getFilterMap(loanBills));
        for (ExtendedDataEntity dataEntity : checkDataEntitys) {
            String msg = checkMap.get(BusinessHelper.getBillId(dataEntity));
            if (StringUtils.isNotBlank(msg)) {
                addErrorMessage(dataEntity, msg);
                continue;
            }
            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }

    private Map<String, QFilter> getFilterMap(List<DynamicObject> loanBills) {
        // Builds filters keyed by target entity name: a pay bill blocks unless its status is G or
        // F, and an interest bill blocks unless its category is prepaid interest.
        Map<String, QFilter> filterMap = new HashMap<>(2);
        // 付款单单据状态不等于已完成、已驳回
        filterMap.put(CfmEntityEnum.CAS_PAYBILL.getValue(), new QFilter("billstatus", "not in", Arrays.asList("G", "F")));
        // 来源付息单[借款单设置的付息单]，付息单类型<>提前付息
        QFilter intFilter = new QFilter("instbillctg", "!=", InterestbillctgEnum.PREPAYINT.getValue());
        for (DynamicObject loanBill : loanBills) {
            // The interest-bill entity is chosen from each bill's data source, so every distinct
            // source adds its own key; bills sharing a source put the same filter again, leaving
            // one entry per entity.
            Pair<String, String> intBotpPair = BatchIntBillHelper.getBatchIntBotpPair(loanBill.getString("datasource"));
            filterMap.put(intBotpPair.getValue(), intFilter);
        }
        return filterMap;
    }

    // 非结算中心-存在下游单据(付款单、付息单)，不允许反审核
    private List<ExtendedDataEntity> validateForNotSettleCenter(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        // 已处理校验结果的单据
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 待校验单据
        List<ExtendedDataEntity> checkDataEntitys = new ArrayList<>(dataEntities.size());
        // 企业的单据
        List<ExtendedDataEntity> noSettleCenterDataEntitys = dataEntities.stream().filter(d -> !isSettleCenter(d.getDataEntity())).collect(Collectors.toList());
        if (noSettleCenterDataEntitys.isEmpty()) {
            return noSettleCenterDataEntitys;
        }
        for (ExtendedDataEntity dataEntity : noSettleCenterDataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // In-group bills only need a waiting-for-confirmation status and skip the downstream
            // query; out-group bills must be drawn, then pass the inherited apply-bill checks and
            // the downstream query.
            if (!BusinessHelper.isOutGroup(loanBill)) {
                // 【本方内部贷款的约束】
                // 针对【本方内部贷款】，如果确认状态 <>待确认，不允许反审核
                if (!ConfirmStatusEnum.isWaitconfirm(loanBill.getString("confirmstatus"))) {
                    addErrorMessage(dataEntity, getBizResource(loanBill).getUnauditConfirmStatus());
                    continue;
                }
                dataEntityList.add(dataEntity);
            } else {
                // An out-group bill that is not drawn is rejected here and never reaches the
                // apply-bill or downstream checks.
                if (!DrawTypeEnum.isDrawed(loanBill.getString("drawtype"))) {
                    addErrorMessage(dataEntity, getBizResource(loanBill).getCbUnauditLoanDrawType());
                    continue;
                }
                checkDataEntitys.add(dataEntity);
            }
        }
        if (EmptyUtil.isEmpty(checkDataEntitys)) {
            // When no out-group bill is left, only the accepted in-group bills are returned.
            return dataEntityList;
        }

        // 【对外集团内部贷款的校验】
        // 【共性约束】
        // 存在变更申请单
        checkDataEntitys = validateHasApplyLoanBill(checkDataEntitys);
        // 存在还款申请单
        checkDataEntitys = validateHasRepayApplyBill(checkDataEntitys);
        // The inherited checks may reject every out-group bill, in which case the downstream query
        // is skipped.
        if (EmptyUtil.isNoEmpty(checkDataEntitys)) {
            // 【个性化约束】
            // 存在下游单据(付款单、付息单)，不允许反审核
            List<DynamicObject> loanBills = BusinessHelper.getBills(checkDataEntitys);
            // Unlike the settlement-centre path, this uses the not-inner-loan helper, but with the
            // same kind of filter map.
            Map<Long, String> checkMap = BusinessHelper.checkTargetBillForNotInnerLoan(loanBills, getFilterMap(loanBills));
            for (ExtendedDataEntity dataEntity : checkDataEntitys) {
                String msg = checkMap.get(dataEntity.getDataEntity().getLong("id"));
                if (StringUtils.isNotBlank(msg)) {
                    addErrorMessage(dataEntity, msg);
                    continue;
                }
                dataEntityList.add(dataEntity);
            }
        }
        // The result holds the accepted in-group bills followed by the out-group bills that passed
        // every check.
        return dataEntityList;
    }
}
