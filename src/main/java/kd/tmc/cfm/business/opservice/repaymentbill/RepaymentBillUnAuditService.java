/*
 * Reverses the approval of repayment bills. process sorts the bills newest business date first and
 * sets their linked repayment applications back to in-progress. It then clears the confirmation
 * fields, returns each bill to saved status without its payment bill link and resets the
 * settlement fields for settlement-center creditors. Next it gives back the bond limit held by
 * bond loans, and unaudits, unsubmits and deletes the linked interest bills. beforeCommit then
 * writes the repayment back to every referenced loan bill and cancels the credit-limit return for
 * bills that pass isAudotConfirm.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BondLimitHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>还款单反审核时，清空核对结果字段</p>
 */
public class RepaymentBillUnAuditService extends AbstractTmcBizOppService{

	@Override
    public List<String> getSelector() {
        // Adds to the parent's field list every field read or reset below, such as bizdate for
        // sorting and settlestatus, bitbackinfo and bankcheckflag for the reset, so they are
        // loaded on the entities.
        List<String> selector = super.getSelector();
        selector.add("loans");
        selector.add("e_ispayinst");
        selector.add("e_loanbill");
        selector.add("e_repayamount");
        selector.add("repayapplyf7");
        selector.add("billno");
        selector.add("paybill");
        selector.add("confirmstatus");
        selector.add("lendernature");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("creditortype");
        selector.add("settlestatus");
        selector.add("loantype");
        selector.add("creditorg");
        selector.add("org");
        selector.add("datasource");
        selector.add("bizdate");
        selector.add("bankcheckflag");
        selector.add("bitbackinfo");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Descending bizdate order: a bill dated the 3rd is handled before one dated the 1st.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted((d1,d2) ->
                d2.getDate("bizdate").compareTo(d1.getDate("bizdate"))).collect(Collectors.toList());
        //更新还款申请单执行状态
        CfmBillCommonHelper.updateApplyBizStatus(repayBills, "repayapplyf7", "cfm_repayapplybill", ApplyBusinessStatusEnum.HANDING.getValue());
        //清空核对结果相关字段
        if (EmptyUtil.isEmpty(getOperationVariable().get("back"))) {
            // An absent or empty "back" operation variable means a plain unaudit; any other value
            // clears the fields through the back variant instead.
            BusinessHelper.clearConfirmInfoForUnAudit(repayBills);
        } else {
            BusinessHelper.clearConfirmInfoForBack(repayBills);
        }

        //更新单据状态和结算中心状态
        for (DynamicObject repay : repayBills) {
            // Status goes back to saved on every bill, whatever its creditor type.
            repay.set("billstatus", BillStatusEnum.SAVE.getValue());
            // 反审核时，需要将支付单字段清空
            repay.set("paybill", null);

            // Only bills whose creditor is the settlement center have their settlement fields
            // changed.
            updateSettleStatus(repay);
        }

        //反审核，更新债券限额
        updateBondLimit(repayBills);

        //利息单反审核，撤销提交，删除
        deleleInterest(repayBills);
    }

    //反审核债券限额
    private void updateBondLimit(List<DynamicObject> repayBills) {
        // Narrows the list to bond loan types only; other loan types keep their limits untouched.
        repayBills = repayBills.stream().filter(d -> LoanTypeEnum.isBond(d.getString("loantype"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }
        Map<Long, Set<Long>> repayLoanBillIdMap = RepayServiceHelper.getRepayLoanBillIdMap(repayBills);
        Set<Long> loanBillIds = new HashSet<>(10);
        // The loan bill id sets from the helper's map are merged so that one query covers all of
        // them.
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        // Only bond loan bills that still occupy a positive limit are fetched; if none do, nothing
        // is released.
        QFilter qFilter = new QFilter("id", "in", loanBillIds).and("occupybondlimit", ">", 0L);
        DynamicObjectCollection loanBillBondColl = QueryServiceHelper.query("cfm_loanbill_bond", "id,occupybondlimit,billno,drawamount", qFilter.toArray());

        if (loanBillBondColl.isEmpty()) {
            return;
        }

        Map<Long, DynamicObject> loanBillBondMap = loanBillBondColl.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        for (DynamicObject repayBill : repayBills) {
            for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                // An entry whose loan bill is not in the map has no occupied limit to give back
                // and is skipped.
                long loanBillId = entry.getLong("e_loanbill.id");
                DynamicObject loanBillBond = loanBillBondMap.get(loanBillId);
                if (loanBillBond == null) {
                    continue;
                }
                long occupyBondLimit = loanBillBond.getLong("occupybondlimit");
                if (occupyBondLimit == 0L) {
                    continue;
                }
                BigDecimal repayamount = entry.getBigDecimal("e_repayamount");
                // The limit is adjusted once per entry with that entry's repaid amount, so two
                // entries on the same loan bill adjust it twice.
                BondLimitHelper.changeLimitOnRepaymentUnAudit(loanBillBond, occupyBondLimit, repayamount);
            }
        }
    }

    //债权人为结算中心时，重置单据的结算状态
    private void updateSettleStatus(DynamicObject repay) {
        String creditorType = repay.getString("creditortype");
        if (!CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            return;
        }
        // The entity type decides the reset: cfm_repaymentbill gets an empty settlement status and
        // a cleared bitbackinfo, while any other entity is set to the new-bill settlement status
        // and has its bankcheckflag cleared.
        String entityName = repay.getDataEntityType().getName();
        if ("cfm_repaymentbill".equals(entityName)) {
            //还款单
            repay.set("settlestatus", "");
            repay.set("bitbackinfo", null);
        } else {
            //其他单据
            repay.set("settlestatus", SettleCenterStatusEnum.ADDNEW.getValue());
            repay.set("bankcheckflag", null);
        }
    }


	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		// Uses the same newest-first ordering as process.
		List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted((d1,d2) ->
		d2.getDate("bizdate").compareTo(d1.getDate("bizdate"))).collect(Collectors.toList());
		// 回写借据信息
		Set<Long> loanBillIds = new HashSet<Long>(8);
		// Loan bill ids are collected into a set, so a loan bill repaid by several bills is
		// written back only once.
		for (DynamicObject repayBill : repayBills) {
			loanBillIds.addAll(repayBill.getDynamicObjectCollection("loans").stream()
					.map(d -> d.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toSet()));
		}
		// Refreshes the loan bills' repayment-related data now that these repayments are undone.
		LoanWriteBackHelper.writeBack(new ArrayList<Long>(loanBillIds), LoanWBTypeEnum.REPAYMENT);

		//取消返还融资额度
		RepayServiceHelper.batchCancelReturnCreditLimit(repayBills.stream().filter(this::isAudotConfirm).collect(Collectors.toList()));

	}

	/**
	 * True only when the creditor is not the settlement center and BusinessHelper reports the bill
	 * as auto-confirmed; only those bills get their credit-limit return cancelled.
	 */
	private boolean isAudotConfirm(DynamicObject repayBill) {
		return !CreditorTypeEnum.SETTLECENTER.getValue().equals(repayBill.getString("creditortype")) && BusinessHelper.isAutoConfirm(repayBill);
	}

    private void deleleInterest(List<DynamicObject> repayBills) {
        // Repay ids and merged loan bill ids come from the helper's map; if either is empty there
        // are no interest bills to undo.
        Map<Long, Set<Long>> repayLoanBillIdMap = RepayServiceHelper.getIsPayIntRepayLoanBillIdMap(repayBills);
        List<Long> repayIds = new ArrayList<>(repayLoanBillIdMap.keySet());
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        if (repayIds.isEmpty()||loanBillIds.isEmpty()){
            return;
        }
        //查询付息的单据是否含有利息单
        QFilter instFilter = new QFilter("repaymentid", "in", repayIds).and(new QFilter("sourcebillid","in",loanBillIds));
        // An interest bill matches when its repaymentid is one of these bills and its sourcebillid
        // is one of their loan bills.
        DynamicObjectCollection intAuditBills = QueryServiceHelper.query("cfm_interestbill", "id,billstatus", instFilter.toArray());
        if (intAuditBills.isEmpty()){
            return;
        }
        // The interest entity is chosen from the first bill's entity type, so the whole batch is
        // treated as that type: cim_invest_repaybill maps to cim_invest_interestbill,
        // ifm_repaymentbill to ifm_interestbill, and anything else to cfm_interestbill.
        String entityName = repayBills.get(0).getDataEntityType().getName();
        OperateOption option = OperateOption.create();
        // Passes repaymentFlag to each interest-bill operation below.
        option.setVariableValue("repaymentFlag", "true");
        //根据还款单实体确定利息单实体
        String interestBillEntity = "cfm_interestbill";
        if ("cim_invest_repaybill".equals(entityName)){
            interestBillEntity = "cim_invest_interestbill";
        }else if ("ifm_repaymentbill".equals(entityName)){
            interestBillEntity = "ifm_interestbill";
        }
        //反审核利息单
        OperationResult opResult = null;
        // Audited interest bills are unaudited first; any failure throws and aborts the whole
        // unaudit.
        List<Long> auditIntBillIds = intAuditBills.stream().filter(d -> BillStatusEnum.isAudit(d.getString("billstatus")))
                    .map(d -> d.getLong("id")).collect(Collectors.toList());
        //已审核的利息单反审核
        if (!auditIntBillIds.isEmpty()){
            opResult = TmcOperateServiceHelper.execOperateWithoutThrow("unaudit", interestBillEntity, auditIntBillIds.toArray(), option);
            if (null != opResult && !opResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("付息单/收息单反审核失败,失败信息: %s。", "RepaymentBillUnAuditService_0", "tmc-cfm-business",
                        new Object[0]), opResult.getMessage()));
            }
        }
        //已提交的利息单撤销提交
        List<Long> submitIntBillIds = intAuditBills.stream().filter(d -> BillStatusEnum.isSubmit(d.getString("billstatus")))
                                       .map(d -> d.getLong("id")).collect(Collectors.toList());
        // Submitted interest bills are unsubmitted, and the check below throws if this fails.
        if (!submitIntBillIds.isEmpty()){
            opResult = TmcOperateServiceHelper.execOperateWithoutThrow("unsubmit", interestBillEntity, submitIntBillIds.toArray(), option);
        }

        if (null != opResult && !opResult.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("付息单/收息单反审核失败,失败信息: %s。", "RepaymentBillUnAuditService_0", "tmc-cfm-business",
                    new Object[0]), opResult.getMessage()));
        }
        //删除对应的利息单
        List<Long> intBillIds = intAuditBills.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // Every matched interest bill is then deleted, including ones that were already saved; a
        // failed delete throws.
        opResult = TmcOperateServiceHelper.execOperateWithoutThrow("deleteinit", interestBillEntity, intBillIds.toArray(),option);

        if (null != opResult && !opResult.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("删除付息单/收息单失败,失败信息: %s。", "RepaymentBillUnAuditService_1", "tmc-cfm-business",
                    new Object[0]), opResult.getMessage()));
        }
    }

}
