/*
 * For each draw application, marks it as in progress, pushes its loan contract into a new loan
 * bill filled with the planned draw date and amounts, and saves that bill. Before the save, the
 * bill's syndicate rows get suggested share amounts, and a credit-limit use is registered when the
 * bill has a credit limit. Guarantee uses are also rebuilt from the contract's guarantee rows, and
 * the application itself is saved between the credit-limit step and the guarantee step. When the
 * operation fails, handlerException deletes any loan bill already linked to the failing
 * applications.
 */
package kd.tmc.cfm.business.opservice.drawapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.operate.LoanBillOperate;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 提款申请单下推贷款单
 */
public class DrawApplyBillPush2LoanBillService  extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(DrawApplyBillPush2LoanBillService.class);

    /**
     * Columns read from gm_guaranteeuse in dealApplyGmSubEntry; names with a dot read fields of
     * the linked guarantee contract.
     */
    private final String[] GUARANTEE_USE_PROPS = new String[]{"gcomment", "gcontract",
            "gamount", "gcontract.amount", "gcontract.currency", "gcontract.guaranteevarieties", "gratio", "gexchrate",
            "gsrcbillid", "gsrcbilltype", "gdebtbalance", "gsrcbillbizamount", "gcreditortype", "gcreditor", "gcreditortext"};

    @Override
    public List<String> getSelector() {
        // Adds the application fields that doPush2LoanBill reads or writes, so they are loaded on
        // the entities passed to process.
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("notdrawamount");
        selector.add("predrawdate");
        selector.add("predrawamount");
        selector.add("currency");
        selector.add("description");
        //  业务状态
        selector.add("businessstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Applications are pushed one at a time; an exception from one ends the loop for the rest.
        for (DynamicObject drawApplyBill : dataEntities) {
            doPush2LoanBill(drawApplyBill);
        }
    }


    private void doPush2LoanBill(DynamicObject drawApplyBill) {
        //  业务状态变更为“办理中”
        drawApplyBill.set("businessstatus", ApplyBusinessStatusEnum.HANDING.getValue());

        Date preDrawDate = drawApplyBill.getDate("predrawdate");
        BigDecimal preDrawAmount = drawApplyBill.getBigDecimal("predrawamount");
        BigDecimal notDrawAmount = drawApplyBill.getBigDecimal("notdrawamount");

        DynamicObject contractBill = drawApplyBill.getDynamicObject("loancontractbill");
        // The selected contract reference is reloaded in full by id so the push has every contract
        // field to map; the reference must not be null.
        contractBill = TmcDataServiceHelper.loadSingle(contractBill.getLong("id"), "cfm_loancontractbill");
        //  下推贷款单
        DynamicObject[] loanBills = TmcBotpHelper.push(contractBill, "cfm_loanbill");
        // Only the first pushed bill is filled in below, though the whole array is saved later.
        DynamicObject loanBill = loanBills[0];
        loanBill.set("drawapplybill", drawApplyBill);
        //  业务日期取预计提款日期
        loanBill.set("bizdate", preDrawDate);
        loanBill.set("drawamount", preDrawAmount);
        // The converted draw amount is set equal to the draw amount, with a rate of 1.
        loanBill.set("convertdrawamt", preDrawAmount);
        loanBill.set("convertrate", BigDecimal.ONE);
        loanBill.set("notdrawamount", notDrawAmount);
        // 利率调整日期
        loanBill.set("rateadjustdate", preDrawDate);
        //  银团放款金额设置
        setShareAmount(loanBill);

        //  贷款单创建授信使用
        createCreditUses(loanBill);
        // Stores the application with its in-progress status before the loan bill is saved.
        TmcDataServiceHelper.save(new DynamicObject[]{drawApplyBill});

        // 处理合同担保信息
        dealApplyGmSubEntry(contractBill.getLong("id"), loanBill);

        OperateOption option = OperateOption.create();
        // 标记该保存来源于提款申请单
        option.setVariableValue("byDrawApply", "true");
        // Any failure of the loan bill save is logged and rethrown as a business exception that
        // carries the original error message.
        try {
            LoanBillOperate.save(loanBills, option);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("该提款单下推失败:%s", "DrawApplyBillPush2LoanBillService_1", "tmc-cfm-business", e.getMessage()));
        }


    }


    /**
     * Copies the contract's guarantee-use rows onto the new loan bill and splits each creditor's
     * draw amount across that creditor's guarantee contracts by their gratio percentages.
     */
    private void dealApplyGmSubEntry(Long contractId, DynamicObject loanBill) {
        DynamicObjectCollection gcs = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS),
                new QFilter[]{new QFilter("gsrcbillid", "=", contractId)}, "id");
        if (EmptyUtil.isEmpty(gcs)) return;

        // Rows are grouped by creditor type followed by creditor id, e.g. type "x" and id 7 give
        // key "x7". The TreeMap visits groups in key order, and within a group rows keep the query
        // order by id.
        Map<String, List<DynamicObject>> sumGcMap = new TreeMap<>();
        for (DynamicObject gc : gcs) {
            // 跳过没有担保合同的数据
            if (EmptyUtil.isEmpty(gc.getLong("gcontract"))) continue;

            String creditorType = gc.getString("gcreditortype");
            Long creditor = gc.getLong("gcreditor");
            List<DynamicObject> gcTemp = sumGcMap.get(creditorType + creditor);
            if (gcTemp == null) {
                gcTemp = new ArrayList<>(gcs.size());
            }
            gcTemp.add(gc);
            sumGcMap.put(creditorType + creditor, gcTemp);
        }


        //  获取贷款单按债权人区分的提款金额
        Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap("cfm_loanbill", loanBill);
        BigDecimal bizAmount = loanBill.getBigDecimal("drawamount");

        DynamicObject debtCurrency = loanBill.getDynamicObject("currency");

        List<GuaranteeUseBean> gUseList = new ArrayList<>(gcs.size());
        for (Map.Entry<String, List<DynamicObject>> entry : sumGcMap.entrySet()) {
            List<DynamicObject> gcsList = entry.getValue();
            if (EmptyUtil.isEmpty(gcsList)) continue;

            // A creditor found in the loan bill's per-creditor map uses that amount; any other
            // creditor uses the whole draw amount.
            bizAmount = bizAmountMap.containsKey(entry.getKey()) ? bizAmountMap.get(entry.getKey()) : loanBill.getBigDecimal("drawamount");

            // 判断当前总的比例是否为100 ；如果是100的，最后一行用总的金额减去前面的已经用的
            BigDecimal sumRatio = gcsList.stream().map(g -> g.getBigDecimal("gratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumAmount = BigDecimal.ZERO;

            for (int i = 0; i < gcsList.size(); i++) {
                DynamicObject guaranteeUseBill = gcsList.get(i);
                GuaranteeUseBean gUse = new GuaranteeUseBean();

                gUse.setSrcBillType(loanBill.getDataEntityType().getName());
                gUse.setSrcBillId(loanBill.getLong("id"));
                gUse.setSrcBillNo(loanBill.getString("billno"));

                gUse.setgContractId(guaranteeUseBill.getLong("gcontract"));
                gUse.setBizAmount(bizAmount);
                gUse.setComment(guaranteeUseBill.getString("gcomment"));
                BigDecimal gAmount;
                // When a group's ratios add up to exactly 100, the last row takes the remainder so
                // the parts add up to bizAmount exactly. Example: bizAmount 10 with ratios 33.33,
                // 33.33 and 33.34 at precision 2 gives 3.33, 3.33 and 10 - 6.66 = 3.34, where
                // rounding each row would give 3.33 three times.
                if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1) {
                    gAmount = bizAmount.subtract(sumAmount);
                } else {
                    // Every other row is bizAmount × gratio / 100, rounded half-up to the
                    // currency's amount precision, or to 6 places when the loan bill has no
                    // currency.
                    gAmount = bizAmount.multiply(guaranteeUseBill.getBigDecimal("gratio")).divide(Constants.ONE_HUNDRED,
                            EmptyUtil.isEmpty(debtCurrency) ? 6 : debtCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);

                    sumAmount = sumAmount.add(gAmount);
                }
                gUse.setgAmount(gAmount);
                gUse.setgRatio(guaranteeUseBill.getBigDecimal("gratio"));
                gUse.setExchrate(guaranteeUseBill.getBigDecimal("gexchrate"));
                gUse.setgCreditorType(guaranteeUseBill.getString("gcreditortype"));
                gUse.setgCreditor(guaranteeUseBill.getLong("gcreditor"));
                gUse.setgCreditorText(guaranteeUseBill.getString("gcreditortext"));

                String dataSource = loanBill.getString("datasource");
                String creditorType = loanBill.getString("creditortype");

                // The debt org comes from the fund-org field chosen by datasource and creditor
                // type; an empty field gives id 0 and an empty name.
                String mainOrgField = CfmBillCommonHelper.getFundOrgFieldName(dataSource, true, creditorType);
                gUse.setDebtOrgId(Optional.ofNullable(loanBill.getDynamicObject(mainOrgField)).map(r -> r.getLong("id")).orElseGet(() -> 0L));
                gUse.setDebtOrgText(Optional.ofNullable(loanBill.getDynamicObject(mainOrgField)).map(r -> r.getString("name")).orElseGet(() -> ""));

                gUse.setDebtCurrencyId(Optional.ofNullable(debtCurrency).map(r -> r.getLong( "id" )).orElseGet(() -> 0L));
                gUse.setCparty(loanBill.getString("textcreditor"));
                gUse.setDebtStartDate(loanBill.getDate("bizdate"));
                gUse.setDebtEndDate(loanBill.getDate("expiredate"));
                gUseList.add(gUse);
            }
        }

        // Beans from every group are saved in one call, and only when at least one was built.
        if (EmptyUtil.isNoEmpty(gUseList)) GuaranteeUseHelper.saveGuaranteeUse(gUseList);
    }


    /**
     * Registers a credit-limit use for the bill's full draw amount, from bizdate to expiredate,
     * and skips bills without a credit limit. The org and currency must be set, because both are
     * dereferenced.
     */
    private static void createCreditUses(DynamicObject bill) {
        if (EmptyUtil.isEmpty(bill.getDynamicObject("creditlimit"))) return;

        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        useBean.setOrgId(bill.getDynamicObject("org").getLong("id"));

        String loanType = bill.getString("loantype");
        // Defaults to the financial-institution type; entrusted and linked loans switch to the
        // organisation type.
        useBean.setCreditFinType(CreditFinTypeEnum.FINORG.getValue());
        if (LoanTypeEnum.ENTRUSTLOAN.getValue().equals(loanType) || LoanTypeEnum.LINKLEND.getValue().equals(loanType)) {
            useBean.setCreditFinType(CreditFinTypeEnum.ORG.getValue());
        }
        useBean.setFinOrgId(bill.getLong("creditor"));
        useBean.setCurrencyId(bill.getDynamicObject("currency").getLong("id"));

        DynamicObject finproduct = bill.getDynamicObject("finproduct");
        // A missing financial product gives a credit type id of 0 and an empty variety name.
        DynamicObject creditType = finproduct != null ? finproduct.getDynamicObject("credittype") : null;
        useBean.setCreditTypeId(creditType != null ? creditType.getLong("id") : 0L);
        useBean.setCreditVariety(finproduct != null ? finproduct.getString("name") : "");
        useBean.setCreditRatio(Constants.ONE_HUNDRED);
        useBean.setCreditLimitNo(bill.getDynamicObject("creditlimit").getString("number"));
        useBean.setBizAmt(bill.getBigDecimal("drawamount"));
        // Both the used amount and the maximum amount are the draw amount, at a 100 percent ratio.
        useBean.setMaxAmt(bill.getBigDecimal("drawamount"));

        useBean.setStartDate(bill.getDate("bizdate"));
        useBean.setEndDate(bill.getDate("expiredate"));

        CreditLimitServiceHelper.autoUseCreditLimit(useBean);
    }




    /**
     * 银团业务放款时根据 提款金额/未提款金额*当前行未提款金额 = 当前行建议放款金额
     * 银团贷款主账号建议放款金额=总放款金额-其他行建议放款金额之和
     */
    private void setShareAmount(DynamicObject loanBill){
        // Only syndicated loan types have share rows to fill.
        if (!BizTypeEnum.isSL(loanBill.getString("loantype"))){
            return;
        }
        DynamicObjectCollection loanBillEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");

        BigDecimal notDrawAmount = loanBill.getBigDecimal("notdrawamount");
        // An empty undrawn total returns here, before it would be used as the divisor below.
        if (EmptyUtil.isEmpty(notDrawAmount)){
            return;
        }

        // Gives per-bank undrawn amounts for the source contract, keyed by bank id.
        Map<Long,BigDecimal> slBankNotdrawamount = LoanBillHelper.getSlBankNotdrawamount(loanBill.getLong("sourcebillid"),0L);
        BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
        // The ratio keeps 18 places, so each row is rounded only once, to the currency precision,
        // when its share is computed.
        BigDecimal ratio = drawAmount.divide(notDrawAmount, 18, RoundingMode.HALF_UP);

        DynamicObject currecny = loanBill.getDynamicObject("currency");
        // Shares are rounded to 2 places when the bill has no currency.
        int amtPrecision = currecny!=null ? currecny.getInt("amtprecision") : 2;

        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject loanBillEntryRow : loanBillEntrys) {
            // 银团授信额度、调整后额度和额度币别先置空
            loanBillEntryRow.set("e_bankcreditlimit", null);
            loanBillEntryRow.set("e_bankcreditcurrency", null);
            loanBillEntryRow.set("e_bankcreditamt", BigDecimal.ZERO);

            DynamicObject bank = loanBillEntryRow.getDynamicObject("e_bank");
            // A bank missing from the map counts as undrawn 0 and so gets a share of 0; every row
            // must have a bank.
            BigDecimal bankNotDrawamount = slBankNotdrawamount.getOrDefault(bank.getLong("id"), BigDecimal.ZERO);
            loanBillEntryRow.set("e_notdrawamount", bankNotDrawamount);
            // 总未提款金额与某行的未提款金额相同，则建议放款金额等于总放款金额
            if (notDrawAmount.compareTo(bankNotDrawamount) == 0){
                loanBillEntryRow.set("e_shareamount", drawAmount);
                totalAmount = totalAmount.add(drawAmount);
                continue;
            }

            BigDecimal shareAmount = ratio.multiply(bankNotDrawamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            loanBillEntryRow.set("e_shareamount", shareAmount);
            totalAmount = totalAmount.add(shareAmount);
        }

        // subAmount is the rounding tail between the draw amount and the sum of the rounded
        // shares, and it can be negative. Example: drawing 100 against 300 undrawn, split 100 each
        // among MB, A and B, gives 33.33 each, a total of 99.99 and a tail of 0.01.
        BigDecimal subAmount = drawAmount.subtract(totalAmount);

        // Only the first row with role MB counts as the main account; without such a row the tail
        // is not assigned.
        DynamicObject mbEntry = loanBillEntrys.stream().filter(o->"MB".equals(o.getString("e_bankrole")))
                .findFirst().orElse(null);
        if (mbEntry != null){
            // 银团贷款主账号的未提款金额
            BigDecimal mbAmount = mbEntry.getBigDecimal("e_notdrawamount");
            BigDecimal shareAmt = mbEntry.getBigDecimal("e_shareamount").add(subAmount);
            // 主账号的未提款金额大于0并且大于建议放款金额+总放款金额-各行建议放款金额之和 则更新主账号建议放款金额
            if (mbAmount.compareTo(BigDecimal.ZERO) > 0 && mbAmount.compareTo(shareAmt) > 0) {
                mbEntry.set("e_shareamount", shareAmt);
                return;
            }
            setScaleAmount(loanBillEntrys, subAmount);
            return;
        }
    }

    /**
     * Spreads the rounding tail over the non-MB rows in order, filling each row up to its undrawn
     * amount.
     */
    private void setScaleAmount(DynamicObjectCollection loanBillEntrys, BigDecimal subAmount) {
        // 处理尾差异常放款
        for (DynamicObject loanBillEntry : loanBillEntrys) {
            if (EmptyUtil.isEmpty(subAmount)) {
                break;
            }
            // 主账号单独处理
            if ("MB".equals(loanBillEntry.getString("e_bankrole"))) {
                continue;
            }
            BigDecimal notAmount = loanBillEntry.getBigDecimal("e_notdrawamount");
            BigDecimal shareAmount = loanBillEntry.getBigDecimal("e_shareamount");
            // 从第一个开始进行处理,如果未提款余额不小于差值则差值加到该银行身上
            BigDecimal eAmount = notAmount.subtract(shareAmount);
            // A negative tail, or one that fits in this row's remaining room, goes wholly to this
            // row and ends the loop.
            if (subAmount.compareTo(BigDecimal.ZERO) <= 0 || eAmount.compareTo(subAmount) >= 0) {
                loanBillEntry.set("e_shareamount", shareAmount.add(subAmount));
                break;
            }
            // Example: a tail of 0.05 with 0.02 of room fills this row by 0.02 and carries 0.03 on
            // to the next row.
            subAmount = subAmount.subtract(eAmount);
            loanBillEntry.set("e_shareamount", shareAmount.add(eAmount));
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        // After the base handling, removes the loan bills already saved for the failing
        // applications, found through their drawapplybill link.
        Object[] applyids = Arrays.stream(dataEntities).map((o -> o.getLong("id"))).toArray();
        //  删除该提款申请单下推的贷款单
        DeleteServiceHelper.delete("cfm_loanbill", new QFilter[]{new QFilter("drawapplybill", "in", applyids)});
    }
}
