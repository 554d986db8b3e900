/*
 * Runs the repayment-bill audit. process marks each bill audited and awaiting confirmation,
 * submits and audits the interest bills tied to each bill, and releases bond limits for bond
 * loans. beforeCommit then writes the repayment back to the loan bills of auto-confirmed bills and
 * returns their credit limits. Both phases first sort the bills by business date, so each pass
 * handles earlier bills first.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BondLimitHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 审核
 * 1、更新申请单业务状态为已下单
 * 2、债券限额处理
 */
public class RepaymentBillAuditService extends AbstractTmcBizOppService {

    /**
     * Used only by beforeCommit, to record whether the operation variables mark a workflow audit.
     */
    private static Log logger = LogFactory.getLog(RepaymentBillAuditService.class);

    @Override
    public List<String> getSelector() {
        // Adds every header and entry field that the helpers below read, so the loaded bills carry
        // them.
        List<String> selector = super.getSelector();
        selector.add("loans");
        selector.add("e_ispayinst");
        selector.add("e_loanbill");
        selector.add("e_repayamount");
        selector.add("e_convertrepayamt");
        selector.add("repayapplyf7");
        selector.add("confirmstatus");
        selector.add("lendernature");
        selector.add("datasource");
        selector.add("creditorg");
        selector.add("org");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("accountbank");
        selector.add("loaneracctbank");
        selector.add("productfactory");
        selector.add("returnreason");
        selector.add("debtortype");
        selector.add("debtor");
        selector.add("currency");
        selector.add("loantype");
        selector.add("creditortype");
        selector.add("creditor");
        selector.add("settlestatus");
        selector.add("amount");
        selector.add("loantype");
        selector.add("bizdate");
        selector.add("auditdate");
        selector.add("auditor");
        selector.add("billno");
        selector.add("isbuyback");
        selector.add("slentryentity");
        selector.add("s_repayinst");
        selector.add("s_loanbillno");
        selector.add("s_bankrole");
        selector.add("s_repayamount");
        selector.add("s_bank");
        return selector;
    }

    /**
     * 审核时更新单据状态、处理利息账单及债券限额
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Sorted in ascending business date, so status filling, interest-bill operations and
        // bond-limit changes happen in date order. The header fill must run first, because later
        // steps read the statuses it sets.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted(Comparator.comparing(d -> d.getDate("bizdate"))).collect(Collectors.toList());
        // 设置表头属性
        fillHeadProps(repayBills);
        // 处理利息账单
        dealIntBills(repayBills);
        // 债券限额回写
        dealBondLimit(repayBills);
    }

    /**
     * 来源是否为自动生成单据并自动确认
     *
     * @param repay 还款单
     * @return 是 true、否 false
     */
    private boolean isAutoConfirm(DynamicObject repay) {
        // A bill counts as auto-confirmed here only when BusinessHelper says so and the creditor
        // is not the settlement center.
        return !CreditorTypeEnum.SETTLECENTER.getValue().equals(repay.getString("creditortype")) && BusinessHelper.isAutoConfirm(repay);
    }

    /**
     * 自动生成自动确认的还款单，更新申请单为已下单
     *
     * @param repayBills 还款单
     */
    private void fillHeadProps(List<DynamicObject> repayBills) {
        // Every bill is set to audited and awaiting confirmation, whatever its source.
        for (DynamicObject repay : repayBills) {
            // 填充单据状态为已审
            repay.set("billstatus", BillStatusEnum.AUDIT.getValue());
            // 填充确认状态为待确认，与BillStatusEnum并列
            repay.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
            String creditorType = repay.getString("creditortype");
            // Settlement-center bills also get a settle status. It is SUBMIT for the
            // cfm_repaymentbill entity and ACCEPT for any other entity type that runs this
            // service.
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                String entityName = repay.getDataEntityType().getName();
                if ("cfm_repaymentbill".equals(entityName)) {
                    repay.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
                } else {
                    repay.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
                }
            }
        }
        // Confirmer info and the linked apply bill's HANDED status are set only for
        // auto-confirmed, non-settlement-center bills. If none qualify, both helper calls are
        // skipped.
        List<DynamicObject> autoRepayBills = repayBills.stream().filter(this::isAutoConfirm).collect(Collectors.toList());
        if (!autoRepayBills.isEmpty()) {
            // 填充确认人和确认日期
            BusinessHelper.fillConfirmInfo(autoRepayBills);
            // 更新申请单状态为已下单
            CfmBillCommonHelper.updateApplyBizStatus(autoRepayBills, "repayapplyf7", "cfm_repayapplybill",
                    ApplyBusinessStatusEnum.HANDED.getValue());
        }
    }

    /**
     * 处理债券额度，还债减少额度使用
     */
    private void dealBondLimit(List<DynamicObject> repayBills) {
        // 过滤债券贷款入账单
        repayBills = repayBills.stream().filter(d -> LoanTypeEnum.isBond(d.getString("loantype"))).collect(Collectors.toList());
        // Non-bond bills take no part in bond limits, so the method returns if none are left.
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }
        List<Long> loanBillIds = new ArrayList<>(repayBills.size());
        for (DynamicObject repayBill : repayBills) {
            // Loan bill ids come from every entry of every bond bill. A repeated id does no harm
            // to the "in" filter.
            loanBillIds.addAll(repayBill.getDynamicObjectCollection("loans").stream().map(d -> d.getLong("e_loanbill.id")).collect(Collectors.toList()));
        }
        // 还款的贷款单据
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill_bond",
                "id,occupybondlimit,billno,drawamount",
                new QFilter[]{new QFilter("id", "in", loanBillIds)});
        if (EmptyUtil.isEmpty(loanBills)) {
            return;
        }
        // Indexed by bond bill id, so each repayment entry can find its loan bill directly.
        Map<Long, DynamicObject> loanBillMap = loanBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        for (DynamicObject repayBill : repayBills) {
            for (DynamicObject loan : repayBill.getDynamicObjectCollection("loans")) {
                Long loanbillId = loan.getLong("e_loanbill.id");
                DynamicObject cfmLoanbillBond = loanBillMap.get(loanbillId);
                // Entries whose loan bill did not come back from cfm_loanbill_bond are skipped.
                if (cfmLoanbillBond == null) {
                    continue;
                }
                Long occupyBondLimitId = cfmLoanbillBond.getLong("occupybondlimit");
                // The limit is released by the entry's repaid amount, and only when the loan bill
                // points at an occupied bond limit.
                if (EmptyUtil.isNoEmpty(occupyBondLimitId)) {
                    // 回写债券使用信息
                    BondLimitHelper.changeLimitOnRepaymentAudit(cfmLoanbillBond, occupyBondLimitId, loan.getBigDecimal("e_repayamount"));
                }
            }
        }
    }

    /**
     * 1、回写贷款账单
     * 2、处理授信额度（归还额度）
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Same business-date order as process.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted(Comparator.comparing(d -> d.getDate("bizdate"))).collect(Collectors.toList());
        List<DynamicObject> autoRepayBills = new ArrayList<>(10);
        // 贷款单id
        Set<Long> loanBillIds = new HashSet<>(16);
        for (DynamicObject repayBill : repayBills) {
            // Unlike the private isAutoConfirm, this test does not exclude settlement-center
            // bills. Such bills are still written back, but isReturnCreditLimit drops them later.
            if (BusinessHelper.isAutoConfirm(repayBill)) {
                // 自动生成自动确认的还款单才需回写
                autoRepayBills.add(repayBill);
                for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                    loanBillIds.add(entry.getDynamicObject("e_loanbill").getLong("id"));
                }
            }
        }

        Map<String, String> operationVariable = getOperationVariable();
        // Either letter case of the WF key counts. The result is only logged.
        boolean isWf = operationVariable.containsKey("WF") || operationVariable.containsKey("wf");
        logger.info("是否使用工作流审核: {}, variable: {}", isWf, operationVariable);
        // 回写贷款账单
        LoanWriteBackHelper.writeBack(new ArrayList<>(loanBillIds), LoanWBTypeEnum.REPAYMENT);
        // 过滤不需要回写授信额度的还款单
        List<DynamicObject> returnCreditRepayBills = autoRepayBills.stream().filter(this::isReturnCreditLimit).collect(Collectors.toList());
        // 归还授信额度
        RepayServiceHelper.returnCreditLimit(returnCreditRepayBills);
    }

    /**
     * 1、来源为结算中心的单子不需回写
     * 2、是否发生回购
     *
     * @param repayBill 还款单
     * @return true、需回写
     */
    private boolean isReturnCreditLimit(DynamicObject repayBill) {
        String creditorType = repayBill.getString("creditortype");
        // Settlement-center bills return no credit limit here.
        if (CreditorTypeEnum.isSettleCenter(creditorType)) {
            return false;
        }
        // Entity types without an isbuyback field are treated as non-buyback. Buyback bills are
        // excluded because RepaymentBillBuyBackAuditService returns their investor credit limits
        // by buyback amount.
        return !repayBill.containsProperty("isbuyback") || !repayBill.getBoolean("isbuyback");
    }

    /**
     * 处理利息账单
     */
    private void dealIntBills(List<DynamicObject> repayBills) {
        // Interest bills are linked to repayment bills through their repaymentid field.
        List<Long> billIds = BusinessHelper.getBizBillIds(repayBills);

        DynamicObjectCollection interestBills = InterestBillRepository.queryByFilter(new QFilter("repaymentid", "in", billIds),
                "id,repaymentid,loanbillno,billno,billstatus");
        if (EmptyUtil.isEmpty(interestBills)) {
            return;
        }

        // The interest entity comes from the first bill's type, so every bill in the batch is
        // handled as that same type.
        String repayEntityName = repayBills.get(0).getDynamicObjectType().getName();
        String interestEntity = CfmBillCommonHelper.getInterestEntity(repayEntityName);

        // Groups interest bills by repayment bill, so each bill below acts only on its own
        // interest bills.
        Map<Long, List<DynamicObject>> interestBillMap = interestBills.stream().collect(Collectors.groupingBy(d -> d.getLong("repaymentid")));

        for (DynamicObject repay : repayBills) {
            List<DynamicObject> instBills = interestBillMap.get(repay.getLong("id"));
            if (EmptyUtil.isEmpty(instBills)) {
                continue;
            }
            // 判断是否全部还清
            Map<String, Boolean> loanBillMap = new HashMap<>();

            DynamicObjectCollection loans = repay.getDynamicObjectCollection("loans");
            for (DynamicObject loan : loans) {
                DynamicObject loanBill = loan.getDynamicObject("e_loanbill");
                BigDecimal notRepayAmount = loanBill.getBigDecimal("notrepayamount");
                BigDecimal rePayAmount = loan.getBigDecimal("e_repayamount");
                // A loan counts as settled when this entry repays exactly what is still owed. With
                // 1000 owed and 1000 repaid the flag is true, with 1000 and 400 it is false.
                // compareTo ignores scale, so 1000.00 equals 1000.
                loanBillMap.put(loanBill.getString("number"), notRepayAmount.compareTo(rePayAmount) == 0);
            }

            Map<Object, Boolean> intBillMap = new HashMap<>();
            for (DynamicObject instBill : instBills) {
                Boolean isSettled = loanBillMap.get(instBill.getString("loanbillno"));
                // An interest bill whose loan bill number matches no entry on this bill is treated
                // as not settled.
                intBillMap.put(instBill.getString("billno"), EmptyUtil.isEmpty(isSettled) ? Boolean.FALSE : isSettled);
            }
            // 设置自动提交、自动审核标志
            boolean repayAutoConfirm = BusinessHelper.isAutoConfirm(repay);
            // The same options go to both submit and audit, carrying the auto-confirm flag, the
            // JSON map from interest bill number to settled flag, and a workflow marker.
            OperateOption option = OperateOption.create();
            // 是否自动确认
            option.setVariableValue("repayAutoConfirm", repayAutoConfirm ? "true" : "false");
            // 是否已结清信息
            option.setVariableValue("settleinfo", SerializationUtils.toJsonString(intBillMap));
            // 使用工作流
            option.setVariableValue("WF", "TRUE");
            // Saved interest bills are submitted first, because audit follows submit.
            Object[] saveStatusInts = instBills.stream().filter(v -> BillStatusEnum.isSave(v.getString("billstatus"))).map(d -> d.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(saveStatusInts)) {
                TmcOperateServiceHelper.execOperate("submit", interestEntity, saveStatusInts, option);
            }
            // Statuses come from the query snapshot, so bills submitted just above still count as
            // not audited and are audited in the same pass. Bills that were already audited are
            // left alone.
            Object[] waiteAuditInts = instBills.stream().filter(v -> !BillStatusEnum.isAudit(v.getString("billstatus"))).map(d -> d.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(waiteAuditInts)) {
                TmcOperateServiceHelper.execOperate("audit", interestEntity, waiteAuditInts, option);
            }
        }
    }


}
