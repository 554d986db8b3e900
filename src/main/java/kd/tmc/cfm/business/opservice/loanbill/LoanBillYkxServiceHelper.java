/*
 * Manages the pre-deducted interest bill that belongs to a loan bill for which
 * LoanBillHelper.isYkx returns true. On audit it pushes a new interest bill from the loan bill,
 * fills it from the first interest plan row and that row's sub-entries, then submits and audits
 * it. On confirm it adjusts the received amount and business-confirms the interest bills that are
 * still unconfirmed. On unaudit or unconfirm it unaudits and deletes those bills, then resets
 * payedintamount and endinstdate on the loan bill. Each interest or loan bill operation run here
 * carries an option tagged with the loan bill id, which isYkxOp can detect. These methods only set
 * fields on the passed loan bill and never save it.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.operate.InterestBillOperate;
import kd.tmc.cfm.common.operate.LoanBillOperate;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class LoanBillYkxServiceHelper {
    /**
     * Option variable key. getOperateOption sets its value to the loan bill id as a string, and
     * isYkxOp checks only that the key is present.
     */
    public static final String OP_VAR_YKX = "ykx_fromLoanBill";
    private static final Log log = LogFactory.getLog(LoanBillYkxServiceHelper.class);

    /**
     * Returns null when the bill is not a confirmed ykx bill, when it has no interest plan, or
     * when the first plan row has no sub-entries. If a pre-pay interest bill already exists, it
     * copies that bill's amount and end date back and returns a synthetic success, so a repeated
     * audit creates no second bill.
     */
    public static OperationResult auditLoanBillForYkx(DynamicObject loanBill) {
        if (isNotConfirmedYkx(loanBill)) return null;
        // 自动生成预扣息利息单
        long loanBillId = loanBill.getLong("id");
        log.info("开始生成预扣息利息单, loanbillId: {}", loanBillId);
        DynamicObjectCollection intEntry = loanBill.getDynamicObjectCollection("interest_entry");
        if (EmptyUtil.isEmpty(intEntry)) {
            log.info("付息计划为空,无法生成预扣息利息单, loanbillId: {}", loanBillId);
            return null;
        }
        // A non-empty result means an earlier audit already produced the interest bill, so only
        // the first row is read to refresh the loan bill.
        DynamicObjectCollection intBills = InterestBillRepository.queryPrePayInterestBills(Collections.singletonList(loanBillId), false);
        if (EmptyUtil.isNoEmpty(intBills)) {
            log.info("已经生成过预扣息利息单, loanbillId: {}", loanBillId);
            DynamicObject interestBill = intBills.get(0);
            updateLoanBill(loanBill, interestBill.getBigDecimal("actualinstamt"), interestBill.getDate("endinstdate"));
            return getSuccessOperationResult();
        }
        boolean isSettler = false;
        String loanType = loanBill.getString("loantype");
        String dataSource = loanBill.getString("datasource");
        // The left entity of the pair is the push source and the right one is the target. An
        // ifm_loanbill overrides the pair, and only such a bill can set isSettler, which is true
        // when the creditor type is the settlement center.
        Pair<String, String> intBotpPair = BatchIntBillHelper.getIntBotpPair(loanType, dataSource);
        if (loanBill.getDataEntityType().getName().equals("ifm_loanbill")) {
            intBotpPair = Pair.of("ifm_loanbill", "ifm_interestbill");
            isSettler = loanBill.getString("creditortype").equals(CreditorTypeEnum.SETTLECENTER.getValue());
        }
        // The source object passed to the push carries only the loan bill id.
        DynamicObject sourceBill = new DynamicObject(EntityMetadataCache.getDataEntityType(intBotpPair.getLeft()));
        sourceBill.set("id", loanBill.getLong("id"));
        DynamicObject[] interestBills = TmcBotpHelper.push(sourceBill, intBotpPair.getRight());
        // Only the first pushed bill is filled in here, although the whole array is submitted
        // later.
        DynamicObject interestBill = interestBills[0];

        // Only the first plan row is used. Its interestcalamount becomes the actual, predicted and
        // converted amount at rate 1; for example, 1200.00 is stored as 1200.00 in all three.
        DynamicObject intPlan = intEntry.get(0);
        interestBill.set("instbillctg", InterestbillctgEnum.PREPAYINT.getValue()); // 利息单类型:预扣息
        interestBill.set("bizdate", loanBill.getDate("bizdate")); // 业务日期
        BigDecimal intAmt = intPlan.getBigDecimal("interestcalamount"); // 实计息金额
        interestBill.set("actualinstamt", intAmt);
        DynamicObjectCollection intPlanEntrys = intPlan.getDynamicObjectCollection("interest_subentry");
        // This check runs after header fields are already set, but the null return comes before
        // any submit.
        if (EmptyUtil.isEmpty(intPlanEntrys)) {
            log.info("付息计划的测算明细为空,无法生成预扣息利息单, loanbillId: {}", loanBillId);
            return null;// 无法生成预扣息利息单
        }
        Date intEndDate = intPlan.getDate("intenddate");
        interestBill.set("endinstdate", intEndDate); // 结息日期
        interestBill.set("predictinstamt", intAmt); // 预计息金额(同实计息金额)
        interestBill.set("convertrate", BigDecimal.ONE); // 结算汇率（同原币）
        interestBill.set("convertintamt", intAmt); // 实计息金额（CNY）（同原币）
        DynamicObjectCollection entrys = interestBill.getDynamicObjectCollection("entrys");
        for (DynamicObject intPlanEntry : intPlanEntrys) {
            buildIntPlanEntry(intPlanEntry, entrys);
        }
        log.info("开始提交生成的预扣息利息单, loanbillId: {}", loanBillId);
        OperateOption option = getOperateOption(loanBillId);
        OperationResult opResult = InterestBillOperate.submit(interestBills, option);
        log.info("结束提交生成的预扣息利息单,提交结果: {}, loanbillId: {}", opResult, loanBillId);
        if (!isSuccess(opResult)) return opResult;
        // Takes the first successful primary key from the submit as the id of the new interest
        // bill.
        Object interestBillId = opResult.getSuccessPkIds().toArray()[0];
        log.info("开始审核生成的预扣息利息单, loanbillId: {}", loanBillId);
        opResult = InterestBillOperate.audit(new Object[]{interestBillId}, option);
        log.info("结束审核生成的预扣息利息单,审核结果: {}, loanbillId: {}", opResult, loanBillId);
        // The amount and end date are written back only when the audit succeeds. The settler
        // relation below is saved once submit has succeeded, whatever the audit result.
        if (isSuccess(opResult)) updateLoanBill(loanBill, intAmt, intEndDate);
        if (isSettler) {
            // The relation source is always recorded as cfm_loanbill, with the loan bill id, even
            // when the push used ifm_loanbill.
            TmcBotpHelper.saveRelation("cfm_loanbill", loanBillId, interestBill.getDataEntityType().getName(), (Long) interestBillId);
        }
        log.info("结束生成预扣息利息单, loanbillId: {}, interestBillId: {}", loanBillId, interestBillId);
        return opResult;
    }

    /**
     * Appends one detail row to the interest bill. seq is read after addNew, so the first row gets
     * 1 and the third gets 3. Both instamt and totalint take the plan's interestamount.
     */
    private static DynamicObject buildIntPlanEntry(DynamicObject intPlanEntry, DynamicObjectCollection entrys) {
        DynamicObject intDetail = entrys.addNew();
        intDetail.set("seq", entrys.size());
        intDetail.set("inststartdate", intPlanEntry.get("intereststartdate")); // 起息日期
        intDetail.set("instenddate", intPlanEntry.getDate("interestenddate")); // 结息日期
        intDetail.set("instdays", intPlanEntry.get("interestdate")); // 业务天数
        intDetail.set("instprincipalamt", intPlanEntry.get("interestbalance")); // 计息本金
        intDetail.set("rate", intPlanEntry.get("interestrate")); // 利率
        intDetail.set("ratetrandays", intPlanEntry.get("interestdays")); // 计息天数
        intDetail.set("instamt", intPlanEntry.get("interestamount")); // 金额
        intDetail.set("instctg", intPlanEntry.get("interestway")); // 方式
        intDetail.set("floatrate", intPlanEntry.get("floatrate")); // 浮动参考利率
        intDetail.set("floatint", intPlanEntry.get("floatint")); // 浮动利差
        intDetail.set("totalint", intPlanEntry.get("interestamount")); // 实际值
        intDetail.set("lasttotalint", intPlanEntry.get("lasttotalint")); // 上期值
        intDetail.set("curtotalint", intPlanEntry.get("curtotalint")); // 当期值
        intDetail.set("confirmratedate", intPlanEntry.get("confirmratedate")); // 利率确认日
        intDetail.set("lookdays", intPlanEntry.get("lookdays"));
        return intDetail;
    }

    /**
     * Sets the values only in memory. Callers pass zero and null to clear the pre-deducted
     * interest.
     */
    private static void updateLoanBill(DynamicObject loanBill, BigDecimal intAmt, Date endIntDate) {
        loanBill.set("payedintamount", intAmt);
        loanBill.set("endinstdate", endIntDate);
    }

    /**
     * Runs after interest bill generation failed. If any interest bill exists for the loan bill,
     * it returns null and leaves the bill alone. Otherwise it unaudits the loan bill and, only on
     * success, submits it again, returning the last operation result.
     */
    public static OperationResult rollbackLoanBillForYkx(DynamicObject loanBill) {
        if (isNotConfirmedYkx(loanBill)) return null;
        long loanBillId = loanBill.getLong("id");
        log.info("生成预扣息利息单失败,开始反审核提款单: loanbillId:{}", loanBillId);
        OperateOption option = getOperateOption(loanBillId);
        if (InterestBillRepository.isExistByLoanBillId(loanBillId)) {
            log.info("生成预扣息利息单失败,反审核提款单结果:利息单已经生成, loanbillId: {}", loanBillId);
            return null;
        }
        OperationResult opResult = LoanBillOperate.unaudit(new Object[]{loanBillId}, option);
        log.info("生成预扣息利息单失败,结束反审核提款单,反审核结果: {}, loanbillId: {}", opResult, loanBillId);
        if (isSuccess(opResult)) {
            log.info("生成预扣息利息单失败,开始反审核后提交提款单: loanbillId:{}", loanBillId);
            opResult = LoanBillOperate.submit(new Object[]{loanBillId}, option);
            log.info("生成预扣息利息单失败,反审核后提交提款单,提交结果: {}, loanbillId: {}", opResult, loanBillId);
        }
        return opResult;
    }

    /**
     * True when the bill is not ykx or its confirmstatus is not yet confirmed. Audit and rollback
     * then do nothing.
     */
    private static boolean isNotConfirmedYkx(DynamicObject loanBill) {
        if (!LoanBillHelper.isYkx(loanBill)) return true;
        if (!ConfirmStatusEnum.isYetconfirm(loanBill.getString("confirmstatus"))) return true;
        return false;
    }

    /**
     * Unlike the other entry points, this method has no ykx check; it relies on the query finding
     * pre-pay interest bills and returns null when none exist.
     */
    public static OperationResult confirmLoanBillForYkx(DynamicObject loanBill) {
        // 确认预扣息利息单
        long loanBillId = loanBill.getLong("id");
        DynamicObjectCollection interestBills = InterestBillRepository.queryPrePayInterestBills(Collections.singletonList(loanBillId), false);
        if (EmptyUtil.isEmpty(interestBills)) return null;
        // 更改实际到账金额
        if (loanBill.getString("creditortype").equals(CreditorTypeEnum.SETTLECENTER.getValue())) {
            // Only the first receipt transfer bill whose sourcebillid matches is changed.
            // actrecamt becomes drawamount minus payedintamount; for example, 100000 minus 1200
            // gives 98800.
            DynamicObject[] recTransBills = BusinessDataServiceHelper.load("ifm_rectransbill", "actrecamt", new QFilter("sourcebillid", "=", loanBillId).toArray());
            if (EmptyUtil.isNoEmpty(recTransBills)) {
                recTransBills[0].set("actrecamt", loanBill.getBigDecimal("drawamount").subtract(loanBill.getBigDecimal("payedintamount")));
                SaveServiceHelper.update(recTransBills);
            }
        }

        Long[] interestBillIds = interestBills.stream()
                .filter(i -> !ConfirmStatusEnum.isYetconfirm(i.getString("confirmstatus")))
                .map(i -> i.getLong("id"))
                .collect(Collectors.toList()).toArray(new Long[0]); // 尚未确认的
        // When every bill is already confirmed, it returns success without running an operation,
        // so a repeated confirm does nothing.
        if (EmptyUtil.isEmpty(interestBillIds)) return getSuccessOperationResult();
        log.info("开始确认生成的预扣息利息单, loanbillId: {}", loanBillId);
        OperateOption option = getOperateOption(loanBillId);
        OperationResult opResult = InterestBillOperate.businessConfirm(interestBillIds, option);
        log.info("结束确认生成的预扣息利息单,审核结果: {}, loanbillId: {}", opResult, loanBillId);
        return opResult;
    }

    /**
     * With no pre-pay interest bills, it just clears the loan bill fields. Otherwise it unaudits
     * all of them, stops on failure, then deletes them and clears the fields only if the delete
     * succeeds.
     */
    public static OperationResult unAuditLoanBillForYkx(DynamicObject loanBill) {
        if (!LoanBillHelper.isYkx(loanBill)) return null;
        long loanBillId = loanBill.getLong("id");
        DynamicObjectCollection interestBills = InterestBillRepository.queryPrePayInterestBills(Collections.singletonList(loanBillId), false);
        if (EmptyUtil.isEmpty(interestBills)) {
            updateLoanBill(loanBill, BigDecimal.ZERO, null);
            return getSuccessOperationResult();
        }
        OperateOption option = getOperateOption(loanBillId);
        Long[] interestBillIds = interestBills.stream()
                .map(i -> i.getLong("id"))
                .collect(Collectors.toList()).toArray(new Long[0]);
        log.info("开始反审核生成的预扣息利息单, loanbillId: {}", loanBillId);
        OperationResult opResult = InterestBillOperate.unaudit(interestBillIds, option);
        log.info("结束反审核生成的预扣息利息单,反审核结果: {}, loanbillId: {}", opResult, loanBillId);
        if (!isSuccess(opResult)) return opResult;

        log.info("开始删除生成的预扣息利息单, loanbillId: {}", loanBillId);
        opResult = InterestBillOperate.delete(interestBillIds, option);
        log.info("结束删除生成的预扣息利息单,删除结果: {}, loanbillId: {}", opResult, loanBillId);
        if(isSuccess(opResult)) updateLoanBill(loanBill, BigDecimal.ZERO, null);
        return opResult;
    }

    /**
     * Follows the same unaudit-then-delete order as unAuditLoanBillForYkx. No separate
     * business-confirm reversal is called before the unaudit.
     */
    public static OperationResult unConfirmLoanBillForYkx(DynamicObject loanBill) {
        if (!LoanBillHelper.isYkx(loanBill)) return null;
        long loanBillId = loanBill.getLong("id");
        // Unlike the other queries, this one passes true.
        DynamicObjectCollection interestBills = InterestBillRepository.queryPrePayInterestBills(Collections.singletonList(loanBillId), true); // 业务确认
        if (EmptyUtil.isEmpty(interestBills)) {
            updateLoanBill(loanBill, BigDecimal.ZERO, null);
            return getSuccessOperationResult();
        }
        OperateOption option = getOperateOption(loanBillId);
        log.info("开始取消确认生成的预扣息利息单, loanbillId: {}", loanBillId);
        Long[] interestBillIds = interestBills.stream()
                .map(i -> i.getLong("id"))
                .collect(Collectors.toList()).toArray(new Long[0]);
        log.info("开始反审核生成的预扣息利息单, loanbillId: {}", loanBillId);
        OperationResult opResult = InterestBillOperate.unaudit(interestBillIds, option);
        log.info("结束反审核生成的预扣息利息单,反审核结果: {}, loanbillId: {}", opResult, loanBillId);
        if (!isSuccess(opResult)) return opResult;

        log.info("开始删除生成的预扣息利息单, loanbillId: {}", loanBillId);
        opResult = InterestBillOperate.delete(interestBillIds, option);
        log.info("结束删除生成的预扣息利息单,删除结果: {}, loanbillId: {}", opResult, loanBillId);
        if(isSuccess(opResult)) updateLoanBill(loanBill, BigDecimal.ZERO, null);
        return opResult;
    }

    /**
     * A synthetic success result with no primary keys, returned when nothing needs to run. Callers
     * that read success pk ids get none from it.
     */
    private static OperationResult getSuccessOperationResult() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    // 标记操作来自提款单的预扣息处理,变量值为提款单id
    private static OperateOption getOperateOption(long loanBillId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("WF", "TRUE");
        // Stores the loan bill id so that handlers of these operations can tell, through isYkxOp,
        // that the call comes from loan bill ykx processing.
        option.setVariableValue(OP_VAR_YKX, String.valueOf(loanBillId));
        return option;
    }

    /**
     * A null result, such as the early returns above, counts as failure here.
     */
    public static boolean isSuccess(OperationResult opResult) {
        return opResult != null && opResult.isSuccess();
    }

    /**
     * Checks only that the key is present; the stored loan bill id is ignored.
     */
    public static boolean isYkxOp(OperateOption option) {
        return option.containsVariable(LoanBillYkxServiceHelper.OP_VAR_YKX);
    }
}
