/*
 * Checks whether repayment bills may be unconfirmed by running three filtering stages in a fixed
 * order: the bill head, the target bills, then the linked interest bills. Each stage takes the
 * entities that passed the previous one, records an error on each entity it rejects through
 * addErrorMessage, and returns only the survivors. Because of this chaining, a bill that fails an
 * early stage is never checked by later ones, so it carries only the first error found.
 * getSelector extends the parent's field list with the fields these stages read.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单反确认校验器
 *
 */
public class RepaymentBillUnConfirmValidator extends RepaymentBillUnAuditOrConfirmValidator {

    @Override
    public List<String> getSelector() {
        // Fields added on top of the parent's selection because the stages below read them, for
        // example confirmstatus in the head check and creditortype and datasource in the
        // target-bill check.
        List<String> selector = super.getSelector();
        selector.add("e_ispayinst");
        selector.add("loancontractbill");
        selector.add("isinit");
        selector.add("lendernature");
        selector.add("datasource");
        selector.add("confirmstatus");
        selector.add("creditortype");
        selector.add("debtortype");
        selector.add("loans");
        selector.add("loans.e_ispayinst");
        selector.add("loans.e_loanbill");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The result of each stage replaces the list, so stage order decides which bills reach the
        // costlier lookups further down.
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(dataEntities).collect(Collectors.toList());
        // 单据头校验
        dataEntityList = validateBillHead(dataEntityList);
        // 目标单据校验
        dataEntityList = validateTargetBill(dataEntityList);
        // 结息单校验
        dataEntityList = validateIsPayInt(dataEntityList);
    }

    @Override
    protected List<ExtendedDataEntity> validateBillHead(List<ExtendedDataEntity> dataEntities) {
        // The parent's head checks run first, and only bills that pass them are tested for confirm
        // status here.
        dataEntities = super.validateBillHead(dataEntities);
        if (EmptyUtil.isEmpty(dataEntities)) { return dataEntities; }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //确认状态须为已确认
            DynamicObject repayBill = dataEntity.getDataEntity();
            // Only bills already in the confirmed state can be unconfirmed. Any other bill gets
            // the confirm-status error and is dropped.
            if (!ConfirmStatusEnum.isYetconfirm(repayBill.getString("confirmstatus"))) {
                addErrorMessage(dataEntity, getBizResource(repayBill).getConfirmStatusError());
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
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : creditorTypeMap.entrySet()) {
            // For example, two settlement-center bills and one other bill form two groups, each
            // checked separately. Results are concatenated in map iteration order, not in the
            // input order.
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

    private List<ExtendedDataEntity> validateForSettleCenter(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) { return dataEntities; }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<DynamicObject> settleRepayBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // A null filter map applies no extra filters, unlike the non-settlement path. The helper
        // returns messages keyed by bill id, and checkValidateResult uses them to split the bills
        // into rejected and passing.
        Map<Long, String> validateMap = BusinessHelper.checkTargetBillForInnerLoan(settleRepayBills, null);
        checkValidateResult(dataEntities, validateMap, dataEntityList);
        return dataEntityList;
    }

    /**
     * 非结算中心还款单的目标单据校验
     *
     * @param dataEntities 数据包
     * @return List<ExtendedDataEntity>
     */
    private List<ExtendedDataEntity> validateForNotSettleCenter(List<ExtendedDataEntity> dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // The resource of the first bill serves the whole group. The list is never empty here
        // because groupingBy only creates groups that hold at least one element.
        AbstractBizResource bizResource = RepaymentBillValidatorHelper.getBizResource(dataEntities.get(0).getDataEntity());
        List<ExtendedDataEntity> inGroupDataEntitys = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            // Bills outside the group are rejected first. Of the rest, same-source bills are also
            // rejected, and only the remaining bills go on to the target-bill lookup.
            if (BusinessHelper.isOutGroup(repayBill)) {
                // 外部还款单不允许反确认
                addErrorMessage(dataEntity, bizResource.getUnConfirmOutGroupData());
            } else {
                if (BusinessHelper.isSameSource(repayBill.getDataEntityType().getName(), repayBill.getString("datasource"))) {
                    addErrorMessage(dataEntity, bizResource.getUnConfirmSameSourceData());
                } else {
                    inGroupDataEntitys.add(dataEntity);
                }
            }
        }
        if (!inGroupDataEntitys.isEmpty()) {
            List<DynamicObject> settleRepayBills = inGroupDataEntitys.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            // 付款单排除单据状态为G、F的单据
            Map<String, QFilter> filterMap = Collections.singletonMap(CfmEntityEnum.CAS_PAYBILL.getValue(), new QFilter("billstatus", "not in", Arrays.asList("G", "F")));
            Map<Long, String> validateMap = BusinessHelper.checkTargetBillForInnerLoan(settleRepayBills, filterMap);
            checkValidateResult(inGroupDataEntitys, validateMap, dataEntityList);
        }
        return dataEntityList;
    }

    /**
     * 结息单校验
     *
     * @param dataEntities 数据包
     * @return List<ExtendedDataEntity>
     */
    private List<ExtendedDataEntity> validateIsPayInt(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) { return dataEntities; }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // Only interest bills that are themselves confirmed are fetched for the surviving
        // repayment bills.
        DynamicObject[] interestBills = getInterestBills(dataEntities, new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()));
        // When no confirmed interest bill exists, every entity passes this stage unchanged.
        if (EmptyUtil.isEmpty(interestBills)) { return dataEntities; }
        Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnUnConfirm(Arrays.asList(interestBills), Boolean.TRUE);
        // An empty result from the interest validation also lets all entities pass.
        if (EmptyUtil.isEmpty(validateBeanMap)) { return dataEntities; }
        // Interest-bill results are mapped back onto their repayment bills, and only the bills
        // without a failure are kept.
        dataEntityList.addAll(checkValidateIntBillResult(dataEntities, interestBills, validateBeanMap));
        return dataEntityList;
    }

}
