/*
 * Static helpers shared by the financing bills. They pick the fund-organisation field by data
 * source and fill the creditor and debtor text fields from their references. They write an
 * execution status back to apply bills and default the expiry date of no-fixed-term loans from
 * their contract. They map a repayment entity to its interest entity, total the amounts due on a
 * repayment, and choose localised bill names per data source.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资单据通用帮助类
 */
public class CfmBillCommonHelper {

    private CfmBillCommonHelper() {
    }

    /**
     * 资金组织字段：投资（贷出方）单据为债权组织 creditorg，其余为借款组织 org
     */
    public static String getFundOrgFieldName(String dataSource, boolean isMainOrg, String creditorType) {
        if (DataSourceEnum.isInvestOrCim(dataSource)) {
            return "creditorg";
        }
        return "org";
    }

    /**
     * 保存/提交前填写需冗余保存的字段：债权人、债务人的文本名称
     */
    public static void setNeedSaveFieldValue(DynamicObject[] bills) {
        // Each bill is handled on its own, so a bill that lacks these fields is simply left as it
        // is.
        for (DynamicObject bill : bills) {
            fillText(bill, "creditor", "textcreditor");
            fillText(bill, "debtor", "textdebtor");
        }
    }

    private static void fillText(DynamicObject bill, String refField, String textField) {
        // Text that is already filled is kept, so a name typed by the user is never replaced by
        // the referenced object's name.
        if (!bill.containsProperty(refField) || EmptyUtil.isNoEmpty(bill.getString(textField))) {
            return;
        }
        Object ref = bill.get(refField);
        // Only a loaded reference object supplies a name; a null reference leaves the text field
        // untouched.
        if (ref instanceof DynamicObject) {
            String name = BusinessHelper.getLocalValue((DynamicObject) ref, "name");
            if (EmptyUtil.isNoEmpty(name)) {
                bill.set(textField, name);
            }
        }
    }

    /**
     * 按单据上的申请单字段更新申请单的执行状态（businessstatus）并保存
     */
    public static void updateApplyBizStatus(List<DynamicObject> bills, String applyField, String applyEntity, String status) {
        for (DynamicObject bill : bills) {
            updateApplyBizStatus(bill, applyField, applyEntity, status);
        }
    }

    public static void updateApplyBizStatus(DynamicObject bill, String applyField, String applyEntity, String status) {
        // Bills whose entity has no such apply field are skipped, so the same call can be made for
        // entities with or without the field.
        if (!bill.containsProperty(applyField)) {
            return;
        }
        DynamicObject applyRef = bill.getDynamicObject(applyField);
        // An id of 0 marks an empty reference, so nothing is loaded for it.
        if (applyRef == null || applyRef.getLong("id") == 0L) {
            return;
        }
        // The apply bill is reloaded by its primary key from the given entity, and the status is
        // set on the stored record rather than on the reference held by the bill.
        DynamicObject applyBill = TmcDataServiceHelper.loadSingle(applyRef.getPkValue(), applyEntity);
        if (applyBill == null) {
            return;
        }
        applyBill.set("businessstatus", status);
        // Each apply bill is saved in its own call, so one bill in a list of n costs n loads and n
        // saves.
        SaveServiceHelper.save(new DynamicObject[]{applyBill});
    }

    /**
     * 无固定期限的放款单：未录到期日时以合同到期日为到期日
     */
    public static void dealNoTermInfo(List<ExtendedDataEntity> dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // Only no-fixed-term loans with an empty expiry date are filled; a date the user
            // entered always wins.
            if (!loanBill.getBoolean("isnofixedterm") || loanBill.getDate("expiredate") != null) {
                continue;
            }
            DynamicObject contract = loanBill.getDynamicObject("loancontractbill");
            if (contract == null) {
                continue;
            }
            // The contract is reloaded from its own entity type so that enddate is read from the
            // stored contract; when that date is empty the loan keeps a null expiry date.
            DynamicObject stored = TmcDataServiceHelper.loadSingle(contract.getPkValue(),
                    contract.getDataEntityType().getName());
            if (stored != null && stored.getDate("enddate") != null) {
                loanBill.set("expiredate", stored.getDate("enddate"));
            }
        }
    }

    /**
     * 还款单实体对应的付息单实体
     */
    public static String getInterestEntity(String repayEntityName) {
        // Any entity name other than these two, including null, maps to the cfm interest bill.
        if ("ifm_repaymentbill".equals(repayEntityName)) {
            return "ifm_interestbill";
        }
        if ("cim_invest_repaybill".equals(repayEntityName)) {
            return "cim_invest_interestbill";
        }
        return "cfm_interestbill";
    }

    /**
     * 还款单提交：各行应付金额 = 还本金额 + 实付利息，表头为合计
     */
    public static void setNeedPayAmt(DynamicObject repayBill) {
        // Each row's amount due is its principal plus its actual interest, and the header holds
        // the sum; for example, rows of 1000+35 and 500+0 give 1035 and 500, with 1535 on the
        // header.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject loan : repayBill.getDynamicObjectCollection("loans")) {
            BigDecimal needPay = loan.getBigDecimal("e_repayamount").add(loan.getBigDecimal("e_actintamt"));
            loan.set("e_needpayamt", needPay);
            total = total.add(needPay);
        }
        repayBill.set("needpayamt", total);
    }

    /**
     * Invest and cim sources are tested first, then ifm; every other source gets the drawdown bill
     * name.
     */
    public static String getLoanNameByDataSource(String dataSource) {
        if (DataSourceEnum.isInvestOrCim(dataSource)) {
            return ResManager.loadKDString("投资单", "CfmBillCommonHelper_0", "tmc-cfm-common");
        }
        if (DataSourceEnum.isIfm(dataSource)) {
            return ResManager.loadKDString("贷款单", "CfmBillCommonHelper_1", "tmc-cfm-common");
        }
        return ResManager.loadKDString("提款单", "CfmBillCommonHelper_2", "tmc-cfm-common");
    }

    /**
     * Lenders' bills (invest, cim or ifm) receive interest, so they get the receipt name; all
     * other sources get the payment name.
     */
    public static String getIntNameByDataSource(String dataSource) {
        if (DataSourceEnum.isInvestOrCim(dataSource) || DataSourceEnum.isIfm(dataSource)) {
            return ResManager.loadKDString("收息单", "CfmBillCommonHelper_3", "tmc-cfm-common");
        }
        return ResManager.loadKDString("付息单", "CfmBillCommonHelper_4", "tmc-cfm-common");
    }

    public static String getRepayNameByDataSource(String dataSource) {
        if (DataSourceEnum.isInvestOrCim(dataSource) || DataSourceEnum.isIfm(dataSource)) {
            return ResManager.loadKDString("收款单", "CfmBillCommonHelper_5", "tmc-cfm-common");
        }
        return ResManager.loadKDString("还款单", "CfmBillCommonHelper_6", "tmc-cfm-common");
    }
}
