/*
 * Checks whether contract extension bills may be un-audited, recording failures through
 * addErrorMessage instead of stopping at the first problem. For each bill, validate first looks
 * for loan bills drawn after the previous renewal expiry. It then requires the bill to be the
 * latest extension and checks initial-data, hand-closed contract and settlement-centre conditions.
 * Next it checks either the repayment-plan dates (out-of-group) or the confirm status (otherwise).
 * It finishes with rate-adjustment, interest-settlement and interest-accrual dates. Every
 * extension-bill field read here must appear in getSelector, while loan, interest and
 * rate-adjustment bills are queried separately.
 */
package kd.tmc.cfm.business.validate.extendbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.ExtendHelper;
import kd.tmc.cfm.common.repository.IntBillBatchPreRepository;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

public class ExtendBillUnAuditValidator extends AbstractTmcBizOppValidator {
    /**
     * Fields loaded for cfm_loanbill in the out-of-group check, joined with commas into one select
     * string; the repayment plan entry and its expected repayment date are needed for the
     * plan-date comparison.
     */
    private static String[] loanBillProperties = {"expiredate",
            "billno",
            "repaymentway",
            "repayplan_entry",
            "repayplan_entry.exrepaymentdate"
    };

    @Override
    public List<String> getSelector(){
        // Adds to the parent's field list every property read from the extension bill here and in
        // the helper methods, including the loanbilllist entry fields; a property missing from
        // this list is not loaded for validation.
        List<String> selector = super.getSelector();
        selector.add("isinit");
        selector.add("lendernature");
        selector.add("datasource");
        selector.add("confirmstatus");
        selector.add("sourcebillid");
        selector.add("productfactory");
        selector.add("createtime");
        selector.add("renewalexpiredate");
        selector.add("enddate");
        selector.add("prevrenewalexpiredate");
        selector.add("startdate");
        selector.add("referencerate");
        selector.add("rateadjustcycletype");
        selector.add("loantype");
        selector.add("loancontractbill");
        selector.add("isadjustinterestrate");
        selector.add("debtortype");
        selector.add("creditortype");
        selector.add("loanbilllist");
        selector.add("loanbilllist.drawbillid");
        selector.add("loanbilllist.drawbillno");
        selector.add("loanbilllist.isrenewal");
        selector.add("loanbilllist.e_prevrenewalexpiredate");
        selector.add("loanbilllist.lisadjustinterestrate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject extendBill = dataEntity.getDataEntity();
            // 校验是否存在借款单
            this.checkExistsLoanBill(dataEntity, extendBill);
            String creditorType = extendBill.getString("creditortype");
            String dataSource = extendBill.getString("datasource");
            // The continue skips every later check for this bill, so a non-latest extension gets
            // this message plus at most the loan-bill message above.
            if (!ExtendHelper.isTheLatestExtendBill(extendBill)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在多次展期时只能从最后一次展期开始操作。", "ExtendBillUnAuditValidator_01", "tmc-cfm-business", new Object[0]));
                continue;
            }
            // The resource object chosen by the bill's data source supplies the localized messages
            // used below.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
            if (extendBill.getBoolean("isinit")){
                this.addErrorMessage(dataEntity, bizResource.getEbUnauditContractinit());
                continue;
            }
            DynamicObject contractBillF7 = extendBill.getDynamicObject("loancontractbill");
            // Only a contract that is both closed and marked as ended by hand blocks the un-audit;
            // its number is formatted into the message.
            if (EmptyUtil.isNoEmpty(contractBillF7) && LoanContractStatusEnum.CLOSED.getValue().equals(contractBillF7.getString("contractstatus"))
                    && contractBillF7.getBoolean("ishandend")){
                String contractNum = contractBillF7.getString("number");
                this.addErrorMessage(dataEntity, String.format(bizResource.getIbUnOpContractByHandEnd(), contractNum));
                continue;
            }
            // For settlement-centre creditors, any downstream bill found through the conversion
            // tracker blocks the un-audit. No continue follows these messages, so the later checks
            // still run and may add more.
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)){
                //判断是否存在下游单据
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(extendBill.getDataEntityType().getName(), new Long[]{extendBill.getLong("id")});
                if (botpMap != null && botpMap.size() > 0){
                    this.addErrorMessage(dataEntity, bizResource.getIfmExtendBillExitDownBill());
                }
                // The entity type must match the data source: an ifm-sourced bill stored as
                // cfm_contractextendbill, or a cfm-sourced bill stored as ifm_contractextendbill,
                // is rejected.
                if ("ifm".equals(dataSource) && "cfm_contractextendbill".equals(extendBill.getDynamicObjectType().getName())){
                    this.addErrorMessage(dataEntity, bizResource.getExtendBillGenTypeMsg());
                } else if ("cfm".equals(dataSource) && "ifm_contractextendbill".equals(extendBill.getDynamicObjectType().getName())){
                    this.addErrorMessage(dataEntity, bizResource.getIfmExtendBillGenTypeMsg());
                }
            }
            // The label lets break skip the repayment-plan check when no entry is a renewal, while
            // the rate, interest and accrual checks after the if/else still run.
            outGroup:
            if (BusinessHelper.isOutGroup(extendBill)) {
                DynamicObjectCollection entrys = extendBill.getDynamicObjectCollection("loanbilllist");
                List<Long> pkList = new ArrayList<>(entrys.size());
                Map<Long, DynamicObject> pkLoanMap = new HashMap<>(entrys.size());
                for (DynamicObject entry : entrys) {
                    // 只考虑展期关联的借款单逻辑
                    if (entry.getBoolean("isrenewal")) {
                        pkList.add(entry.getLong("drawbillid"));
                        pkLoanMap.put(entry.getLong("drawbillid"), entry);
                    }
                }
                if (CollectionUtils.isEmpty(pkList)) {
                    break outGroup;
                }
                QFilter pkFilter = new QFilter("id", "in", pkList);
                DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill", String.join(",", loanBillProperties), new QFilter[]{pkFilter});
                for (DynamicObject loanBill : loanBills) {
                    DynamicObject entry = pkLoanMap.get(loanBill.getLong("id"));
                    // Previous renewal expiry recorded on the entry takes precedence; the loan
                    // bill's own expiry date is used only when the entry has none.
                    Date prevExpireDate = entry.getDate("e_prevrenewalexpiredate");
                    // 借款单 合同到期日 展期日期
                    Date expiredate = prevExpireDate == null ? loanBill.getDate("expiredate") : prevExpireDate;
                    // 最晚还款日校验展期
                    String repaymentWay = loanBill.getString("repaymentway");
                    List<String> dqhbTypeList = Arrays.asList(new String[]{RepaymentWayEnum.bqhblsbq.getValue(), RepaymentWayEnum.bqhbdqhx.getValue()});
                    // Loans using either of the two listed repayment ways skip the plan-date
                    // check; for all others, a bill without plan rows is skipped.
                    if (!dqhbTypeList.contains(repaymentWay)) {
                        DynamicObjectCollection repayPlans = loanBill.getDynamicObjectCollection("repayplan_entry");
                        if (EmptyUtil.isEmpty(repayPlans)) {
                            continue;
                        }
                        for (DynamicObject repayPlan : repayPlans) {
                            Date exrepaymentdate = repayPlan.getDate("exrepaymentdate");
                            // Strictly later fails: a plan row one day past the expiry gives
                            // compareTo 1 and adds a message, a row on the expiry day gives 0 and
                            // passes; each failing row adds its own message.
                            if (exrepaymentdate.compareTo(expiredate) > 0) {
                                this.addErrorMessage(dataEntity, String.format(bizResource.getEbUnauditRepayPlandate(), loanBill.getString("billno")));
                            }
                        }
                    }
                }
            } else {
                //确认状态不为待确认、已退回时不能撤销审核
                String confirmStatus = extendBill.getString("confirmstatus");
                String entityName = extendBill.getDynamicObjectType().getName();
                // Outside the out-of-group case the confirm status must be waiting or returned,
                // except that ifm_contractextendbill bills are exempt from this rule.
                if (!ConfirmStatusEnum.isWaitconfirm(confirmStatus) && !ConfirmStatusEnum.isYetreturn(confirmStatus)
                        && !StringUtils.equals(entityName, "ifm_contractextendbill")) {
                    this.addErrorMessage(dataEntity, bizResource.getUnauditConfirmStatus());
                }
            }
            //是否存在利率调整单
            checkExistsRateAdjustBill(dataEntity, extendBill);
            //结息日
            checkPayIntByBizDate(dataEntity, extendBill.getDynamicObjectCollection("loanbilllist"));
            //预提日
            checkPreIntByBizDate(dataEntity, extendBill.getDynamicObjectCollection("loanbilllist"));
        }
    }

    /**
     * Fails when any loan bill on the same contract has a business date strictly after the
     * previous renewal expiry; the message names the loan type derived from the data source. The
     * contract reference must be set, since its primary key is read directly.
     */
    private void checkExistsLoanBill(ExtendedDataEntity dataEntity, DynamicObject extendBill) {
        // 展期日期
        Date renewalExpireDate = extendBill.getDate("prevrenewalexpiredate");
        // 合同引用
        DynamicObject loanContractBill = extendBill.getDynamicObject("loancontractbill");
        // 拼装过滤条件
        QFilter qFilter = new QFilter("loancontractbill", "=", loanContractBill.getPkValue());
        qFilter.and(new QFilter("bizdate", ">", renewalExpireDate));
        // 查询、判断是否存在 借款单
        if (TmcDataServiceHelper.exists("cfm_loanbill", qFilter.toArray())) {
            this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtendBillUnAuditValidator_05.loadKDString(CfmBillCommonHelper.getLoanNameByDataSource(extendBill.getString("datasource"))));
        }
    }

    /**
     * Fails when an audited rate-adjustment bill on the same contract takes effect on or after the
     * previous renewal expiry; the comparison is inclusive, unlike the strict one used for loan
     * bills.
     */
    private void checkExistsRateAdjustBill(ExtendedDataEntity dataEntity, DynamicObject extendBill) {
        // 展期日期
        Date renewalExpireDate = extendBill.getDate("prevrenewalexpiredate");
        // 合同引用
        DynamicObject loanContractBill = extendBill.getDynamicObject("loancontractbill");
        // 拼装过滤条件
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("loancontractbill", "=", loanContractBill.getPkValue()));
        qFilter.and(new QFilter("adjusteffectdate", ">=", renewalExpireDate));
        // 查询、判断是否存在 利率调整单
        if (TmcDataServiceHelper.exists("cfm_rateadjustbill", qFilter.toArray())) {
            this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtendBillUnAuditValidator_02.loadKDString());
        }
    }

    /**
     * Uses every loanbilllist entry, not only renewal ones. It checks in-flight interest bills,
     * then in-flight batch interest bills, then interest bills found by loan number, against each
     * loan's previous renewal expiry.
     */
    private void checkPayIntByBizDate(ExtendedDataEntity entity, DynamicObjectCollection entrys) {
        List<String> loanBillNos = entrys.stream().map(o -> o.getString("drawbillno")).collect(Collectors.toList());
        // Collecting through HashMap.put keeps null expiry dates, which Collectors.toMap would
        // reject; a repeated loan number keeps the last entry's date.
        Map<String, Date> loanBill_DateMap = entrys.stream().collect(HashMap::new, (m, o) -> m.put(o.getString("drawbillno"), o.getDate("e_prevrenewalexpiredate")), HashMap::putAll);
        // 结息日单据校验
        DynamicObjectCollection interestBills = InterestBillRepository.getOnWayInterestBills(loanBillNos);
        checkDate(entity, interestBills, loanBill_DateMap);
        // 结息日批量生成单据校验
        DynamicObjectCollection batchIntBills = IntBillBatchPreRepository.getOnWayBatchInterestBills(loanBillNos);
        // The batch loop returns on its first failure, so that entity then skips the final
        // interest-bill check.
        if(EmptyUtil.isNoEmpty(batchIntBills)){
            for (DynamicObject batchIntBill : batchIntBills) {
                Date bizDate = batchIntBill.getDate("bizdate");
                String loanBillNo = batchIntBill.getString("entry.loanbillno");
                Date expireDate = loanBill_DateMap.get(loanBillNo);
                // Loans with no previous renewal expiry are ignored, and only a business date
                // strictly after the expiry fails.
                if(EmptyUtil.isNoEmpty(expireDate) && bizDate.compareTo(expireDate) > 0){
                    this.addErrorMessage(entity, CfmBusinessResourceEnum.ExtendBillUnAuditValidator_03.loadKDString(loanBillNo));
                    return;
                }
            }
        }
        interestBills = InterestBillRepository.getInterestBillsByLoanBillNos(loanBillNos);
        checkDate(entity, interestBills, loanBill_DateMap);
    }

    /**
     * Adds one message per interest bill dated after its loan's expiry without stopping early, so
     * one loan number can be reported more than once.
     */
    private void checkDate(ExtendedDataEntity entity, DynamicObjectCollection interestBills, Map<String, Date> loanBill_DateMap) {
        if(EmptyUtil.isNoEmpty(interestBills)){
            for (DynamicObject interestBill : interestBills) {
                Date bizDate = interestBill.getDate("bizdate");
                String loanBillNo = interestBill.getString("loanbillno");
                Date expireDate = loanBill_DateMap.get(loanBillNo);
                if(EmptyUtil.isNoEmpty(expireDate) && bizDate.compareTo(expireDate) > 0){
                    this.addErrorMessage(entity, CfmBusinessResourceEnum.ExtendBillUnAuditValidator_03.loadKDString(loanBillNo));
                }
            }
        }
    }

    /**
     * Compares accrual dates of batch accrual bills, whose loan number sits in entry.loannum,
     * against each loan's previous renewal expiry. The lookup map is built only when such bills
     * exist, and each strictly later accrual date adds a message.
     */
    private void checkPreIntByBizDate(ExtendedDataEntity entity, DynamicObjectCollection entrys) {
        List<String> loanBillNos = entrys.stream().map(o -> o.getString("drawbillno")).collect(Collectors.toList());
        DynamicObjectCollection batchIntBills = IntBillBatchPreRepository.getBatchPreIntBills(loanBillNos);
        if(EmptyUtil.isNoEmpty(batchIntBills)){
            Map<String, Date> loanBill_DateMap = entrys.stream().collect(HashMap::new, (m, o) -> m.put(o.getString("drawbillno"), o.getDate("e_prevrenewalexpiredate")), HashMap::putAll);
            for (DynamicObject batchIntBill : batchIntBills) {
                Date preintDate = batchIntBill.getDate("preintdate");
                String loanBillNo = batchIntBill.getString("entry.loannum");
                Date expireDate = loanBill_DateMap.get(loanBillNo);
                if(EmptyUtil.isNoEmpty(expireDate) && preintDate.compareTo(expireDate) > 0){
                    this.addErrorMessage(entity, CfmBusinessResourceEnum.ExtendBillUnAuditValidator_04.loadKDString(loanBillNo));
                }
            }
        }
    }

}
