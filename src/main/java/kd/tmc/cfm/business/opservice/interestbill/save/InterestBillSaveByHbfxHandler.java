/*
 * Save-chain handler for interest bills created from a repayment that covers both principal and
 * interest; it runs only when repaymentFlag is "true". doProcess loads the repayment bill once and
 * all source loan bills in one batch. For each interest bill it then fills the repayment link, the
 * dates, a new interest estimate with detail rows, the actual and converted interest, the
 * accounts, the syndicated bank rows and any extra fields from a JSON variable. It finishes with
 * the shared default filling from InterestBillSaveInitHandler. The operation variables arrive as
 * strings: dates as yyyyMMdd, amounts as decimal text, and flags as "true".
 */
package kd.tmc.cfm.business.opservice.interestbill.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 还本付息（还款单提交时）生成的利息单保存：按还款单传入的变量填充利息单
 * （还款单、付息日、实付利息、账户、银团分行利息），并测算付息日前的利息
 */
public class InterestBillSaveByHbfxHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam param) {

    }

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        Map<String, String> variables = ((InterestBillSaveParam) param.getInParam()).getOperationVariable();
        // The repayment bill is loaded once, and every interest bill in the batch shares it.
        DynamicObject repayBill = loadRepayBill(variables.get("repaymentId"));
        Set<Long> loanBillIds = Arrays.stream(bizBills).map(b -> b.getLong("sourcebillid")).collect(Collectors.toSet());
        // Keyed by source loan bill id; an interest bill whose source is missing gets null here,
        // and fillByRepayment then throws.
        Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill", loanBillIds);
        for (DynamicObject interestBill : bizBills) {
            fillByRepayment(interestBill, variables, repayBill, loanBillMap.get(interestBill.getLong("sourcebillid")));
            // Defaults run after the repayment fill, so they only fill what is still empty; an
            // endinstdate already set by the estimate is kept.
            InterestBillSaveInitHandler.fillDefaultValue(interestBill);
        }
    }

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {

    }

    @Override
    public boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param) {
        // 仅处理还款单生成的利息单
        return ((InterestBillSaveParam) param.getInParam()).isByHbfx();
    }

    private void fillByRepayment(DynamicObject interestBill, Map<String, String> variables, DynamicObject repayBill,
                                 DynamicObject loanBill) {
        if (loanBill == null) {
            // Throwing here aborts the save for the whole batch, not only this bill.
            throw new KDBizException(String.format(ResManager.loadKDString("利息单%s的来源放款单不存在。", "InterestBillSaveByHbfxHandler_0", "tmc-cfm-business"), interestBill.getString("billno")));
        }
        // 还款单及利息单类型：还本付息
        if (EmptyUtil.isNoEmpty(variables.get("repaymentId"))) {
            // The repayment link is written only when the variable is present; otherwise any
            // existing value stays.
            interestBill.set("repaymentid", Long.parseLong(variables.get("repaymentId")));
        }
        interestBill.set("instbillctg", InterestbillctgEnum.PAYPRINANDINTE.getValue());
        interestBill.set("loanbillno", loanBill.getString("billno"));
        // The loan bill's currency is used only when the interest bill has none.
        if (interestBill.getDynamicObject("currency") == null) {
            interestBill.set("currency", loanBill.getDynamicObject("currency"));
        }
        // 付息日 = 还款日；计息起始日 = 上次结息日次日（无则起息日）；结息日 = 还款日前一天（算头不算尾）
        Date bizDate = parseDate(variables.get("bizDate"));
        // If the bizDate variable is missing, the bill's own bizdate is kept as the payment date.
        if (bizDate == null) {
            bizDate = interestBill.getDate("bizdate");
        }
        interestBill.set("bizdate", bizDate);
        // 已结过息的放款单从上次结息日次日起算（转换规则带入的起息日不晚于该结息日时也改为次日）
        Date lastEndInstDate = loanBill.getDate("endinstdate");
        Date startInstDate = interestBill.getDate("startinstdate");
        // Suppose the loan was last settled on day D. A start date on or before D, or a missing
        // start date, becomes D+1, while a start date after D is kept. With no previous
        // settlement, only a missing start date is filled, from the loan's startintdate.
        if (startInstDate == null || (lastEndInstDate != null && !startInstDate.after(lastEndInstDate))) {
            interestBill.set("startinstdate", lastEndInstDate != null ? DateUtils.getNextDay(lastEndInstDate, 1) : loanBill.getDate("startintdate"));
        }
        // 测算利息
        Date endDate = InterestCalcHelper.getEndIntDate(loanBill, bizDate);
        // The estimate is skipped when either date is missing, which leaves predictinstamt and the
        // detail rows as they were.
        if (bizDate != null && interestBill.getDate("startinstdate") != null) {
            // The stored end date is one day before endDate, but the calculation itself receives
            // endDate.
            interestBill.set("endinstdate", DateUtils.getNextDay(endDate, -1));
            IntBillExtInfo intBill = InterestCalcHelper.callInt(InterestCalcRequest
                    .build(loanBill, interestBill.getDate("startinstdate"), endDate, false)
                    .setCalcOverInt(interestBill.getBoolean("calcoverint")));
            interestBill.set("predictinstamt", intBill.getAmount());
            InterestCalcHelper.addDetail(interestBill.getDynamicObjectCollection("entrys"), intBill.getExtDetails(), loanBill);
        }
        // 实付利息及转抵金额
        BigDecimal actInterest = EmptyUtil.isNoEmpty(variables.get("actinterest"))
                ? new BigDecimal(variables.get("actinterest")) : interestBill.getBigDecimal("predictinstamt");
        // A passed actinterest overrides the estimate. For example, actinterest "1200.50" with a
        // stored rate of 0 gives rate 1 and a converted amount of 1200.50.
        interestBill.set("actualinstamt", actInterest);
        BigDecimal convertRate = interestBill.getBigDecimal("convertrate");
        // A rate of zero or below is treated as 1, so the converted amount equals the actual
        // interest.
        convertRate = convertRate.signum() > 0 ? convertRate : BigDecimal.ONE;
        interestBill.set("convertrate", convertRate);
        interestBill.set("convertintamt", actInterest.multiply(convertRate));
        // combineinst becomes false unless the variable is exactly "true", whereas isrelcash is
        // changed only when its key is present.
        interestBill.set("combineinst", "true".equals(variables.get("e_combineinst")));
        if (variables.containsKey("isrelcash")) {
            interestBill.set("isrelcash", "true".equals(variables.get("isrelcash")));
        }
        if ("true".equals(variables.get("isFinleaseInit"))) {
            interestBill.set("isinit", true);
        }
        setAccount(interestBill, repayBill);
        // The syndicated rows use the same actual interest and rate as the bill head, so the row
        // totals follow the head amounts.
        setSlBankEntry(interestBill, loanBill, variables.get("slbankamount"), actInterest, convertRate);
        setSecondDevFields(interestBill, variables.get("SecondDevFieldVal"));
    }

    /** 账户：还款单的还款账户为付息账户（投资为收息账户 loaneracctbank） */
    private void setAccount(DynamicObject interestBill, DynamicObject repayBill) {
        // Without a repayment bill, all account fields keep their current values.
        if (repayBill == null) {
            return;
        }
        DynamicObject accountBank = repayBill.getDynamicObject("accountbank");
        DynamicObject loanerAcctBank = repayBill.getDynamicObject("loaneracctbank");
        // For investment bills only the lender's account is set, and instbankacct is left as it
        // was.
        if (DataSourceEnum.INVEST.getValue().equals(interestBill.getString("datasource"))) {
            if (loanerAcctBank != null) {
                interestBill.set("loaneracctbank", loanerAcctBank);
            }
            return;
        }
        if (accountBank != null) {
            interestBill.set("instbankacct", accountBank);
        }
        if (loanerAcctBank != null) {
            interestBill.set("loaneracctbank", loanerAcctBank);
        }
    }

    /** 银团贷款：按还款单的分行利息（slbankamount）生成分行利息分录，未传时按份额拆分 */
    private void setSlBankEntry(DynamicObject interestBill, DynamicObject loanBill, String slBankAmount,
                                BigDecimal actInterest, BigDecimal convertRate) {
        // Non-syndicated loans keep their existing slentryentity rows unchanged.
        if (!LoanTypeEnum.isBanksLoan(loanBill.getString("loantype"))) {
            return;
        }
        // 还款单按分行 id 传入（数字键），按字符串键读取
        Map<String, BigDecimal> bankAmtMap = EmptyUtil.isNoEmpty(slBankAmount)
                ? JSON.parseObject(slBankAmount, new TypeReference<Map<String, BigDecimal>>() {}) : new HashMap<>();
        DynamicObjectCollection slEntrys = interestBill.getDynamicObjectCollection("slentryentity");
        // Rows are rebuilt from the loan bill's syndicate entries, one per bank row, and any
        // earlier rows are discarded.
        slEntrys.clear();
        DynamicObject currency = loanBill.getDynamicObject("currency");
        for (DynamicObject bankRow : loanBill.getDynamicObjectCollection("banksyndicate_entry")) {
            DynamicObject bank = bankRow.getDynamicObject("e_bank");
            DynamicObject slEntry = slEntrys.addNew();
            slEntry.set("s_loanbillno", loanBill);
            slEntry.set("s_bankrole", bankRow.getString("e_bankrole"));
            slEntry.set("s_bank", bank);
            slEntry.set("s_loancurrency", currency);
            slEntry.set("s_loanamount", bankRow.getBigDecimal("e_shareamount"));
            slEntry.set("s_instcurrency", currency);
            // The lookup key is the bank's primary key as a string; banks not in the map, or rows
            // with no bank, keep s_repayinst unset.
            Object amount = bank == null ? null : bankAmtMap.get(String.valueOf(bank.getPkValue()));
            if (amount != null) {
                // Going through String.valueOf builds the BigDecimal from whatever number type the
                // JSON parse produced.
                slEntry.set("s_repayinst", new BigDecimal(String.valueOf(amount)));
            }
        }
        // Amounts are split by share only when no amounts were passed at all; a partial map leaves
        // the unlisted banks without amounts.
        if (bankAmtMap.isEmpty()) {
            BatchIntBillHelper.setSlBankEntryAmount(slEntrys, actInterest, "s_repayinst", currency, true);
        }
        for (DynamicObject slEntry : slEntrys) {
            // Each row's converted amount uses the bill-level rate, in the same way as the head's
            // convertintamt.
            slEntry.set("s_convertintamt", slEntry.getBigDecimal("s_repayinst").multiply(convertRate));
        }
    }

    /** 二开字段值（字段名 -> 值） */
    private void setSecondDevFields(DynamicObject interestBill, String fieldValues) {
        if (EmptyUtil.isEmpty(fieldValues)) {
            return;
        }
        // Each JSON key is written as a field name on the interest bill, with its value as parsed.
        Map<String, Object> fields = JSON.parseObject(fieldValues);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            interestBill.set(field.getKey(), field.getValue());
        }
    }

    private DynamicObject loadRepayBill(String repaymentId) {
        if (EmptyUtil.isEmpty(repaymentId)) {
            return null;
        }
        // The id is looked up in cfm_repaymentbill first, then in ifm_repaymentbill; if neither
        // exists, the result is null.
        DynamicObject repayBill = TmcDataServiceHelper.loadSingle(Long.parseLong(repaymentId), "cfm_repaymentbill");
        if (repayBill == null) {
            repayBill = TmcDataServiceHelper.loadSingle(Long.parseLong(repaymentId), "ifm_repaymentbill");
        }
        return repayBill;
    }

    private Date parseDate(String value) {
        if (EmptyUtil.isEmpty(value)) {
            return null;
        }
        try {
            // The text must use the yyyyMMdd pattern; a parse failure becomes a business exception
            // that shows the bad value.
            return new SimpleDateFormat("yyyyMMdd").parse(value);
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("付息日期格式不正确：%s。", "InterestBillSaveByHbfxHandler_1", "tmc-cfm-business"), value));
        }
    }
}
