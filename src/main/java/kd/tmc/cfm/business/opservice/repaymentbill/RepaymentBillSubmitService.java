/*
 * Submits repayment processing bills and pushes interest bills for loan entries that pay interest.
 * process fills the fields to be saved, the amount to repay and totalamt on each bill.
 * beforeCommit sorts the bills by bizdate and, for each loans entry flagged e_ispayinst, runs a
 * push-interest operation on that entry's loan bill. The repayment data travels as OperateOption
 * string variables: extension plugin field values and per-bank interest for syndicated loans are
 * passed as JSON. afterProcess handles attachments.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.cfm.extpoint.repay.IRepayBillSecondDevFields;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款处理单-提交-处理服务
 */
public class RepaymentBillSubmitService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(RepaymentBillSubmitService.class);

    /**
     * Loads the loans entry subfields, the surety repay amounts and the syndicated-lender entry
     * fields that process, pushInterestBill and getSlBankEntryMap read.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loans");
        selector.add("loans.e_loanbill");
        selector.add("loans.e_ispayinst");
        selector.add("loans.e_actintamt");
        selector.add("loans.e_notrepayamount");
        selector.add("loans.e_repayamount");
        selector.add("loans.e_calintamt");
        selector.add("loans.e_combineinst");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("datasource");
        selector.add("org");
        selector.add("creditorg");
        selector.add("registorg");
        selector.add("textdebtor");
        selector.add("textcreditor");
        selector.add("returnreason");
        selector.add("debtortype");
        selector.add("debtor");
        selector.add("creditor");
        selector.add("creditortype");
        selector.add("lendernature");
        selector.add("loantype");
        selector.add("loaneracctbank");
        selector.add("accountbank");
        selector.add("isrelcash");
        selector.add("needpayamt");
        selector.add("isinit");
        selector.add("issuretyrepay");
        selector.add(String.join(".", "entry_surety", "suretyrepayamt"));
        selector.add("slentryentity");
        selector.add("slentryentity.s_loanbillno");
        selector.add("slentryentity.s_bank");
        selector.add("slentryentity.s_repayinst");
        return selector;
    }

    /**
     * 服务端处理主逻辑
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 设置需要保存的数据项
        CfmBillCommonHelper.setNeedSaveFieldValue(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            // 设置需归还金额
            CfmBillCommonHelper.setNeedPayAmt(dataEntity);
            dataEntity.set("totalamt", RepaymentbillHelper.getTotalAmt(dataEntity));
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Bills are handled in ascending bizdate order, so earlier repayments push their interest
        // bills first; bills dated the 3rd and the 1st run as the 1st, then the 3rd. A null
        // bizdate makes Comparator.comparing throw NullPointerException.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted(Comparator.comparing(d -> d.getDate("bizdate"))).collect(Collectors.toList());
        for (DynamicObject repay : repayBills) {
            for (DynamicObject entry : repay.getDynamicObjectCollection("loans")) {
                if (entry.getBoolean("e_ispayinst")) {
                    pushInterestBill(repay, entry);
                }
            }
        }
    }

    /**
     * Builds one OperateOption per paying entry and runs the push operation on that entry's loan
     * bill. Extension fields are added first, then fixed flags, repayment id, bizdate as yyyyMMdd
     * text, the optional bank accounts and the entry amounts.
     */
    private void pushInterestBill(DynamicObject repay, DynamicObject entry) {
        String dataSource = repay.getString("datasource");
        DynamicObject loanBill = entry.getDynamicObject("e_loanbill");
        String loanType = repay.getString("loantype");

        OperateOption option = OperateOption.create();
        dealRepaySecondDev(repay, option);
        option.setVariableValue("repaymentFlag", "true");
        option.setVariableValue("ignoreFinLeaseFlag", "true");
        option.setVariableValue("repaymentId", String.valueOf(repay.getPkValue()));
        option.setVariableValue("bizDate", DateUtils.formatString(repay.getDate("bizdate"), "yyyyMMdd"));
        DynamicObject bankAcct = repay.getDynamicObject("accountbank");
        // Each account variable is set only when the account is filled; a missing account leaves
        // the variable out entirely rather than empty.
        if (bankAcct != null) {
            option.setVariableValue("accountbank", bankAcct.getString("id"));
        }
        DynamicObject loanBankAcct = repay.getDynamicObject("loaneracctbank");
        if (loanBankAcct != null) {
            option.setVariableValue("loaneracctbank", loanBankAcct.getString("id"));
        }
        // Option variables are strings, so amounts go as BigDecimal.toString text and the
        // combine-interest flag as "true" or "false".
        option.setVariableValue("actinterest", entry.getBigDecimal("e_actintamt").toString());
        option.setVariableValue("e_combineinst", entry.getBoolean("e_combineinst") + "");
        option.setVariableValue("repayAmt", entry.getBigDecimal("e_repayamount").toString());
        option.setVariableValue("isrelcash", repay.getString("isrelcash"));
        // Only initial finance-lease bills carry isFinleaseInit, with the bill's isinit value as
        // text.
        if (repay.getBoolean("isinit") && LoanTypeEnum.isFinLease(loanType)) {
            option.setVariableValue("isFinleaseInit", repay.getString("isinit"));
        }

        Map<Long, BigDecimal> slBankEntryMap = getSlBankEntryMap(repay, loanBill.getLong("id"));
        // The map is empty for non-syndicated loans, so slbankamount is sent only when at least
        // one bank row matched this loan bill.
        if (slBankEntryMap.size() > 0) {
            option.setVariableValue("slbankamount", JSON.toJSONString(slBankEntryMap));
        }
        // Investment-sourced bills push through push2investinterest on cim_invest_loanbill. Other
        // bills take the operation and entity from the loan type, except that an ifm_repaymentbill
        // always targets ifm_loanbill.
        if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
            TmcOperateServiceHelper.execOperate("push2investinterest", "cim_invest_loanbill", new Object[]{loanBill.getPkValue()}, option);
        } else {
            String loanEntryName = RepaymentbillHelper.getLoanEntryName(loanType);
            if ("ifm_repaymentbill".equals(repay.getDataEntityType().getName())) {
                loanEntryName = "ifm_loanbill";
            }
            TmcOperateServiceHelper.execOperate(RepaymentbillHelper.getLoanPushInterestOp(loanType), loanEntryName, new Object[]{loanBill.getPkValue()}, option);
        }
    }

    /**
     * Calls the repayBillSecondDevFields extension point through PluginProxy.callReplace and drops
     * null results. When the first remaining result is non-empty, it is taken as a field map and
     * sent as JSON in SecondDevFieldVal. Other results are only logged.
     */
    private void dealRepaySecondDev(DynamicObject repay, OperateOption option){
        PluginProxy<IRepayBillSecondDevFields> pluginProxy = PluginProxy
                .create(IRepayBillSecondDevFields.class, "kd.sdk.tmc.cfm.extpoint.repay." +
                        "IRepayBillSecondDevFields.repayBillSecondDevFields");
        List<Object> result = pluginProxy.callReplace(proxy -> proxy.repayBillSecondDevFields(repay))
                .stream().filter(Objects::nonNull).collect(Collectors.toList());
        logger.info(String.format("处理结果参数：%s", result));
        if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
            Map<String, Object> fields = (Map<String, Object>) result.get(0);
            option.setVariableValue("SecondDevFieldVal", JSON.toJSONString(fields));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }


    /**
     * For syndicated loans, maps each participating bank id to the interest to repay from the
     * slentryentity rows of the given loan bill; rows missing a loan bill or a bank are skipped.
     * If a bank appears twice, the later row wins: rows (loan 7, bank 1, 50), (loan 7, bank 1, 80)
     * and (loan 8, bank 2, 30) with loanBillId 7 give {1=80}.
     */
    private Map<Long, BigDecimal> getSlBankEntryMap(DynamicObject repay, long loanBillId) {
        Map<Long, BigDecimal> slBankMap = new HashMap<>();
        // 非银团贷款无需按参贷行拆分利息
        if (!LoanTypeEnum.isBanksLoan(repay.getString("loantype"))) {
            return slBankMap;
        }
        DynamicObjectCollection slBankEntrys = repay.getDynamicObjectCollection("slentryentity");
        slBankMap = slBankEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno"))
                        && o.getDynamicObject("s_loanbillno").getLong("id") == loanBillId
                        && EmptyUtil.isNoEmpty(o.getDynamicObject("s_bank")))
                .collect(Collectors.toMap(o -> o.getDynamicObject("s_bank").getLong("id"),
                        o -> o.getBigDecimal("s_repayinst"), (v1, v2) -> v2));
        return slBankMap;
    }
}
