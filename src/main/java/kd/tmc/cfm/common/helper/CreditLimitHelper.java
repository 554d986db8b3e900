/*
 * Manages a business bill's credit limit use records through CreditLimitServiceHelper. Save and
 * submit both rebuild the uses in useCreditLimit: existing uses are deleted, then one is created
 * per credit limit found. Save then flags every cfm_credituse row of the bill as pre-occupied,
 * while unsubmit only reapplies that flag. Nothing is created or released when the contract's
 * financing application already holds a credit limit.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务单据的授信额度占用：保存时预占、提交时占用、反审核时释放（经框架的 CreditLimitServiceHelper）
 */
public class CreditLimitHelper {

    /** 单据释放时最多删除的占用记录数（银团按行占用时一单多条） */
    private static final int MAX_USE_ROWS = 100;

    private CreditLimitHelper() {
    }

    /**
     * 暂存时预占授信额度
     *
     * @param bill 业务单据（放款单等）
     * @param applyBill 合同的融资申请单，申请单已占用额度时单据不再占用
     * @param entryName 按分录占用时的分录（银团 banksyndicate_entry），否则 null
     * @param creditLimitField 分录上的授信额度字段（e_bankcreditlimit），否则 null
     */
    public static void creditBizSave(DynamicObject bill, DynamicObject applyBill, String entryName, String creditLimitField) {
        useCreditLimit(bill, applyBill, entryName, creditLimitField);
        // Flagging runs after useCreditLimit, so the records just created are among those marked.
        preOccupy(bill.getLong("id"));
    }

    /**
     * 暂存的占用记为预占，提交时由正式占用替换
     */
    private static void preOccupy(long billId) {
        // Only id and preoccupy are loaded, because only the flag is changed.
        DynamicObject[] uses = TmcDataServiceHelper.load("cfm_credituse", "id,preoccupy",
                new QFilter("sourcebillid", "=", billId).toArray());
        // When the bill has no use records, nothing is saved.
        if (uses.length == 0) {
            return;
        }
        for (DynamicObject use : uses) {
            use.set("preoccupy", true);
        }
        SaveServiceHelper.save(uses);
    }

    /**
     * 提交时占用授信额度（替换已有的预占）
     */
    public static void creditBizSubmit(DynamicObject bill, DynamicObject applyBill, String entryName, String creditLimitField) {
        // Unlike save, submit does not call preOccupy afterwards.
        useCreditLimit(bill, applyBill, entryName, creditLimitField);
    }

    /**
     * 单据的授信占用单，entityName 为空时不限实体；没有则 null
     */
    public static DynamicObject getCreditUseBill(long billId, String entityName) {
        return CreditLimitServiceHelper.getCreditUseBill(billId, entityName);
    }

    /**
     * 撤销提交：单据的占用回到暂存时的预占
     */
    public static void creditBizUnSubmit(DynamicObject bizBill) {
        // Unsubmit does not rebuild the uses; it only sets the flag on the existing rows.
        preOccupy(bizBill.getLong("id"));
    }

    private static void useCreditLimit(DynamicObject bill, DynamicObject applyBill, String entryName, String creditLimitField) {
        // In this case the bill's existing uses are not released either.
        if (applyBill != null && applyBill.getDynamicObject("creditlimit") != null) {
            // 额度由融资申请单占用
            return;
        }
        List<CreditLimitUseBean> beans = new ArrayList<>();
        // Per-entry mode needs both names; otherwise one use is built from the header creditlimit
        // and drawamount.
        if (EmptyUtil.isNoEmpty(entryName) && EmptyUtil.isNoEmpty(creditLimitField)) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
                DynamicObject creditLimit = entry.getDynamicObject(creditLimitField);
                // Entry rows without a credit limit add no use.
                if (creditLimit == null) {
                    continue;
                }
                // The entry's share amount is the amount used. A bank on the row switches the use
                // to FINORG with that bank's id, overriding what buildBean set from the header
                // creditor.
                CreditLimitUseBean bean = buildBean(bill, creditLimit, entry.getBigDecimal("e_shareamount"));
                DynamicObject bank = entry.getDynamicObject("e_bank");
                if (bank != null) {
                    bean.setCreditFinType(CreditFinTypeEnum.FINORG.getValue());
                    bean.setFinOrgId(bank.getLong("id"));
                }
                beans.add(bean);
            }
        } else {
            // containsProperty guards entities that have no creditlimit field.
            DynamicObject creditLimit = bill.containsProperty("creditlimit") ? bill.getDynamicObject("creditlimit") : null;
            if (creditLimit != null) {
                beans.add(buildBean(bill, creditLimit, bill.getBigDecimal("drawamount")));
            }
        }
        // With no credit limit found, the bill's existing uses are kept.
        if (beans.isEmpty()) {
            return;
        }
        // Beans were built while the id was still 0, so their pkId is reset to the new id.
        if (bill.getLong("id") == 0L) {
            // 新单据先取得 id，占用记录才能关联到单据
            bill.set("id", DBServiceHelper.genGlobalLongId());
            beans.forEach(bean -> bean.setPkId(bill.getLong("id")));
        }
        // Old uses are removed before the new ones are created, so a repeated save replaces the
        // uses instead of adding to them.
        releaseCreditLimit(bill.getLong("id"), bill.getDataEntityType().getName());
        for (CreditLimitUseBean bean : beans) {
            CreditLimitServiceHelper.autoUseCreditLimit(bean);
        }
    }

    private static CreditLimitUseBean buildBean(DynamicObject bill, DynamicObject creditLimit, BigDecimal amount) {
        CreditLimitUseBean bean = new CreditLimitUseBean();
        bean.setPkId(bill.getLong("id"));
        bean.setEntityName(bill.getDataEntityType().getName());
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null) {
            bean.setOrgId(org.getLong("id"));
        }
        DynamicObject creditor = bill.getDynamicObject("creditor");
        // FINORG requires both a creditor and a creditortype of BD_FINORGINFO; otherwise the type
        // is ORG. The creditor's id is still recorded whenever a creditor exists.
        boolean isFinOrg = creditor != null
                && CreditorTypeEnum.BD_FINORGINFO.getValue().equals(bill.getString("creditortype"));
        bean.setCreditFinType(isFinOrg ? CreditFinTypeEnum.FINORG.getValue() : CreditFinTypeEnum.ORG.getValue());
        if (creditor != null) {
            bean.setFinOrgId(creditor.getLong("id"));
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            bean.setCurrencyId(currency.getLong("id"));
        }
        DynamicObject finproduct = bill.getDynamicObject("finproduct");
        if (finproduct != null) {
            bean.setCreditTypeId(CfmFinVarietyHelper.getCreditTypeByFinVarietyId(finproduct.getLong("id")));
            bean.setCreditVariety(finproduct.getString("name"));
        }
        String creditLimitNo = creditLimit.getString("number");
        // The credit limit's number is used when set, otherwise its billno.
        bean.setCreditLimitNo(EmptyUtil.isNoEmpty(creditLimitNo) ? creditLimitNo : creditLimit.getString("billno"));
        bean.setBizAmt(amount);
        bean.setStartDate(bill.getDate("bizdate"));
        bean.setEndDate(bill.getDate("expiredate"));
        return bean;
    }

    private static void releaseCreditLimit(long billId, String entityName) {
        // A bill without an id has no uses to release.
        if (billId == 0L) {
            return;
        }
        // Each pass re-queries and deletes a single use, ending when none is returned or after
        // MAX_USE_ROWS passes.
        for (int i = 0; i < MAX_USE_ROWS; i++) {
            DynamicObject useBill = CreditLimitServiceHelper.getCreditUseBill(billId, entityName);
            if (useBill == null || useBill.getLong("id") == 0L) {
                return;
            }
            DeleteServiceHelper.delete(useBill.getDataEntityType().getName(),
                    new QFilter("id", "=", useBill.getLong("id")).toArray());
        }
    }
}
