/*
 * Checks loan bills before their confirmation is cancelled, adding an error message to each bill
 * that fails and passing only the accepted bills to the next stage. validate skips all checks when
 * the operation's comefrom variable is bizdealbill. Otherwise it runs the inherited head checks
 * with extra rules for non-settlement-centre bills, then the inherited change-apply and
 * repay-apply checks, then a downstream-bill query. Unlike the un-audit path, the downstream query
 * uses the inner-loan helper for every bill whatever its creditor type, with the same pay-bill and
 * interest-bill filters.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 放款-取消确认校验器
 * <br>校验项：
 * <br>1.借款合同为已经终止、完结，且手工结束的单据不允许反确认
 * <br>2.若存在【还款申请单】已引用本借款单，取消确认本借款单失败；
 * <br>3.若存在【变更申请单】已引用本借款单，取消确认本借款单失败；
 * <br>4.若存在【付款单】已引用本借款单并且单据状态不是G/F，取消确认本借款单失败；
 * <br>5.若存在【付息单】已引用本借款单并且付息单类型<>提前付息，取消确认本借款单失败；
 */
public class loanBillUnConfirmValidator extends LoanBillUnAuditOrComfirmValidator {
    /**
     * Lists the fields to load for each bill; the checks below read creditortype and datasource
     * from it.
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
        sic.add("settleintmode");
        return sic;
    }


    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 来自业务处理单的操作不做校验
        String comeFrom = getOption().getVariables().get("comefrom");
        if ("bizdealbill".equals(comeFrom)) {
            return;
        }

        // Each stage takes only the bills the previous stage accepted, so a bill rejected early is
        // not queried again.
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntities);
        // 存在变更申请单
        dataEntityList = validateHasApplyLoanBill(dataEntityList);
        // 存在还款申请单
        dataEntityList = validateHasRepayApplyBill(dataEntityList);

        // 已生成下游单据
        dataEntityList = validateHasTargetBill(dataEntityList);
    }

    // 非结算中心的单据：对外集团的、与数据来源相同的、未确认的，不允许取消确认
    @Override
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> dataEntitys = super.validateBillHead(dataEntities);
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // Settlement-centre bills skip all three rules below and pass straight on.
            boolean isSettleCenter = CreditorTypeEnum.SETTLECENTER.getValue().equals(loanBill.getString("creditortype"));
            if (!isSettleCenter) {
                // The rules run in order and the first failure wins: an out-group bill is rejected
                // with that message even if it is also same-source or unconfirmed.
                if (BusinessHelper.isOutGroup(loanBill)) {
                    addErrorMessage(dataEntity, getBizResource(loanBill).getUnConfirmOutGroupData());
                    continue;
                }
                if (BusinessHelper.isSameSource(loanBill.getDataEntityType().getName(), loanBill.getString("datasource"))) {
                    addErrorMessage(dataEntity, getBizResource(loanBill).getUnConfirmSameSourceData());
                    continue;
                }
                // Only a bill that is already confirmed can have its confirmation cancelled.
                if (!ConfirmStatusEnum.isYetconfirm(loanBill.getString("confirmstatus"))) {
                    addErrorMessage(dataEntity, getBizResource(loanBill).getConfirmStatusError());
                    continue;
                }
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    // 已生成下游单据（付款单、付息单）的不允许取消确认
    private List<ExtendedDataEntity> validateHasTargetBill(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<DynamicObject> loanBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // All remaining bills go to the inner-loan helper, whatever their creditor type.
        Map<Long, String> checkMap = BusinessHelper.checkTargetBillForInnerLoan(loanBills, getFilterMap(loanBills));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A non-blank message for the bill's id blocks it; a missing id or a blank message
            // lets it pass.
            String msg = checkMap.get(dataEntity.getDataEntity().getLong("id"));
            if (StringUtils.isNotBlank(msg)) {
                addErrorMessage(dataEntity, msg);
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    private Map<String, QFilter> getFilterMap(List<DynamicObject> loanBills) {
        // Same filters as the un-audit path: a pay bill blocks unless its status is G or F, and an
        // interest bill blocks unless its category is prepaid interest.
        Map<String, QFilter> filterMap = new HashMap<>(4);
        // 付款单如果存在单据状态不是G、F的单据，则禁止操作
        filterMap.put(CfmEntityEnum.CAS_PAYBILL.getValue(), new QFilter("billstatus", "not in", Arrays.asList("G", "F")));
        // 来源付息单[借款单设置的付息单]，付息单类型<>提前付息
        QFilter intFilter = new QFilter("instbillctg", "!=", InterestbillctgEnum.PREPAYINT.getValue());
        for (DynamicObject loanBill : loanBills) {
            // Each bill's data source picks the interest-bill entity, so bills with different
            // sources add separate keys that share one filter.
            Pair<String, String> intBotpPair = BatchIntBillHelper.getBatchIntBotpPair(loanBill.getString("datasource"));
            filterMap.put(intBotpPair.getValue(), intFilter);
        }
        return filterMap;
    }
}
