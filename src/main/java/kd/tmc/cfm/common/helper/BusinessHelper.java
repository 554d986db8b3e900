/*
 * Gathers static helpers used by bill operations: deciding whether a bill is outside the group and
 * so confirmed on audit, writing or clearing the three confirmation fields on bill objects,
 * finding the loan application behind a contract, and collecting messages about downstream bills
 * that block an operation. Downstream lookups go through TmcBotpHelper and loads through
 * TmcDataServiceHelper. The confirm and clear methods only set fields; saving is left to the
 * caller.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务单据通用帮助类：确认信息、集团内外判断、申请单、下游单据检查等
 */
public class BusinessHelper {

    /** 融资申请单 */
    private static final String LOAN_APPLY = "cfm_loan_apply";

    private BusinessHelper() {
    }

    /**
     * 取多语言属性在当前语言下的值
     */
    public static String getLocalValue(DynamicObject obj, String prop) {
        // A null object gives an empty string rather than null.
        if (obj == null) {
            return "";
        }
        Object value = obj.get(prop);
        // Multilingual properties return the text for the current language; any other value uses
        // toString, and a null value gives an empty string.
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? "" : value.toString();
    }

    /**
     * 是否集团外业务：债权人不是结算中心、不是机构内单位，且贷款人性质不是集团内
     */
    public static boolean isOutGroup(DynamicObject bill) {
        String creditorType = bill.getString("creditortype");
        // Settlement-center or inner-unit creditors are always treated as in the group, whatever
        // the lender nature.
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)
                || CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType)) {
            return false;
        }
        // Otherwise the bill counts as out of group unless lendernature is ingroup; a null or
        // empty lendernature also counts as out of group.
        return !LenderNatureEnum.INGROUP.getValue().equals(bill.getString("lendernature"));
    }

    /**
     * 审核时是否自动确认：集团外业务无需对方确认，审核即确认
     */
    public static boolean isAutoConfirm(DynamicObject bill) {
        return isOutGroup(bill);
    }

    /**
     * 填写确认信息：已确认、确认人、确认时间（由调用方保存）
     */
    public static void fillConfirmInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            fillConfirmInfo(bill);
        }
    }

    public static void fillConfirmInfo(DynamicObject bill) {
        bill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
        // The confirmer is set as a bos_user object carrying only the current user's id, a
        // reference by primary key.
        DynamicObject user = new DynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        bill.set("confirmer", user);
        // Confirm time is the current time of the running server.
        bill.set("confirmtime", new Date());
    }

    /**
     * 提交时清空退回原因
     */
    public static void clearReturnreason(DynamicObject bill) {
        bill.set("returnreason", "");
    }

    /**
     * 反审核：确认状态回到登记中
     */
    public static void clearConfirmInfoForUnAudit(DynamicObject bill) {
        clearConfirmInfo(bill, ConfirmStatusEnum.REGISTRYING.getValue());
    }

    public static void clearConfirmInfoForUnAudit(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            clearConfirmInfoForUnAudit(bill);
        }
    }

    /**
     * 退回：确认状态为已退回
     */
    public static void clearConfirmInfoForBack(DynamicObject bill) {
        clearConfirmInfo(bill, ConfirmStatusEnum.YETRETURN.getValue());
    }

    public static void clearConfirmInfoForBack(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            clearConfirmInfoForBack(bill);
        }
    }

    /**
     * 取消确认：单据仍为已审核，确认状态回到待确认
     */
    public static void clearConfirmInfo(DynamicObject bill) {
        clearConfirmInfo(bill, ConfirmStatusEnum.WAITCONFIRM.getValue());
    }

    public static void clearConfirmInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            clearConfirmInfo(bill);
        }
    }

    /**
     * The three clear variants differ only in the status written; confirmer and confirm time are
     * always set to null.
     */
    private static void clearConfirmInfo(DynamicObject bill, String confirmStatus) {
        bill.set("confirmstatus", confirmStatus);
        bill.set("confirmer", null);
        bill.set("confirmtime", null);
    }

    /**
     * 放款单 id -> 其合同的融资申请单（无则不放入）
     */
    public static Map<Long, DynamicObject> getLoanApplyBill(List<DynamicObject> loanBills) {
        // Bills whose contract has no application are left out, so callers must handle a missing
        // key; one application lookup runs per loan bill.
        Map<Long, DynamicObject> applyMap = new HashMap<>(loanBills.size());
        for (DynamicObject loanBill : loanBills) {
            DynamicObject applyBill = getLoanApplyBill(loanBill.getDynamicObject("loancontractbill"));
            if (applyBill != null) {
                applyMap.put(loanBill.getLong("id"), applyBill);
            }
        }
        return applyMap;
    }

    /**
     * 合同的融资申请单（合同字段 lenderapplyno 为申请单编号），无则 null
     */
    public static DynamicObject getLoanApplyBill(DynamicObject loanContractBill) {
        // A missing contract or one with id 0 has no application.
        if (loanContractBill == null || loanContractBill.getLong("id") == 0L) {
            return null;
        }
        String applyNo = loanContractBill.getString("lenderapplyno");
        // The passed contract may be a partly loaded reference, so an empty application number
        // triggers a reload by primary key from the contract's own entity.
        if (EmptyUtil.isEmpty(applyNo)) {
            DynamicObject contract = TmcDataServiceHelper.loadSingle(loanContractBill.getPkValue(),
                    loanContractBill.getDataEntityType().getName());
            applyNo = contract == null ? "" : contract.getString("lenderapplyno");
        }
        if (EmptyUtil.isEmpty(applyNo)) {
            return null;
        }
        // The application is found by bill number, loading only id, billno, amount and
        // creditlimit.
        return TmcDataServiceHelper.loadSingle(LOAN_APPLY, "id,billno,amount,creditlimit",
                new QFilter[]{new QFilter("billno", "=", applyNo)});
    }

    /**
     * 单据 id
     */
    public static List<Long> getBizBillIds(List<DynamicObject> bills) {
        return bills.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 申请单已有的下游单据说明，没有则为空串
     */
    public static String checkTargetBills(String entityName, Long billId, Map<String, QFilter> filterMap) {
        Map<Long, Map<String, List<String>>> targetMap = TmcBotpHelper.getTargetBillNoMap(entityName,
                Collections.singletonList(billId), null, null, filterMap);
        // The map goes from bill id to downstream entity to bill numbers; a null or empty result
        // means no downstream bills.
        Map<String, List<String>> billNos = targetMap == null ? null : targetMap.get(billId);
        if (billNos == null || billNos.isEmpty()) {
            return "";
        }
        List<String> nos = new ArrayList<>();
        // Bill numbers from every downstream entity are flattened into one comma-separated list,
        // e.g. "A001,B002".
        billNos.values().forEach(nos::addAll);
        if (nos.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("已生成下游单据：%s，请先删除下游单据。", "BusinessHelper_0",
                "tmc-cfm-common"), String.join(",", nos));
    }

    public static List<DynamicObject> getBills(List<ExtendedDataEntity> dataEntities) {
        return dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
    }

    /**
     * 按单据数据来源取提示资源
     */
    public static AbstractBizResource getBizResource(DynamicObject bill) {
        // A new factory is built per call; the resource depends only on the bill's datasource.
        return new BizResourceFactory().getBizResource(bill.getString("datasource"));
    }

    public static List<Long> getBillIds(List<ExtendedDataEntity> dataEntities) {
        return dataEntities.stream().map(BusinessHelper::getBillId).collect(Collectors.toList());
    }

    /**
     * 结算中心（内部）放款/还款已生成的阻止操作的下游单据：单据 id -> 提示
     */
    public static Map<Long, String> checkTargetBillForInnerLoan(List<DynamicObject> bills, Map<String, QFilter> filterMap) {
        // Same lookup as the non-inner variant; the filterMap passed in decides which downstream
        // bills are counted.
        return checkTargetBillMsg(bills, filterMap);
    }

    /**
     * 非结算中心放款/还款已生成的阻止操作的下游单据：单据 id -> 提示
     */
    public static Map<Long, String> checkTargetBillForNotInnerLoan(List<DynamicObject> bills, Map<String, QFilter> filterMap) {
        return checkTargetBillMsg(bills, filterMap);
    }

    private static Map<Long, String> checkTargetBillMsg(List<DynamicObject> bills, Map<String, QFilter> filterMap) {
        Map<Long, String> msgMap = new HashMap<>();
        // Null or empty input returns an empty map, never null.
        if (EmptyUtil.isEmpty(bills)) {
            return msgMap;
        }
        // Bills are grouped by entity name because each downstream lookup takes one source entity
        // and its ids.
        Map<String, List<DynamicObject>> byEntity = bills.stream()
                .collect(Collectors.groupingBy(d -> d.getDataEntityType().getName()));
        for (Map.Entry<String, List<DynamicObject>> entry : byEntity.entrySet()) {
            Map<Long, String> entityMsg = TmcBotpHelper.getTargetBillMsgMap(entry.getKey(),
                    getBizBillIds(entry.getValue()), null, null, filterMap);
            if (entityMsg != null) {
                entityMsg.forEach((id, msg) -> {
                    // Only non-empty messages are kept, so a bill absent from the map has no
                    // blocking downstream bill.
                    if (EmptyUtil.isNoEmpty(msg)) {
                        msgMap.put(id, msg);
                    }
                });
            }
        }
        return msgMap;
    }

    public static Long getBillId(ExtendedDataEntity dataEntity) {
        return dataEntity.getDataEntity().getLong("id");
    }

    /**
     * 实体与数据来源是否同一方（如 ifm_* 与 ifm、cim_* 与 invest）：同一方不能在此取消确认
     */
    public static boolean isSameSource(String entityName, String dataSource) {
        // Either side empty means not the same source.
        if (EmptyUtil.isEmpty(entityName) || EmptyUtil.isEmpty(dataSource)) {
            return false;
        }
        // The prefix is the text before the first underscore, e.g. "ifm_loanbill" gives "ifm"; a
        // name without an underscore is used whole.
        String prefix = entityName.contains("_") ? entityName.substring(0, entityName.indexOf('_')) : entityName;
        // A prefix equal to the CIM value matches any data source accepted by
        // DataSourceEnum.isInvestOrCim, not just one exact value.
        if (DataSourceEnum.CIM.getValue().equals(prefix)) {
            return DataSourceEnum.isInvestOrCim(dataSource);
        }
        // Otherwise the prefix must equal the data source exactly.
        return prefix.equals(dataSource);
    }
}
