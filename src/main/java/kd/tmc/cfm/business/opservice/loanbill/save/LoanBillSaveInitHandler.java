/*
 * Fills loan bills saved from initialization with values passed as string operation variables. In
 * beforeCommit it then pushes an opening repayment bill for each bill and records its guarantee
 * use. The process stage fills each bill through fillLoanBill (header fields, repay plan rows, fee
 * detail, audited/confirmed/drawn states) and then runs the repay plan helper on the whole batch.
 * beforeCommit runs genInitRepayment and then saveGuaranteeUse per bill, while the before-process
 * stage does nothing. Values arrive as strings, and the helpers at the end map empty or the
 * literal "null" to zero, null, or no change.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.bean.RepayPlanBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.LoanBillRepayPlanHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 初始化（结束初始化）生成的放款单保存：按初始化单设置的操作参数填写期初放款单
 * （已审核、已确认、已提款），生成期初还款单（已还本金），并记录放款单的担保使用
 */
public class LoanBillSaveInitHandler extends AbstractBusinessBatchHandler {

    /** 操作参数中日期的格式 */
    private static final String DATE_PATTERN = "yyyyMMdd";

    /**
     * No work is needed before process for init saves.
     */
    @Override
    public void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam param) {

    }

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        // One variable map serves the whole batch, so every bill in it is filled from the same
        // values.
        Map<String, String> vars = ((LoanBillSaveParam) param.getInParam()).getOperationVariable();
        for (DynamicObject loanBill : bizBills) {
            fillLoanBill(loanBill, vars);
        }
        // 初始化单未带还款计划时，到期还本的放款单自动生成
        LoanBillRepayPlanHelper.autoGenRepayPlan(bizBills);
    }

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
        Map<String, String> vars = ((LoanBillSaveParam) param.getInParam()).getOperationVariable();
        for (DynamicObject loanBill : bizBills) {
            // The repayment comes before the guarantee use. If the repayment save fails, the
            // exception stops the loop, so this bill's guarantee use and all later bills are
            // skipped.
            genInitRepayment(loanBill, vars);
            saveGuaranteeUse(loanBill, vars);
        }
    }

    @Override
    public boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param) {
        // 仅处理初始化来源的保存
        return ((LoanBillSaveParam) param.getInParam()).isByInit();
    }

    /**
     * 按操作参数填写期初放款单
     */
    private void fillLoanBill(DynamicObject loanBill, Map<String, String> vars) {
        // 初始化单上预先分配的放款单 id 及编号
        long loanBillId = toLong(vars.get("loanbillid"));
        // An id of 0 means the variable was absent, and the bill keeps the id it already has.
        if (loanBillId != 0L) {
            loanBill.set("id", loanBillId);
        }
        if (EmptyUtil.isNoEmpty(vars.get("loanbillno"))) {
            loanBill.set("billno", vars.get("loanbillno"));
        }
        loanBill.set("isinit", true);
        // initid becomes 0 when the variable is absent.
        loanBill.set("initid", toLong(vars.get("initid")));
        setIfPresent(loanBill, "datasource", vars.get("datasource"));
        // An absent drawamount becomes zero. Either way, the outstanding amount starts equal to
        // it.
        BigDecimal drawAmount = toDecimal(vars.get("drawamount"));
        loanBill.set("drawamount", drawAmount);
        // 已还本金由期初还款单回写，保存时未还本金为提款金额
        loanBill.set("repayamount", BigDecimal.ZERO);
        loanBill.set("notrepayamount", drawAmount);
        // Variable keys do not always match field names: loaddate feeds bizdate, startinstdate
        // feeds startintdate and loanterm feeds term.
        setIfPresent(loanBill, "bizdate", toDate(vars.get("loaddate")));
        setIfPresent(loanBill, "receivedate", toDate(vars.get("receivedate")));
        setIfPresent(loanBill, "startintdate", toDate(vars.get("startinstdate")));
        setIfPresent(loanBill, "term", vars.get("loanterm"));
        setIfPresent(loanBill, "expiredate", toDate(vars.get("expiredate")));
        setIfPresent(loanBill, "loanrate", toDecimalOrNull(vars.get("loanrate")));
        // load returns null for a missing id, so setIfPresent leaves the field unchanged.
        setIfPresent(loanBill, "accountbank", load(vars.get("loadacctbank"), "am_accountbank"));
        setIfPresent(loanBill, "creditamount", toDecimalOrNull(vars.get("creditamount")));
        setIfPresent(loanBill, "creditlimit", load(vars.get("creditlimit"), "cfm_creditlimit"));
        // 已付利息、结息日、预提截止日
        loanBill.set("payinterestamount", toDecimal(vars.get("payinterestamount")));
        setIfPresent(loanBill, "endinstdate", toDate(vars.get("endinstdate")));
        setIfPresent(loanBill, "endpreinstdate", toDate(vars.get("endpreinstdate")));
        // Boolean.parseBoolean gives true only for "true" (any case), so an absent variable gives
        // false.
        loanBill.set("isunifyloanreturn", Boolean.parseBoolean(vars.get("isunifyloanreturn")));
        // 浮动利率
        if (vars.containsKey("interesttype")) {
            // interesttype is written whenever the key exists, even if its value is empty; the
            // rate fields that follow go through setIfPresent.
            loanBill.set("interesttype", vars.get("interesttype"));
            setIfPresent(loanBill, "referencerate", load(vars.get("referencerate"), "bd_referencerate"));
            setIfPresent(loanBill, "ratesign", vars.get("loanratesign"));
            setIfPresent(loanBill, "ratefloatpoint", toDecimalOrNull(vars.get("loanratefloatpoint")));
            setIfPresent(loanBill, "rateadjuststyle", vars.get("loanrateadjuststyle"));
            setIfPresent(loanBill, "rateadjustdate", toDate(vars.get("loanrateadjustdate")));
            setIfPresent(loanBill, "rateadjustcycletype", vars.get("loanrateadjusttype"));
            setIfPresent(loanBill, "rateadjustcycle", toDecimalOrNull(vars.get("loanrateadjustcycle")));
        }
        // 展期
        setIfPresent(loanBill, "renewalexpiredate", toDate(vars.get("loanexpiredate")));
        setIfPresent(loanBill, "extrateajustdate", toDate(vars.get("extrateajustdate")));
        setIfPresent(loanBill, "renewalinterestrate", toDecimalOrNull(vars.get("renewalinterestrate")));
        // These run after billno is set from loanbillno, because fillFeeDetail copies billno onto
        // each fee row.
        fillRepayPlan(loanBill, vars.get("repaysubentry"));
        fillFeeDetail(loanBill, vars.get("loanFeeEntrySeriStr"));
        // 期初放款单：已审核、已确认、已提款
        loanBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        loanBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
        loanBill.set("drawtype", DrawTypeEnum.DRAWED.getValue());
    }

    /**
     * 计划还款明细（RepayPlanBean 列表的 JSON）写入还款计划
     */
    private void fillRepayPlan(DynamicObject loanBill, String planJson) {
        // Without a plan in the variables, the bill's existing repay plan rows are kept.
        if (EmptyUtil.isEmpty(planJson)) {
            return;
        }
        List<RepayPlanBean> plans = JSON.parseArray(planJson, RepayPlanBean.class);
        // An empty JSON array also leaves existing rows alone.
        if (EmptyUtil.isEmpty(plans)) {
            return;
        }
        DynamicObjectCollection planEntry = loanBill.getDynamicObjectCollection("repayplan_entry");
        // A non-empty plan replaces all existing rows; seq restarts at 1.
        planEntry.clear();
        int seq = 1;
        for (RepayPlanBean bean : plans) {
            DynamicObject plan = planEntry.addNew();
            // A null planned amount becomes zero, so every row has a usable amount.
            BigDecimal amount = bean.getExdrawamount() == null ? BigDecimal.ZERO : bean.getExdrawamount();
            plan.set("seq", seq++);
            plan.set("exrepaymentdate", bean.getExrepaymentdate());
            plan.set("exdrawamount", amount);
            plan.set("repaymentdesc", bean.getRepaymentdesc());
            // Every new row starts unpaid: repaid 0, not repaid equal to the planned amount.
            plan.set("erepayamount", BigDecimal.ZERO);
            plan.set("enotrepayamount", amount);
            plan.set("repaystate", RepayStateEnum.UNPAY.getValue());
        }
    }

    /**
     * 初始化单提款行的费用明细（lfee* 字段）写入放款单费用明细（fee* 字段）
     */
    private void fillFeeDetail(DynamicObject loanBill, String feeJson) {
        if (EmptyUtil.isEmpty(feeJson)) {
            return;
        }
        // The JSON must be an object with a "rows" array; without that array, the existing fee
        // detail is kept.
        JSONArray rows = JSON.parseObject(feeJson).getJSONArray("rows");
        if (rows == null) {
            return;
        }
        DynamicObjectCollection feeDetail = loanBill.getDynamicObjectCollection("feedetail");
        // Existing fee rows are replaced by the incoming ones.
        feeDetail.clear();
        int seq = 1;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DynamicObject fee = feeDetail.addNew();
            fee.set("seq", seq++);
            for (String key : row.keySet()) {
                // The leading "l" is dropped to get the target field, so "lfeeamount" is written
                // to "feeamount". Keys other than lfee* and lexcrate are ignored.
                if (key.startsWith("lfee")) {
                    fee.set(key.substring(1), row.get(key));
                } else if ("lexcrate".equals(key)) {
                    fee.set("excrate", row.get(key));
                }
            }
            fee.set("loanbillno", loanBill.getString("billno"));
        }
    }

    /**
     * 已还本金生成期初还款单（已审核、已确认），由合同的还款回写带到放款单
     */
    private void genInitRepayment(DynamicObject loanBill, Map<String, String> vars) {
        // With repayamount absent, zero or negative, no repayment bill is created.
        BigDecimal repayAmount = toDecimal(vars.get("repayamount"));
        if (repayAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // Only the first bill pushed from the loan bill is used.
        DynamicObject repayBill = TmcBotpHelper.push(loanBill, "cfm_repaymentbill")[0];
        Date repayDate = toDate(vars.get("repaydate"));
        // Without repaydate, the repayment takes the loan bill's bizdate.
        repayBill.set("bizdate", repayDate != null ? repayDate : loanBill.getDate("bizdate"));
        repayBill.set("isinit", true);
        repayBill.set("amount", repayAmount);
        repayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        repayBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
        DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
        // The first loans row produced by the push is reused; one is added only if the push made
        // none.
        DynamicObject loanRow = loans.isEmpty() ? loans.addNew() : loans.get(0);
        loanRow.set("e_loanbill", loanBill);
        loanRow.set("e_repayamount", repayAmount);
        // Example: drawamount 1000 and repayamount 300 give 700 not repaid.
        loanRow.set("e_notrepayamount", loanBill.getBigDecimal("drawamount").subtract(repayAmount));
        OperateOption option = OperateOption.create();
        // The save is told through the byInit variable that it comes from initialization.
        option.setVariableValue("byInit", "true");
        OperationResult result = TmcOperateServiceHelper.execOperate("save", "cfm_repaymentbill",
                new DynamicObject[]{repayBill}, option);
        // A failed save throws with the operation's message, which aborts the commit stage.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    /**
     * 初始化单提款行的担保信息（操作参数 gmSubEntrySeriStr）生成放款单的担保使用记录
     */
    private void saveGuaranteeUse(DynamicObject loanBill, Map<String, String> vars) {
        // Without guarantee data, no guarantee use is written.
        String gmJson = vars.get("gmSubEntrySeriStr");
        if (EmptyUtil.isEmpty(gmJson)) {
            return;
        }
        JSONArray rows = JSON.parseArray(gmJson);
        BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
        DynamicObject org = loanBill.getDynamicObject("org");
        DynamicObject currency = loanBill.getDynamicObject("currency");
        List<GuaranteeUseBean> useList = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // A missing ratio counts as zero.
            BigDecimal ratio = row.getBigDecimal("gratio") == null ? BigDecimal.ZERO : row.getBigDecimal("gratio");
            BigDecimal gAmount = row.getBigDecimal("gamount");
            // A missing or zero gamount is derived from the ratio as a percent: drawamount 1000
            // with gratio 30 gives 300.
            if (gAmount == null || gAmount.compareTo(BigDecimal.ZERO) == 0) {
                gAmount = drawAmount.multiply(ratio).divide(Constants.ONE_HUNDRED);
            }
            GuaranteeUseBean use = new GuaranteeUseBean();
            // The source id is the loan bill id, which fillLoanBill may have set from loanbillid.
            use.setSrcBillId(loanBill.getLong("id"));
            use.setSrcBillType(loanBill.getDataEntityType().getName());
            use.setSrcBillNo(loanBill.getString("billno"));
            use.setgContractId(row.getLong("gcontract"));
            use.setBizAmount(drawAmount);
            use.setgAmount(gAmount);
            use.setgRatio(ratio);
            use.setExchrate(row.getBigDecimal("gexchrate"));
            use.setComment(row.getString("gcomment"));
            use.setgCreditorType(row.getString("gcreditortype"));
            use.setgCreditor(row.getLong("gcreditor"));
            use.setgCreditorText(row.getString("gcreditortext"));
            // Without an org, the debtor org id is 0 and its text is empty.
            use.setDebtOrgId(org == null ? 0L : org.getLong("id"));
            use.setDebtOrgText(org == null ? "" : org.getString("name"));
            use.setDebtCurrencyId(currency == null ? 0L : currency.getLong("id"));
            use.setCparty(loanBill.getString("textcreditor"));
            use.setDebtStartDate(loanBill.getDate("bizdate"));
            use.setDebtEndDate(loanBill.getDate("expiredate"));
            useList.add(use);
        }
        // Rows are saved together, and only when there is at least one.
        if (!useList.isEmpty()) {
            GuaranteeUseHelper.saveGuaranteeUse(useList);
        }
    }

    /**
     * null, "" and the literal "null" are skipped, so absent variables never overwrite a value
     * already on the bill.
     */
    public static void setIfPresent(DynamicObject bill, String property, Object value) {
        if (value != null && !"".equals(value) && !"null".equals(value)) {
            bill.set(property, value);
        }
    }

    /**
     * An id that is absent or 0 yields null without a database read.
     */
    private static DynamicObject load(String id, String entityName) {
        long pk = toLong(id);
        return pk == 0L ? null : TmcDataServiceHelper.loadSingle(pk, entityName);
    }

    /**
     * Empty or "null" gives 0. Otherwise the trimmed text must be a valid long, or Long.parseLong
     * throws NumberFormatException.
     */
    private static long toLong(String value) {
        if (EmptyUtil.isEmpty(value) || "null".equals(value)) {
            return 0L;
        }
        return Long.parseLong(value.trim());
    }

    /**
     * Empty or "null" gives zero. Non-numeric text makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private static BigDecimal toDecimal(String value) {
        if (EmptyUtil.isEmpty(value) || "null".equals(value)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.trim());
    }

    /** 未设置（空或 "null"）时为 null */
    public static BigDecimal toDecimalOrNull(String value) {
        return EmptyUtil.isEmpty(value) || "null".equals(value) ? null : new BigDecimal(value.trim());
    }

    public static Date toDate(String value) {
        if (EmptyUtil.isEmpty(value) || "null".equals(value)) {
            return null;
        }
        try {
            // A new SimpleDateFormat is built per call, so no formatter state is shared. Unlike
            // the number helpers, the value is not trimmed before parsing.
            return new SimpleDateFormat(DATE_PATTERN).parse(value);
        } catch (ParseException e) {
            // Parse errors are rethrown as KDBizException carrying the parser's message.
            throw new KDBizException(e.getMessage());
        }
    }
}
