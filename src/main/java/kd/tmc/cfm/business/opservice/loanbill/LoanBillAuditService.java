/*
 * Runs the audit operation on loan bills: it marks each bill audited and awaiting confirmation,
 * then sets either a settlement status or an auto-confirmed draw. For settlement-centre creditors,
 * `process` sets `settlestatus` and never auto-confirms. For other bills, `process` marks those
 * that pass `isAutoConfirm` as drawn, fills their confirmation info and sets their linked draw
 * applications to handed. `beforeCommit` picks bills again with the same `isAutoConfirm` rule and
 * writes them back to their loan contracts and related unified loans. `afterProcess` then handles
 * attachments for every bill in the batch.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.helper.UnifyLoanRepayHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

public class LoanBillAuditService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(LoanBillAuditService.class);

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so every property read or written by this service and
        // its helpers is loaded on the bills.
        List<String> selector = super.getSelector();
        selector.add("drawtype");
        selector.add("sourcebillid");
        selector.add("confirmstatus");
        selector.add("lendernature");
        selector.add("loantype");
        selector.add("datasource");
        selector.add("creditorg");
        selector.add("org");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("accountbank");
        selector.add("loaneracctbank");
        selector.add("calculaterateamount");
        selector.add("notrepayamount");
        selector.add("amount");
        selector.add("drawamount");
        selector.add("productfactory");
        selector.add("isinit");
        selector.add("creditor");
        selector.add("creditortype");
        selector.add("textcreditor");
        selector.add("debtortype");
        selector.add("debtor");
        selector.add("textdebtor");
        selector.add("loancontractbill");
        selector.add("settlestatus");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("convertdrawamt");
        selector.add("convertrate");
        selector.add("calculaterateamount");
        selector.add("notrepayamount");
        selector.add("loanrate");
        //利率信息
        selector.add("startintdate");
        selector.add("term");
        selector.add("expiredate");
        //归还统借非标借款单
        selector.add("isunifyloanreturn");
        selector.add("unifyloanfrom_entry");
        selector.add("unifyloanfrom_entry.e_loanbillid");
        selector.add("unifyloanfrom_entry.e_useamt");
        selector.add("unifyloanfrom_entry.e_payamt");
        selector.add("unifyloanfrom_entry.e_notpayint");
        selector.add("unifyloanfrom_entry.e_payint");
        selector.add("unifyloanfrom_entry.e_useloanamt");
        selector.add("issofrrate");
        selector.add("iscallcompint");
        selector.add("intcalmethod");
        selector.add("workcalendar");
        selector.add("rateresetadjustrule");
        selector.add("drawapplybill");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The `issyncdraw` operation variable counts as set only when it equals "true" in any
        // letter case. A missing value is null, and `equalsIgnoreCase(null)` returns false.
        boolean isSyncDraw = Boolean.TRUE.toString().equalsIgnoreCase(this.getOperationVariable().get("issyncdraw"));
        // Sized to the batch because at most every bill can be auto-confirmed.
        List<DynamicObject> autoConfirmBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject loanBill : dataEntities) {
            loanBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            loanBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
            // Bills whose creditor is the settlement centre only get a settlement status here.
            // `isAutoConfirm` also returns false for them, so they are never drawn or confirmed in
            // this operation.
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(loanBill.getString("creditortype"))) {
                String entityName = loanBill.getDataEntityType().getName();
                // The entity name decides the starting status: "cfm_loanbill" bills start as
                // SUBMIT, and any other entity using this service starts as ACCEPT.
                if ("cfm_loanbill".equals(entityName)) {
                    loanBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
                } else {
                    loanBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
                }
            } else {
                if (isAutoConfirm(loanBill,isSyncDraw)) {
                    // Auto-confirmed bills are marked as drawn at audit time, and the same bills
                    // are written back to their contracts in `beforeCommit`.
                    loanBill.set("drawtype", DrawTypeEnum.DRAWED.getValue());
                    autoConfirmBills.add(loanBill);
                }
            }
        }
        // The helpers are called only when at least one bill was auto-confirmed.
        if (!autoConfirmBills.isEmpty()){
            BusinessHelper.fillConfirmInfo(autoConfirmBills);
            // Sets the draw application referenced by each bill's `drawapplybill` field to the
            // handed status.
            CfmBillCommonHelper.updateApplyBizStatus(autoConfirmBills,"drawapplybill","cfm_draw_apply", ApplyBusinessStatusEnum.HANDED.getValue());
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        boolean isSyncDraw = Boolean.TRUE.toString().equalsIgnoreCase(this.getOperationVariable().get("issyncdraw"));
        // The bills are selected again with the same predicate instead of reusing the list from
        // `process`. The write-back therefore covers the bills that `process` drew, as long as
        // `BusinessHelper.isAutoConfirm` gives the same answer both times.
        List<DynamicObject> loanBills = Arrays.stream(dataEntities).filter(d -> isAutoConfirm(d, isSyncDraw)).collect(Collectors.toList());
        // The contract is updated first, then the unified-loan repayment links for the same bills.
        LoanWriteBackHelper.writeBack(LoanWriteParam.buildLoanBill(loanBills, LoanWBTypeEnum.UPDATECONTRACT));
        UnifyLoanRepayHelper.updateRelateLoanUnify(loanBills.toArray(new DynamicObject[0]));
    }

    /**
     * Settlement-centre bills return false before anything else, so even `issyncdraw`=true cannot
     * auto-confirm them. For other bills, a synchronous draw forces true; otherwise the bill's own
     * settings decide.
     */
    private boolean isAutoConfirm(DynamicObject loanBill, boolean isSyncDraw) {
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(loanBill.getString("creditortype"))) {
            return false;
        }
        return isSyncDraw || BusinessHelper.isAutoConfirm(loanBill);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Parent processing runs first; attachments are then handled for every bill in the batch,
        // not only the auto-confirmed ones.
        super.afterProcess(dataEntities);
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }

}
