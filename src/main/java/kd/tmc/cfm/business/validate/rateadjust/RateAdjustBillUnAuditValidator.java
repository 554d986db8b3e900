/*
 * Checks whether rate adjustment bills may be un-audited. For each bill it records every entry
 * marked as adjusted in maps keyed by loan number or loan id. It then runs per-bill checks:
 * interest settlement still in progress, unaudited business-deal bills for settle-center
 * creditors, and whether this data source may be operated from the current form. After the loop it
 * queries other rate adjustment bills, extension bills and the loan bills for all collected loans
 * in one batch. Any loan whose returned date conflicts with this bill's effective date is reported
 * against the bill that adjusted it, found through the shared maps.
 */
package kd.tmc.cfm.business.validate.rateadjust;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.RateAdjustHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 利率调整单反审核校验器
 */
public class RateAdjustBillUnAuditValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // Only the fields listed here are loaded onto the bill entities; validate relies on
        // datasource, creditortype and the entry fields lisadjust, ldrawbill and ladjusteffectdate
        // being present.
        List<String> sic = new ArrayList<>(10);
        sic.add("adjustele");
        sic.add("afterrefrate");
        sic.add("afterrateadjustkey");
        sic.add("afterrateadjustval");
        sic.add("afterratesign");
        sic.add("afterinterestrate");
        sic.add("afterratefloatpoint");
        sic.add("adjusteffectdate");
        sic.add("loancontractbill");
        sic.add("creditortype");
        sic.add("datasource");
        sic.add("entry");
        sic.add("entry.afterlloanrate");
        sic.add("entry.afterlratesign");
        sic.add("entry.afterlratefloatpoint");
        sic.add("entry.ldrawbill");
        sic.add("entry.lisadjust");
        sic.add("entry.lsettleintmode");
        sic.add("entry.linterestsettledplan");
        sic.add("entry.lrateadjustdate");
        sic.add("entry.lrateadjustdate");
        sic.add("entry.lissofrrate");
        sic.add("entry.lrefrate");
        sic.add("entry.afterlrefrate");
        sic.add("entry.lrateadjustkey");
        sic.add("entry.lrateadjustval");
        sic.add("entry.afterlrateadjustkey");
        sic.add("entry.afterlrateadjustval");
        sic.add("entry.ladjusteffectdate");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        // These maps are keyed by loan number, so if two bills in one batch adjust the same loan,
        // the later bill overwrites the earlier one's entity, date and source, and errors for that
        // loan go to the later bill.
        Map<String, ExtendedDataEntity> loanNoEntityMap = new HashMap<>(16);
        Map<Long, String> loanIdNoMap = new HashMap<>(16);
        List<Long> loanIds = new ArrayList<>(16);
        List<String> loanNos = new ArrayList<>(16);
        Map<String, Date> loanNoAdjustDateMap = new HashMap<>(16);
        Map<String, String> loanNoDataSourceMap = new HashMap<>(16);

        String dataSource = DataSourceEnum.CFM.getValue();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject adjustBill = dataEntity.getDataEntity();
            // dataSource is overwritten for each bill, so the CFM default above only matters if
            // the array is empty.
            dataSource = adjustBill.getString("datasource");
            DynamicObjectCollection entrys = adjustBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // Only adjusted entries feed the cross-bill date checks after the loop.
                if (!entry.getBoolean("lisadjust")) {
                    continue;
                }
                DynamicObject loanBill = entry.getDynamicObject("ldrawbill");
                long loanId = loanBill.getLong("id");
                String loanNo = loanBill.getString("number");
                Date adjustDate = entry.getDate("ladjusteffectdate");
                loanNoEntityMap.put(loanNo, dataEntity);
                loanIdNoMap.put(loanId, loanNo);
                loanIds.add(loanId);
                loanNos.add(loanNo);
                loanNoAdjustDateMap.put(loanNo, adjustDate);
                loanNoDataSourceMap.put(loanNo, dataSource);
            }
            //外部-校验是否有未审核的利息结算
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
            // The in-progress interest check uses the loan numbers the helper derives from the
            // whole bill, not the lisadjust-filtered maps built above.
            List<String> loanBillNoList = RateAdjustHelper.getLoanBillNoList(adjustBill);
            if (RateAdjustHelper.validateLoanBillHasInDoingInt(loanBillNoList)) {
                addErrorMessage(dataEntity, bizResource.checkExtLoanBillHasUnauditInt());
            }
            String creditType = adjustBill.getString("creditortype");
            // The business-deal check applies only to bills whose creditor type is settlecenter.
            if (StringUtils.equals(creditType, "settlecenter")) {
                validateBizDealBillNotAudit(dataEntity, bizResource, loanBillNoList);
            }

            // 校验该数据来源的利率调整单是否允许在当前界面操作
            String currentFormId = getOption().getVariableValue("RATEADJUSTBILL_FORMID");
            boolean cannotOpRateAdjust = RateAdjustHelper.isCannotOpRateAdjust(dataSource, currentFormId);
            if (cannotOpRateAdjust) {
                addErrorMessage(dataEntity, String.format(bizResource.checkRateAdjustOpSite(), DataSourceEnum.getName(dataSource)));
            }
        }

        // The batch queries run once after every bill has been scanned, so they see the loan ids
        // and numbers of the whole batch.
        DynamicObjectCollection rateAdjustBills = RateAdjustHelper.getRateAdjustBills(loanIds);
        // partitioningBy always yields both the true and the false key, so get(false) and
        // get(true) below return lists, possibly empty, rather than null.
        Map<Boolean, List<String>> ifmLoanNos = loanNos.stream()
                .collect(Collectors.partitioningBy(loanNo -> DataSourceEnum.isIfm(loanNoDataSourceMap.get(loanNo))));
        DynamicObjectCollection extendBills = RateAdjustHelper.getExtendBills(ifmLoanNos.get(false), DataSourceEnum.CFM.getValue());
        // CFM-source and IFM-source extension bills are merged into one collection so a single
        // date map can be built from them.
        extendBills.addAll(RateAdjustHelper.getExtendBills(ifmLoanNos.get(true), DataSourceEnum.IFM.getValue()));
        DynamicObjectCollection loanBills = LoanBillRepository.getLoanBillByIds(loanIds);

        Map<Long, Date> loanIdDateMap = RateAdjustHelper.getLoanIdDateMap(rateAdjustBills);
        for (Map.Entry<Long, Date> entry : loanIdDateMap.entrySet()) {
            Long loanId = entry.getKey();
            String loanNo = loanIdNoMap.get(loanId);
            // A bill fails when its effective date is earlier than the date the helper reports for
            // that loan. For example, an effective day of 10 against a helper date of day 15 gives
            // compareTo < 0, which reports an error. An equal date passes.
            if (loanNoAdjustDateMap.get(loanNo).compareTo(entry.getValue()) < 0) {
                addErrorMessage(loanNoEntityMap.get(loanNo), CfmBusinessResourceEnum.RateAdjustBillUnAuditValidator_1.loadKDString(CfmBillCommonHelper.getLoanNameByDataSource(loanNoDataSourceMap.get(loanNo)), loanNo));
            }
        }

        Map<String, Date> loanNoDateMap = RateAdjustHelper.getLoanNoDateMap(extendBills);
        for (Map.Entry<String, Date> entry : loanNoDateMap.entrySet()) {
            String loanNo = entry.getKey();
            // The same earlier-than rule applies to dates from extension bills, matched by loan
            // number instead of id.
            if (loanNoAdjustDateMap.get(loanNo).compareTo(entry.getValue()) < 0) {
                addErrorMessage(loanNoEntityMap.get(loanNo), CfmBusinessResourceEnum.RateAdjustBillUnAuditValidator_2.loadKDString(CfmBillCommonHelper.getLoanNameByDataSource(loanNoDataSourceMap.get(loanNo)), loanNo));
            }
        }

        Map<Long, Date> loanIdPayIntDateMap = RateAdjustHelper.getLoanIdPayIntDateMap(loanBills);
        for (Map.Entry<Long, Date> entry : loanIdPayIntDateMap.entrySet()) {
            Long loanId = entry.getKey();
            String loanNo = loanIdNoMap.get(loanId);
            // This comparison is reversed and inclusive: a pay-interest date on or after the
            // adjustment's effective date fails, so a pay-interest date equal to the effective
            // date also blocks un-auditing.
            if (entry.getValue().compareTo(loanNoAdjustDateMap.get(loanNo)) >= 0) {
                addErrorMessage(loanNoEntityMap.get(loanNo), CfmBusinessResourceEnum.RateAdjustBillUnAuditValidator_3.loadKDString(CfmBillCommonHelper.getLoanNameByDataSource(loanNoDataSourceMap.get(loanNo)), loanNo));
            }
        }
    }

    /**
     * Finds settle-center interest bills waiting for confirmation on these loans. It takes the
     * interest bill id for the payinterst category and the repayment id for the payprinandinte
     * category; other categories add no ids. It then reports an error if any unaudited
     * business-deal bill in status A with an interest or repayment application type points at
     * those ids.
     */
    private void validateBizDealBillNotAudit(ExtendedDataEntity dataEntity, AbstractBizResource bizResource, List<String> loanBillNo) {
        // 校验待确认利息单是否存在未审核的业务处理单
        // 重点筛选字段：关联数据ID,业务状态,单据状态,申请类型
        QFilter intFilter = new QFilter("loanbillno", "in", loanBillNo);
        intFilter.and(new QFilter("creditortype", "=", "settlecenter"));
        intFilter.and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.WAITCONFIRM.getValue()));
        DynamicObjectCollection intBill = QueryServiceHelper.query("cfm_interestbill", "instbillctg,id,repaymentid", intFilter.toArray());
        // With no waiting interest bills there is nothing to match, so the business-deal query is
        // skipped.
        if (intBill.size() == 0) {
            return;
        }
        List<Long> idList = Lists.newArrayList();
        List<Long> oriIntIdList = intBill.stream().filter(r -> StringUtils.equals("payinterst",
                r.getString("instbillctg"))).map(r -> r.getLong("id")).collect(Collectors.toList());
        List<Long> oriRepayIdList = intBill.stream().filter(r -> StringUtils.equals("payprinandinte",
                r.getString("instbillctg"))).map(r -> r.getLong("repaymentid")).collect(Collectors.toList());
        idList.addAll(oriIntIdList);
        idList.addAll(oriRepayIdList);
        QFilter bizDealFilter = new QFilter("sourcebillid", "in", idList);
        bizDealFilter.and(new QFilter("businessstatus", "=", "A"));
        bizDealFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        bizDealFilter.and(new QFilter("applitype", "in", new String[]{"int_apply", "repay_apply"}));
        boolean exists = TmcDataServiceHelper.exists("ifm_bizdealbill",bizDealFilter.toArray());
        if (exists) {
            // This reuses the same message as the in-progress interest check.
            addErrorMessage(dataEntity, bizResource.checkExtLoanBillHasUnauditInt());
        }

    }


}
