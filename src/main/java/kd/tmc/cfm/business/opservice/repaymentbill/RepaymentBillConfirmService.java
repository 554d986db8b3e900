/*
 * Confirms repayment processing bills. process stamps confirmation info on each bill and marks its
 * linked repayment application as handed. For each loans entry flagged e_ispayinst, it loads the
 * interest bill tied to both this repayment and that loan bill, confirms it, sets its paying
 * account from the repayment, and keeps it in payInterests. beforeCommit then writes repayment
 * back to every referenced loan bill, returns credit limit, writes interest back from the kept
 * interest bills and auto writes each one off. So process must run before beforeCommit on the same
 * instance.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 还款处理单-确认-处理服务
 */
public class RepaymentBillConfirmService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(RepaymentBillConfirmService.class);
    /**
     * Interest bills confirmed during process; beforeCommit reads this list to derive the interest
     * write-back ids and the bills to auto write off.
     */
    private List<DynamicObject> payInterests = new ArrayList<>(10);

    /**
     * Loads the header, loans entry and syndicated-lender entry fields that process and
     * beforeCommit read from each bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loans");
        selector.add("e_ispayinst");
        selector.add("repayapplyf7");
        selector.add("e_loanbill");
        selector.add("e_repayamount");
        selector.add("e_convertrepayamt");
        selector.add("amount");
        selector.add("confirmstatus");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("accountbank");
        selector.add("loaneracctbank");
        selector.add("datasource");
        selector.add("lendernature");
        selector.add("bizdate");
        selector.add("loantype");
        selector.add("slentryentity");
        selector.add("s_repayinst");
        selector.add("s_repayamount");
        selector.add("s_bank");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject repay : dataEntities) {
            BusinessHelper.fillConfirmInfo(repay);
            // The repayment application referenced by repayapplyf7 in cfm_repayapplybill is set to
            // the HANDED status.
            CfmBillCommonHelper.updateApplyBizStatus(repay, "repayapplyf7", "cfm_repayapplybill", ApplyBusinessStatusEnum.HANDED.getValue());

            for (DynamicObject repayEntry : repay.getDynamicObjectCollection("loans")) {
                boolean ispayinst = repayEntry.getBoolean("e_ispayinst");
                DynamicObject loanBill = repayEntry.getDynamicObject("e_loanbill");
                if (ispayinst) {
                    // Matches only the interest bill created for this repayment and this loan; for
                    // example, repayment 100 paying loan bill 7 selects the bill with repaymentid
                    // 100 and sourcebillid 7. It is loaded with the audit selector fields so that
                    // confirmProcess and updatePayIntAcct have the fields they use.
                    QFilter instFilter = new QFilter("repaymentid", "=", repay.getPkValue()).and(new QFilter("sourcebillid", "=", loanBill.getPkValue()));
                    DynamicObject interestBill = TmcDataServiceHelper.loadSingle("cfm_interestbill", String.join(",", InterestServiceHelper.getAuditSelector()), instFilter.toArray());

                    InterestServiceHelper.confirmProcess(interestBill);
                    InterestServiceHelper.updatePayIntAcct(interestBill, repay);
                    // 记录已确认的利息单，供后续反写和自动核销
                    payInterests.add(interestBill);
                }
            }
            if (!EmptyUtil.isEmpty(payInterests)) {
                SaveServiceHelper.save(payInterests.toArray(new DynamicObject[0]));
            }
        }
        // Repayment bills are saved once, after every bill has its confirmation info and handed
        // status set.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // 确认后反写借款处理
        Set<Long> loanBillIds = new HashSet<>(8);
        for (DynamicObject repayBill : dataEntities) {
            // Collecting into a set writes each loan bill back once even when several entries or
            // bills repay it; for example, two bills both repaying loan bill 7 yield {7}.
            loanBillIds.addAll(repayBill.getDynamicObjectCollection("loans").stream().map(d -> d.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toSet()));
        }
        logger.info("========还款处理执行确认操作时反写提款处理,及计算利息操作,提款单id: {}", loanBillIds);
        LoanWriteBackHelper.writeBack(new ArrayList<>(loanBillIds), LoanWBTypeEnum.REPAYMENT);

        RepayServiceHelper.returnCreditLimit(Arrays.asList(dataEntities));

        // 根据还息信息反写借款处理单
        List<Long> intLoanBillIds = payInterests.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toList());
        // Ids come from each confirmed interest bill's sourcebillid in list order, without
        // removing duplicates.
        LoanWriteBackHelper.writeBack(intLoanBillIds, LoanWBTypeEnum.INTEREST);

        // 利息单自动核销
        String settleInfoStr = this.getOperationVariable().get("settleinfo");
        for (DynamicObject interestEntity : payInterests) {
            LoanBillHelper.autoWriteOff(interestEntity, settleInfoStr);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Attachments are handled only after the base class afterProcess has run.
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }
}
