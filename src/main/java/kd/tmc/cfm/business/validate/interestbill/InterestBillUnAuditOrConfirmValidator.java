/*
 * Validates interest bills before they are unaudited or unconfirmed. Each check takes the bills
 * that passed the previous check, adds a message to each bill it rejects, and returns the rest, so
 * subclasses can chain the checks and each bill gets at most one message. The checks run in this
 * order: bill header flags, then closed contracts, then the helper's pay check. Message texts come
 * from a resource picked for each bill by getBizResource, so subclasses can override that choice.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.repository.LoanContractBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 结息单反审核和反确认抽象校验器
 */
public abstract class InterestBillUnAuditOrConfirmValidator extends AbstractTmcBizOppValidator {

    /**
     * Rejects opening-balance bills first. It then rejects bills whose data source is the ifm
     * source unless the bill's entity type is ifm_interestbill. The continue after each rejection
     * means a bill hits only its first failing condition.
     */
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            // 期初数据
            if (interestBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, getBizResource(interestBill).getIbUnauditContractinit());
                continue;
            }
            String dataSource = interestBill.getString("datasource");
            if (DataSourceEnum.isIfm(dataSource) && !"ifm_interestbill".equals(interestBill.getDataEntityType().getName())) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.InterestBillUnAuditValidator_0.loadKDString());
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * An empty or null input is returned unchanged, so no contract query runs. Otherwise one query
     * covers all distinct contract numbers at once.
     */
    protected List<ExtendedDataEntity> validateLoanContract(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 校验贷款合同
        Set<String> contractNos = dataEntities.stream().map(d -> d.getDataEntity().getString("contractbillno"))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // Only contracts that are both CLOSED and flagged as hand-ended block the operation. A
        // contract that is closed but not hand-ended lets the bill pass.
        QFilter qFilter = new QFilter("billno", "in", contractNos)
                .and("contractstatus", "=", LoanContractStatusEnum.CLOSED.getValue())
                .and("ishandend", "=", Boolean.TRUE);
        DynamicObjectCollection contractBills = LoanContractBillRepository.queryByFilter(qFilter, "id,billno");
        // If no contract matches, every bill passes, so the input list is returned as it is.
        if (contractBills.isEmpty()) {
            return dataEntities;
        }
        // Two rows with the same billno keep the first row, so the map has one entry per contract
        // number.
        Map<String, DynamicObject> contractNoMap = contractBills.stream()
                .collect(Collectors.toMap(d -> d.getString("billno"), d -> d, (d1, d2) -> d1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            // The map keys come only from non-empty contract numbers. A bill with a blank contract
            // number therefore finds no entry and passes.
            DynamicObject contractBill = contractNoMap.get(interestBill.getString("contractbillno"));
            if (EmptyUtil.isNoEmpty(contractBill)) {
                // The contract's billno fills the placeholder in the resource text, so the message
                // names the blocking contract.
                addErrorMessage(dataEntity, String.format(getBizResource(interestBill).getIbUnOpContractByHandEnd(), contractBill.getString("billno")));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * The helper returns one Boolean per bill id, and false rejects the bill. isUnConfirm only
     * chooses the message: the unconfirm text when true, the repayment text when false.
     */
    protected List<ExtendedDataEntity> validatePayCorAndInt(List<ExtendedDataEntity> dataEntities, boolean isUnConfirm) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<DynamicObject> interestBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Map<Long, Boolean> checkMap = InterestValidateHelper.checkPayCorAndInt(interestBills);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            if (!checkMap.get(interestBill.getLong("id"))) {
                AbstractBizResource bizResource = getBizResource(interestBill);
                addErrorMessage(dataEntity, !isUnConfirm ? bizResource.getIbRePayBiz() : bizResource.getIbUnConfirmPayIntBill());
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * Overridable hook; by default it delegates to BusinessHelper, which picks the resource from
     * the bill itself.
     */
    protected AbstractBizResource getBizResource(DynamicObject interestBill) {
        return BusinessHelper.getBizResource(interestBill);
    }
}
