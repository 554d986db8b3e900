/*
 * Loan-bill logic shared by financing operations. It computes the undrawn amount of each syndicate
 * bank and runs the write-off operation on confirmed interest bills. It creates and undoes red
 * reversal bills for earlier accruals when an organisation uses the differential accrual method,
 * and holds small checks on loan type, settlement mode and dates. The red-reversal path relies on
 * IntBillWriteOffHelper for amounts and status, and both directions link bills through
 * writeoffpreintbillid and the red source field.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.repository.LoanContractBillRepository;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 放款单通用方法：银团分行未提款金额、利息自动核销、预提利息红字冲销及各类判断
 */
public class LoanBillHelper {

    private static final Log logger = LogFactory.getLog(LoanBillHelper.class);

    /** 红冲单记录触发它的预提利息单 */
    private static final String RED_SRC_FIELD = "redsrcpreintbillid";
    /** 预扣息结息方式 */
    private static final String SETTLE_MODE_YKX = "ykx";

    private LoanBillHelper() {
    }

    /**
     * 银团贷款合同各参贷行的未提款金额 = 合同银团分录可放款金额（无则份额金额）- 合同下其他放款单（排除指定放款单）的分行放款金额
     *
     * @param contractId 放款合同id
     * @param excludeLoanBillId 不参与合计的放款单id（0 不排除）
     * @return 参贷行id -> 未提款金额
     */
    public static Map<Long, BigDecimal> getSlBankNotdrawamount(long contractId, long excludeLoanBillId) {
        // A contract that is not found gives an empty map, not null.
        Map<Long, BigDecimal> notDrawMap = new HashMap<>();
        DynamicObject contract = LoanContractBillRepository.loadContractBillByIds(Collections.singleton(contractId),
                "banksyndicate_entry,banksyndicate_entry.e_bank,banksyndicate_entry.e_loanamount,"
                        + "banksyndicate_entry.e_shareamount").get(contractId);
        if (contract == null) {
            return notDrawMap;
        }
        for (DynamicObject row : contract.getDynamicObjectCollection("banksyndicate_entry")) {
            DynamicObject bank = row.getDynamicObject("e_bank");
            if (bank == null) {
                continue;
            }
            BigDecimal loanAmount = row.getBigDecimal("e_loanamount");
            // A zero lendable amount falls back to the share amount. Rows for the same bank are
            // summed, so two rows of 300 and 200 for one bank give 500.
            if (loanAmount.signum() == 0) {
                loanAmount = row.getBigDecimal("e_shareamount");
            }
            notDrawMap.merge(bank.getLong("id"), loanAmount, BigDecimal::add);
        }
        QFilter filter = new QFilter("loancontractbill", "=", contractId);
        // Every loan bill on the contract is counted, whatever its status; only the excluded id is
        // left out.
        DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill", "id,banksyndicate_entry,e_bank,e_shareamount",
                filter.toArray());
        for (DynamicObject loanBill : loanBills) {
            if (loanBill.getLong("id") == excludeLoanBillId) {
                continue;
            }
            for (DynamicObject row : loanBill.getDynamicObjectCollection("banksyndicate_entry")) {
                DynamicObject bank = row.getDynamicObject("e_bank");
                // Banks absent from the contract's syndicate are ignored. The result can go
                // negative when draws exceed the limit, for example 500 less draws of 300 and 250
                // gives -50.
                if (bank != null && notDrawMap.containsKey(bank.getLong("id"))) {
                    notDrawMap.merge(bank.getLong("id"), row.getBigDecimal("e_shareamount").negate(), BigDecimal::add);
                }
            }
        }
        return notDrawMap;
    }

    /**
     * 批量取银团合同各参贷行的未提款金额
     *
     * @param contractIds 放款合同id
     * @return 合同id -> (参贷行id -> 未提款金额)
     */
    public static Map<Long, Map<Long, BigDecimal>> getSlBankNotdrawamount(Set<Long> contractIds) {
        Map<Long, Map<Long, BigDecimal>> result = new HashMap<>();
        for (Long contractId : contractIds) {
            if (contractId != null) {
                // Null ids are skipped. No loan bill is excluded, so each map reflects every draw
                // on the contract.
                result.put(contractId, getSlBankNotdrawamount(contractId, 0L));
            }
        }
        return result;
    }

    /**
     * 利息单确认后自动核销预提利息：有可核销的预提利息单时，对利息单执行核销操作（writeoff）
     *
     * @param interestBill 利息单
     * @param settleInfo 结清信息（JSON：利息单号 -> 是否结清），可为空
     */
    public static void autoWriteOff(DynamicObject interestBill, String settleInfo) {
        // Only confirmed interest bills that are not yet fully written off go on.
        if (interestBill == null || !ConfirmStatusEnum.isYetconfirm(interestBill.getString("confirmstatus"))
                || WriteOffStatusEnum.isCompleteWriteOff(interestBill.getString("writeoffstatus"))) {
            return;
        }
        // A bill with zero converted and zero actual interest has nothing to write off.
        if (interestBill.getBigDecimal("convertintamt").signum() == 0
                && interestBill.getBigDecimal("actualinstamt").signum() == 0) {
            return;
        }
        // The lookup only decides whether any candidate exists; the write-off operation itself
        // does the allocation.
        DynamicObject[] preIntBills = IntBillWriteOffHelper.getPreIntBills(new DynamicObject[]{interestBill}, null);
        if (preIntBills.length == 0) {
            return;
        }
        OperateOption option = OperateOption.create();
        if (EmptyUtil.isNoEmpty(settleInfo)) {
            option.setVariableValue("settleinfo", settleInfo);
        }
        String entityName = interestBill.getDataEntityType().getName();
        logger.info("autoWriteOff interestBill: " + interestBill.getString("billno"));
        // A failed operation is only logged; nothing is thrown, so the caller's flow goes on.
        OperationResult result = TmcOperateServiceHelper.execOperate("writeoff", entityName, new DynamicObject[]{interestBill}, option);
        if (!result.isSuccess()) {
            logger.info("autoWriteOff failed: " + result.getMessage());
        }
    }

    /** 利息单类型是否为预扣息 */
    public static boolean isPrePayint(String instBillCtg) {
        return InterestbillctgEnum.PREPAYINT.getValue().equals(instBillCtg);
    }

    /** 是否债券放款单（实体 cfm_loanbill_bond 或借款类型为债券） */
    public static boolean isBond(DynamicObject loanBill) {
        // The entity name alone is enough; otherwise the loan type decides.
        return "cfm_loanbill_bond".equals(loanBill.getDataEntityType().getName())
                || LoanTypeEnum.isBond(loanBill.getString("loantype"));
    }

    /** 是否预扣息放款单：结息方式为预扣息（settleintmode = ykx） */
    public static boolean isYkx(DynamicObject loanBill) {
        return loanBill != null && SETTLE_MODE_YKX.equals(loanBill.getString("settleintmode"));
    }

    /**
     * 预提利息单确认时的红字冲销处理：
     * 红冲单确认后冲销其原预提单；预提单在启用差额补提法时，红冲同一放款单此前已确认且未冲销的预提单
     *
     * @param preInterestBill 预提利息单
     */
    public static void autoRedWriteOffOneSelf(DynamicObject preInterestBill) {
        String operateType = preInterestBill.getString("operatetype");
        String entityName = preInterestBill.getDataEntityType().getName();
        // A red reversal bill, once confirmed, fully writes off the original accrual it points at
        // by the absolute value of its own negative amount, unless that original is already
        // complete.
        if (PreIntOperateTypeEnum.isReverseInt(operateType)) {
            DynamicObject original = TmcDataServiceHelper.loadSingle(preInterestBill.getLong("writeoffpreintbillid"), entityName);
            if (original != null && !WriteOffStatusEnum.isCompleteWriteOff(original.getString("writeoffstatus"))) {
                IntBillWriteOffHelper.updatePreIntBill(original, preInterestBill.getBigDecimal("actpreinstamt").abs(), true, true);
                SaveServiceHelper.save(new DynamicObject[]{original});
            }
            return;
        }
        // Other operation types, and accruals whose organisation does not use the differential
        // method, are left alone.
        if (!PreIntOperateTypeEnum.isPreInt(operateType) || !isNeedAutoRedWriteOff(preInterestBill)) {
            return;
        }
        long preIntBillId = preInterestBill.getLong("id");
        Date startDate = preInterestBill.getDate("prestartdate");
        // Candidates are the audited accruals of the same source loan bill.
        QFilter filter = new QFilter("sourcebillid", "=", preInterestBill.getLong("sourcebillid"));
        filter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObject[] prePreIntBills = TmcDataServiceHelper.load(entityName, "", filter.toArray());
        for (DynamicObject prePreIntBill : prePreIntBills) {
            String status = prePreIntBill.getString("writeoffstatus");
            Date prevStart = prePreIntBill.getDate("prestartdate");
            // A missing date on either side counts as earlier, and a bill with the same start date
            // is included.
            boolean isEarlier = startDate == null || prevStart == null || !prevStart.after(startDate);
            // Skipped are this bill itself, later accruals, unconfirmed ones, and any bill with a
            // write-off already started, so each earlier accrual is reversed once.
            if (prePreIntBill.getLong("id") == preIntBillId || !isEarlier
                    || !ConfirmStatusEnum.isYetconfirm(prePreIntBill.getString("confirmstatus"))
                    || !(status.isEmpty() || WriteOffStatusEnum.NO_WRITEOFF.getValue().equals(status))) {
                continue;
            }
            // The reversal amount is the accrual's unsettled amount, so an untouched accrual of
            // 100 gets a red bill of -100.
            BigDecimal amount = IntBillWriteOffHelper.getNoWriteOffAmt(prePreIntBill);
            // 生成红冲单
            DynamicObject redBill = TmcDataServiceHelper.clone(prePreIntBill);
            // The red bill is a clone of the accrual with a suffixed number and negative amounts.
            // It is already audited, confirmed and fully written off, and linked back to both the
            // reversed accrual and the accrual that triggered it.
            redBill.set("billno", prePreIntBill.getString("billno") + "_HC");
            redBill.set("operatetype", PreIntOperateTypeEnum.REVERSEINT.getValue());
            redBill.set("actpreinstamt", amount.negate());
            redBill.set("predictpreinstamt", amount.negate());
            redBill.set("nowriteoffamt", BigDecimal.ZERO);
            redBill.set("writeoffamt", BigDecimal.ZERO);
            redBill.set("writeoffstatus", WriteOffStatusEnum.WRITEOFF.getValue());
            redBill.set("writeoffpreintbillid", prePreIntBill.getLong("id"));
            redBill.set(RED_SRC_FIELD, preIntBillId);
            redBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            redBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
            redBill.set("bizdate", preInterestBill.getDate("bizdate"));
            redBill.set("createtime", new Date());
            redBill.set("isvoucher", false);
            SaveServiceHelper.save(new DynamicObject[]{redBill});
            // 原预提单冲销
            IntBillWriteOffHelper.updatePreIntBill(prePreIntBill, amount, true, true);
            SaveServiceHelper.save(new DynamicObject[]{prePreIntBill});
        }
    }

    /** 是否冲正（补提/冲销）生成的预提利息单 */
    public static boolean isCorrectPreIntBill(DynamicObject preInterestBill) {
        String operateType = preInterestBill.getString("operatetype");
        return PreIntOperateTypeEnum.isSupInt(operateType) || PreIntOperateTypeEnum.isWriteOffInt(operateType);
    }

    /**
     * 删除预提利息单时撤销自动红冲：红冲单还原其原预提单；预提单删除其确认时生成的红冲单并还原被红冲的预提单
     *
     * @param preInterestBill 预提利息单
     * @param appId 发起删除的应用
     */
    public static void autoUnRedWriteOff(DynamicObject preInterestBill, String appId) {
        String entityName = preInterestBill.getDataEntityType().getName();
        // Deleting a red bill restores its own original; deleting an accrual restores and removes
        // every red bill it triggered.
        if (PreIntOperateTypeEnum.isReverseInt(preInterestBill.getString("operatetype"))) {
            restoreRedOriginal(preInterestBill, entityName);
            return;
        }
        QFilter filter = new QFilter(RED_SRC_FIELD, "=", preInterestBill.getLong("id"));
        filter.and("operatetype", "=", PreIntOperateTypeEnum.REVERSEINT.getValue());
        DynamicObject[] redBills = TmcDataServiceHelper.load(entityName, "", filter.toArray());
        for (DynamicObject redBill : redBills) {
            restoreRedOriginal(redBill, entityName);
            // Each red bill is deleted only after its original is restored, so the original's
            // amounts are back before the red bill disappears.
            DeleteServiceHelper.delete(entityName, new QFilter("id", "=", redBill.getLong("id")).toArray());
        }
        logger.info("autoUnRedWriteOff appId: " + appId + ", red bills: " + redBills.length);
    }

    /**
     * 预提利息单的冲正单据
     *
     * @param preIntBillId 原预提利息单id
     * @param operateType 操作类别（补提/冲销）
     */
    public static DynamicObject[] getCorrectBills(Object preIntBillId, String operateType) {
        // Both the link id and the operation type must match, so supplementary and write-off
        // corrections are fetched separately.
        QFilter filter = new QFilter("writeoffpreintbillid", "=", preIntBillId);
        filter.and("operatetype", "=", operateType);
        return TmcDataServiceHelper.load(CfmEntityEnum.PREINTERESTBILL.getValue(), "id,supintamt,writeoffamt,operatetype",
                filter.toArray());
    }

    /** 融资品种是否为永续债 */
    public static boolean isLoanBillBondAndPerpetual(DynamicObject finProduct) {
        return finProduct != null && finProduct.getBoolean("isperpetual");
    }

    /** 是否 SOFR 利率 */
    public static boolean isSofr(DynamicObject loanBill) {
        return loanBill.getBoolean("issofrrate");
    }

    /** 预提利息单所属主组织是否启用差额补提法，需自动红冲 */
    public static boolean isNeedAutoRedWriteOff(DynamicObject preInterestBill) {
        // The main-organisation field is tried first and the org field second; with no
        // organisation the answer is false.
        DynamicObject org = preInterestBill.getDynamicObject(BatchIntBillHelper.getMainOrgFeild(preInterestBill));
        if (org == null) {
            org = preInterestBill.getDynamicObject("org");
        }
        return org != null && IntBillWriteOffHelper.isRedWriteOffParam(org.getLong("id"));
    }

    /** 预提利息单是否已有冲正（补提/冲销）单据 */
    public static boolean existCorrectBill(Object preIntBillId) {
        QFilter filter = new QFilter("writeoffpreintbillid", "=", preIntBillId);
        filter.and("operatetype", "in", Arrays.asList(PreIntOperateTypeEnum.SUPINT.getValue(),
                PreIntOperateTypeEnum.WRITEOFFINT.getValue()));
        return TmcDataServiceHelper.exists(CfmEntityEnum.PREINTERESTBILL.getValue(), filter.toArray());
    }

    /**
     * 校验还款日须晚于放款单的结息日（预扣息放款单不校验）
     *
     * @return 错误信息，无错误时为空串
     */
    public static String verifyLastEntIntDate(DynamicObject loanBill, Date repayDate) {
        // A null loan, a null date or a prepaid-interest loan passes with an empty string.
        if (loanBill == null || repayDate == null || isYkx(loanBill)) {
            return "";
        }
        Date endInstDate = loanBill.getDate("endinstdate");
        // The repayment date must be strictly after the interest end date, so the same day fails.
        // The message carries the end date formatted as yyyy-MM-dd.
        if (endInstDate != null && !repayDate.after(endInstDate)) {
            String text = BusinessHelper.getBizResource(loanBill).getRbEndinstdateMinNew();
            return String.format(text, DateUtils.formatString(endInstDate, "yyyy-MM-dd"));
        }
        return "";
    }

    private static void restoreRedOriginal(DynamicObject redBill, String entityName) {
        DynamicObject original = TmcDataServiceHelper.loadSingle(redBill.getLong("writeoffpreintbillid"), entityName);
        if (original == null) {
            return;
        }
        // The reversal is undone by adding back the red bill's absolute amount. An original
        // written off from 100 to 0 returns to 100 unsettled with 0 written off, and its status
        // becomes not written off again.
        IntBillWriteOffHelper.updatePreIntBill(original, redBill.getBigDecimal("actpreinstamt").abs(), false, false);
        SaveServiceHelper.save(new DynamicObject[]{original});
    }
}
