/*
 * Turns each repayment application into repayment bills. For each application it pushes the loan
 * bills its entries reference to a target bill type, then copies header and per-loan values onto
 * the results. It saves the application, then saves the generated bills through a save operation
 * flagged as coming from this push. The source and target bill types depend on the application's
 * entity name, and an extension point may supply extra field values that travel to that save as an
 * option variable. On failure, handlerException deletes target bills whose repayapplyf7 points at
 * the processed applications.
 */
package kd.tmc.cfm.business.opservice.repayapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.tmc.cfm.extpoint.repayapply.IRepayApplyBillSecondDevFields;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款申请单下推还款单
 */
public class RepayApplyBillPush2RepayService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(RepayApplyBillPush2RepayService.class);

    @Override
    public List<String> getSelector() {
        // Same field set as the audit service, because the audit hands its bills straight to this
        // operation.
        List<String> sic = super.getSelector();
        sic.add("loans");
        sic.add("e_loanbill");
        sic.add("isratio");
        sic.add("isrelcash");
        sic.add("amount");
        sic.add("instamt");
        sic.add("totalamt");
        sic.add("e_repayamount");
        sic.add("e_ispayinst");
        sic.add("e_preintamt");
        sic.add("e_calintamt");
        sic.add("intdetail");
        sic.add("intdetail_tag");
        sic.add("e_combineinst");
        sic.add("loancontractbill");
        sic.add("prerepaydate");
        sic.add("businessstatus");
        //债券回购新增字段
        sic.add("payeetype");
        sic.add("payee");
        sic.add("payeetext");
        sic.add("payeeaccttext");
        sic.add("payeebank");
        sic.add("accountbank");
        sic.add("isbuyback");
        //经办人
        sic.add("creator");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Applications are processed one at a time, so an exception from one stops the loop before
        // the later ones.
        for (DynamicObject repayApplyBill : dataEntities) {
            doPush2RepayBill(repayApplyBill);
        }
    }

    /**
     * 生成同一申请业务下所有还款单
     * @param repayApplyBill
     */
    private void doPush2RepayBill(DynamicObject repayApplyBill) {
        // 设置状态
        repayApplyBill.set("businessstatus", ApplyBusinessStatusEnum.HANDING.getValue());
        Date prePayDate = repayApplyBill.getDate("prerepaydate");
        boolean isRatio = repayApplyBill.getBoolean("isratio");
        boolean isRelCash = repayApplyBill.getBoolean("isrelcash");
        BigDecimal repayAmt = repayApplyBill.getBigDecimal("amount");
        BigDecimal repayAndInstAmt = repayApplyBill.getBigDecimal("totalamt");
        DynamicObjectCollection loans = repayApplyBill.getDynamicObjectCollection("loans");
        // Keyed by loan bill id so pushed entries can find their application entry.
        // Collectors.toMap throws IllegalStateException if two entries reference the same loan
        // bill.
        Map<Long, DynamicObject> loanIdPropMap = loans.stream().collect(Collectors.toMap(o -> o.getDynamicObject("e_loanbill").getLong("id"), Function.identity()));

        Object[] loanBillIds = loans.stream().map(o -> o.getDynamicObject("e_loanbill").getLong("id")).toArray();
        String sourceBill = "cfm_loanbill";
        String targetBill = "cfm_repaymentbill";
        String entity = repayApplyBill.getDynamicObjectType().getName();
        // fl_rentpay_apply pushes fl_receiptbill to fl_rentpaybill, cfm_repayapplybill_bond pushes
        // cfm_loanbill_bond to cfm_repaymentbill, and any other entity uses the cfm_loanbill to
        // cfm_repaymentbill default.
        if ("fl_rentpay_apply".equals(entity)) {
            sourceBill = "fl_receiptbill";
            targetBill = "fl_rentpaybill";
        } else if ("cfm_repayapplybill_bond".equals(entity)) {
            sourceBill = "cfm_loanbill_bond";
            targetBill = "cfm_repaymentbill";
        }
        // 批量下推还款单
        DynamicObject[] repayBills = TmcBotpHelper.batchPush(loanBillIds, sourceBill, targetBill);
        for (DynamicObject repayBill : repayBills) {
            // repayapplyf7 links the bill back to the application, and handlerException relies on
            // this link to find and delete the bill.
            repayBill.set("repayapplyf7", repayApplyBill);
            repayBill.set("bizdate", prePayDate);
            repayBill.set("isratio", isRatio);
            repayBill.set("isrelcash", isRelCash);
            repayBill.set("amount", repayAmt);
            repayBill.set("totalamt", repayAndInstAmt);
            repayBill.set("creator", repayApplyBill.getDynamicObject("creator"));
            // Rent-pay bills take the interest amount, while every other type takes the account
            // bank instead.
            if ("fl_rentpay_apply".equals(entity)) {
                repayBill.set("instamt", repayApplyBill.getBigDecimal("instamt"));
            } else {
                repayBill.set("accountbank", repayApplyBill.getDynamicObject("accountbank"));
            }
            // Payee and buy-back values are copied only for bond applications.
            if ("cfm_repayapplybill_bond".equals(entity)) {
                repayBill.set("payeetype", repayApplyBill.getString("payeetype"));
                repayBill.set("payee", repayApplyBill.getDynamicObject("payee"));
                repayBill.set("payeetext", repayApplyBill.getString("payeetext"));
                repayBill.set("payeeaccttext", repayApplyBill.getString("payeeaccttext"));
                repayBill.set("payeebank", repayApplyBill.getDynamicObject("payeebank"));
                repayBill.set("isbuyback", repayApplyBill.getBoolean("isbuyback"));
            }
            DynamicObjectCollection repayLoans = repayBill.getDynamicObjectCollection("loans");
            for (DynamicObject repayLoanInfo : repayLoans) {
                // Matches each pushed entry to its application entry by loan bill id. An id that
                // is missing from the map gives null, and the next line then fails.
                DynamicObject repayApplyEntry = loanIdPropMap.get(repayLoanInfo.getDynamicObject("e_loanbill").getLong("id"));
                repayLoanInfo.set("e_repayamount", repayApplyEntry.getBigDecimal("e_repayamount"));
                // Runs after e_repayamount is set and derives the base-currency principal and
                // interest from the same application entry.
                setConvertRepayAmt(repayLoanInfo, repayApplyEntry);
                repayLoanInfo.set("e_ispayinst", repayApplyEntry.getBoolean("e_ispayinst"));
                repayLoanInfo.set("e_combineinst", repayApplyEntry.getBoolean("e_combineinst"));
                // The application's preset interest becomes the repayment entry's actual interest.
                repayLoanInfo.set("e_actintamt", repayApplyEntry.getBigDecimal("e_preintamt"));
                // 计算利息赋值
                repayLoanInfo.set("e_calintamt", repayApplyEntry.getBigDecimal("e_calintamt"));
                repayLoanInfo.set("intdetail", repayApplyEntry.getString("intdetail"));
                repayLoanInfo.set("intdetail_tag", repayApplyEntry.getString("intdetail_tag"));
            }
            // 设置下分行还款信息默认行
            RepaymentbillHelper.setSlBankRepayDefaultEntrys(repayBill, "e_repayamount", "s_repayamount");
            // 设置下分行利息信息默认行
            RepaymentbillHelper.setSlBankRepayDefaultEntrys(repayBill, "e_actintamt", "s_repayinst");
        }
        // The application, now carrying the handling status, is saved before any repayment bill is
        // saved.
        TmcDataServiceHelper.save(new DynamicObject[]{repayApplyBill});
        OperateOption option = OperateOption.create();
        // Extension fields must be put on the option before it is passed to the save below.
        dealRepayApplySecondDev(repayApplyBill, option);
        //标识下推流程
        try {
            // Marks this save as coming from the application push, so the save logic can tell it
            // apart from a manual save.
            option.setVariableValue("RepayApplyBillPush2Repay", "true");
            // All pushed bills are saved in one call, under the entity type of the first bill.
            TmcOperateServiceHelper.execOperate("save", repayBills[0].getDataEntityType().getName(), repayBills, option);
        } catch (Exception e) {
            logger.error(e);
            // Any failure is logged and rethrown as a business exception that embeds the original
            // message.
            throw new KDBizException(ResManager.loadKDString("该还款单下推失败:%s。", "RepayApplyBillPush2RepayService_1", "tmc-cfm-business", new Object[]{e.getMessage()}));
        }
    }

    /**
     * 设置本期还款本金（折本）、利息（折本）
     *
     * @param repayLoanInfo
     * @param repayApplyEntry
     */
    private void setConvertRepayAmt(DynamicObject repayLoanInfo, DynamicObject repayApplyEntry) {
        // Converted amounts are the entry's amounts multiplied by the loan bill's convertrate, and
        // a rate of zero or below counts as 1. For example, repaying 1000 at rate 7.1 gives 7100,
        // and at rate 0 gives 1000.
        BigDecimal repayAmount = repayApplyEntry.getBigDecimal("e_repayamount");
        repayLoanInfo.set("e_convertrepayamt", repayApplyEntry.getBigDecimal("e_repayamount"));
        DynamicObject loanBillF7 = repayApplyEntry.getDynamicObject("e_loanbill");
        BigDecimal convertRate = loanBillF7.getBigDecimal("convertrate");
        convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
        repayLoanInfo.set("e_convertactintamt", repayApplyEntry.getBigDecimal("e_preintamt").multiply(convertRate));
        repayLoanInfo.set("e_convertrepayamt", repayAmount.multiply(convertRate));
        // When this repayment equals the loan's whole outstanding amount, the converted principal
        // is instead convertdrawamt minus what the repository reports as already repaid. For
        // example, 7100 − 3550.50 = 3549.50, so the final payment closes the drawn amount exactly
        // instead of relying on multiplication.
        if (repayAmount.compareTo(loanBillF7.getBigDecimal("notrepayamount")) == 0) {
            BigDecimal yetRepayAmt = RepaymentBillRepository.getRepayAmountByLoanBillId(loanBillF7.getLong("id"));
            logger.info("最后一次还款，已还金额 yetRepayAmt=" + yetRepayAmt);
            repayLoanInfo.set("e_convertrepayamt", loanBillF7.getBigDecimal("convertdrawamt").subtract(yetRepayAmt));
        }
    }

    /**
     * @description 处理二开字段
     * @param repayApplyBill
     * @param option 参数
     */
    private void dealRepayApplySecondDev(DynamicObject repayApplyBill, OperateOption option) {
        //extpoint接口类
        PluginProxy<IRepayApplyBillSecondDevFields> pluginProxy = PluginProxy.create(IRepayApplyBillSecondDevFields.class, "kd.sdk.tmc.cfm.extpoint.repayapply.IRepayApplyBillSecondDevFields.repayApplyBillSecondDevFields");
        //返回结果
        List<Object> result = pluginProxy.callReplace(p -> p.repayApplyBillSecondDevFields(repayApplyBill)).stream().filter(Objects::nonNull).collect(Collectors.toList());
        logger.info(String.format("处理结果参数：%s", result));
        // Only the first non-null result is used, and it is assumed to be a field-name-to-value
        // map. It is sent to the save as JSON under SecondDevFieldVal.
        if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
            Map<String, Object> fields = (Map<String, Object>) result.get(0);
            //传参
            option.setVariableValue("SecondDevFieldVal", JSON.toJSONString(fields));
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // Runs the base exception handling first, then removes what the push already created.
        super.handlerException(dataEntities);
        //删除已下推的还款单（租金支付申请为租金支付单）
        Object[] applyids = Arrays.stream(dataEntities).map(o -> o.getLong("id")).toArray();
        // The target type comes from the first application only. Bond applications fall into the
        // cfm_repaymentbill branch, like the default case.
        String targetBill = "fl_rentpay_apply".equals(dataEntities[0].getDynamicObjectType().getName()) ?
                "fl_rentpaybill" : "cfm_repaymentbill";
        // Deletes every target bill linked through repayapplyf7 to any application in this batch.
        DeleteServiceHelper.delete(targetBill, new QFilter[]{new QFilter("repayapplyf7", "in", applyids)});
    }
}
