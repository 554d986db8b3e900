/*
 * Shared checks that subclasses run before reversing the audit or confirmation of repayment bills,
 * each step reporting problems on the failing bills and passing the rest on. validateBillHead
 * drops initial bills and bills whose loan contract was closed by hand. getInterestBills loads the
 * interest bills tied to each repayment bill's interest-paying loan entries; the subclass builds a
 * per-interest-bill ValidateBean map from them for checkValidateIntBillResult. checkValidateResult
 * applies a per-repayment-bill error map instead. Messages come from the resource chosen by each
 * bill's datasource.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class RepaymentBillUnAuditOrConfirmValidator extends AbstractTmcBizOppValidator {

    /**
     * Fields loaded for each interest bill; repaymentid and sourcebillid must stay, because
     * checkValidateIntBillResult groups on the first and matches loan entries on the second.
     */
    private static final String[] INTEREST_PROPS = {"sourcebillid", "billno", "billstatus", "instbillctg", 
            "lendernature", "repaymentid", "confirmstatus", "datasource", "creditortype", "debtortype"};

    /**
     * 校验单据头
     *      1、不能为初始化单据
     *      2、关联贷款合同不能已手工结束
     * @param dataEntities 待校验单据
     * @return 校验通过的单据
     */
    protected List<ExtendedDataEntity> validateBillHead(List<ExtendedDataEntity> dataEntities) {
        // Null or empty input is returned as it came, so null stays null.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            // Initial bills are rejected before the contract check, so they get only this one
            // message.
            if (repayBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, getBizResource(repayBill).getRbUnauditContractinit());  //初始化单据
                continue;
            }
            DynamicObject contractBillF7 = repayBill.getDynamicObject("loancontractbill");  //贷款合同
            // The contract blocks the bill only when it is set, closed and ended by hand; a closed
            // contract that was not ended by hand passes.
            if (EmptyUtil.isNoEmpty(contractBillF7) && LoanContractStatusEnum.isClosed(contractBillF7.getString("contractstatus"))
                    && contractBillF7.getBoolean("ishandend")) {
                // The resource text carries a placeholder filled with the contract number.
                addErrorMessage(dataEntity, String.format(getBizResource(repayBill).getIbUnOpContractByHandEnd(), contractBillF7.getString("number")));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验返回结果
     * @param dataEntities 待校验单据
     * @param validateMap 还款单id与错误信息
     * @param dataEntityList 校验通过的单据
     */
    protected void checkValidateResult(List<ExtendedDataEntity> dataEntities,
                                       Map<Long, String> validateMap, List<ExtendedDataEntity> dataEntityList) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long repayBillId = dataEntity.getDataEntity().getLong("id");
            // Lookup uses the bill's id as a Long key; a bill with no entry or an empty message
            // passes.
            String error = validateMap.get(repayBillId);
            if (EmptyUtil.isNoEmpty(error)) {
                addErrorMessage(dataEntity, error);
                continue;
            }
            // Passing bills are appended to the caller's list, so results from earlier steps are
            // kept.
            dataEntityList.add(dataEntity);
        }
    }

    /**
     * 根据所有还款单据，获取所有支付利息的贷款分录对应的利息处理单
     * @return 利息处理单
     */
    protected DynamicObject[] getInterestBills(List<ExtendedDataEntity> dataEntities, QFilter qFilter) {
        // Both sets collect ids only from bills that have at least one entry flagged as paying
        // interest.
        Set<Long> repaymentBillIds = new HashSet<>(dataEntities.size());
        //根据所有还款单据，获取所有支付利息的贷款单据id
        Set<Long> loanBillIds = new HashSet<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            List<DynamicObject> payIntEntrys = repayBill.getDynamicObjectCollection("loans").stream()
                    .filter(d -> d.getBoolean("e_ispayinst")).collect(Collectors.toList());
            if (!payIntEntrys.isEmpty()) {
                repaymentBillIds.add(repayBill.getLong("id"));
                payIntEntrys.forEach(d -> loanBillIds.add(d.getLong("e_loanbill.id")));
            }
        }
        //查询所有贷款利息处理单
        QFilter instFilter = new QFilter("sourcebillid", "in", loanBillIds).and(new QFilter("repaymentid", "in", repaymentBillIds));
        // The optional caller filter narrows the query further; null adds no condition.
        if (qFilter != null) {
            instFilter.and(qFilter);
        }
        return TmcDataServiceHelper.load("cfm_interestbill", String.join(",", INTEREST_PROPS), instFilter.toArray());
    }

    /**
     * 校验利息处理单返回结果
     * @param dataEntities 待校验单据
     * @param interestBills 利息处理单
     * @param validateBeanMap 利息处理单id与校验结果
     * @return 校验通过的单据
     */
    protected List<ExtendedDataEntity> checkValidateIntBillResult(List<ExtendedDataEntity> dataEntities,
                                                                  DynamicObject[] interestBills,
                                                                  Map<Long, ValidateBean> validateBeanMap) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        //利息处理单根据还款单id分组
        Map<Long, List<DynamicObject>> interestBillMap = Arrays.stream(interestBills)
                .collect(Collectors.groupingBy(d -> d.getLong("repaymentid")));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            long repayBillId = repayBill.getLong("id");
            List<DynamicObject> interestBillList = interestBillMap.get(repayBillId);
            // A bill with no interest bills has nothing to check here and passes.
            if (EmptyUtil.isEmpty(interestBillList)) {
                dataEntityList.add(dataEntity);
                continue;
            }
            //循环还款单支付利息的分录，按贷款单id在该还款单的利息单中找到关联的利息单，取其校验结果
            boolean isBreak = false;
            // If two interest bills of one repayment share a loan id, the first one is kept.
            Map<Long, DynamicObject> loanBillIdMap = interestBillList.stream().collect(Collectors.toMap(d ->
                            d.getLong("sourcebillid"), d -> d, (d1, d2) -> d1));
            for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                if (!entry.getBoolean("e_ispayinst")) {
                    continue;
                }
                DynamicObject interestBill = loanBillIdMap.get(entry.getLong("e_loanbill.id"));
                if (interestBill == null) {
                    // A paying entry with no matching interest bill is skipped, not treated as an
                    // error.
                    continue;
                }
                ValidateBean validateBean = validateBeanMap.get(interestBill.getLong("id"));
                // Only the first failing interest bill is reported, with its bill number before
                // the error text. Even a warning-level result keeps the repayment bill out of the
                // returned list.
                if (validateBean != null) {
                    String msg = String.format(ResManager.loadKDString("付息处理单[%s]", "RepaymentBillUnAuditValidator_0", "tmc-cfm-business", new Object[0]), interestBill.getString("billno"));
                    addMessage(dataEntity, msg + validateBean.getErrorInfo(), validateBean.isError() ? ErrorLevel.Error :
                            ErrorLevel.Warning);
                    isBreak = true;
                    break;
                }
            }
            if (!isBreak) {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 获取资源对象
     * @param repayBill 还款单
     * @return 资源对象
     */
    protected AbstractBizResource getBizResource(DynamicObject repayBill) {
        // A new factory is created on each call, and the bill's datasource picks the resource.
        return new BizResourceFactory().getBizResource(repayBill.getString("datasource"));
    }

}
