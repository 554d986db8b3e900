package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 利息单、预提利息单及还款付息的业务校验，结果按单据id给出
 */
public class InterestValidateHelper {

    private static final String PROJECT = "tmc-cfm-common";
    private static final String INTEREST_ENTITY = "cfm_interestbill";

    private InterestValidateHelper() {
    }

    /**
     * 确认校验：利息单须已审核且未确认
     */
    public static Map<Long, ValidateBean> validateOnConfirm(List<DynamicObject> interestBills) {
        // Only failing bills get an entry, so an empty map means every bill passed. The checks
        // exclude each other: an unaudited bill reports only the audit error.
        Map<Long, ValidateBean> result = new HashMap<>();
        for (DynamicObject interestBill : interestBills) {
            if (!BillStatusEnum.AUDIT.getValue().equals(interestBill.getString("billstatus"))) {
                result.put(interestBill.getLong("id"), error(String.format(ResManager.loadKDString(
                        "利息单%s未审核，不能确认。", "InterestValidateHelper_0", PROJECT), interestBill.getString("billno"))));
            } else if (ConfirmStatusEnum.isYetconfirm(interestBill.getString("confirmstatus"))) {
                result.put(interestBill.getLong("id"), error(String.format(ResManager.loadKDString(
                        "利息单%s已确认，不能重复确认。", "InterestValidateHelper_1", PROJECT), interestBill.getString("billno"))));
            }
        }
        return result;
    }

    /**
     * 保存/提交校验：放款单必填；计息起始日不晚于付息日；付息日不早于放款日；实付利息不为负；
     * 计息起始日须晚于放款单已付息的结息日
     */
    public static Map<Long, List<ValidateBean>> batchValidateOnSaveBill(ExtendedDataEntity[] dataEntities) {
        Map<Long, List<ValidateBean>> result = new HashMap<>();
        // Rows with no loan bill (id 0) are left out of the batch load, so they find nothing in
        // the map and get the "loan bill required" error.
        Set<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getDataEntity().getLong("sourcebillid"))
                .filter(id -> id != 0L).collect(Collectors.toSet());
        Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill", loanBillIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            List<ValidateBean> beans = new ArrayList<>();
            DynamicObject loanBill = loanBillMap.get(interestBill.getLong("sourcebillid"));
            Date startDate = interestBill.getDate("startinstdate");
            Date bizDate = interestBill.getDate("bizdate");
            if (loanBill == null) {
                beans.add(error(ResManager.loadKDString("放款单不能为空。", "InterestValidateHelper_2", PROJECT)));
            }
            // Each check adds to the list instead of returning, so one save reports every problem
            // on the row. Equal dates pass: interest may start on the pay date.
            if (startDate != null && bizDate != null && startDate.after(bizDate)) {
                beans.add(error(ResManager.loadKDString("计息起始日不能晚于付息日期。", "InterestValidateHelper_3", PROJECT)));
            }
            // Zero is allowed; only a negative amount is rejected.
            if (interestBill.getBigDecimal("actualinstamt").signum() < 0) {
                beans.add(error(ResManager.loadKDString("实付利息不能小于0。", "InterestValidateHelper_4", PROJECT)));
            }
            if (loanBill != null) {
                Date loanDate = loanBill.getDate("bizdate");
                if (bizDate != null && loanDate != null && bizDate.before(loanDate)) {
                    beans.add(error(ResManager.loadKDString("付息日期不能早于放款日期。", "InterestValidateHelper_5", PROJECT)));
                }
                Date endInstDate = loanBill.getDate("endinstdate");
                boolean isPrePay = InterestbillctgEnum.PREPAYINT.getValue().equals(interestBill.getString("instbillctg"));
                // Prepaid-interest bills skip this rule. For other bills the start must be
                // strictly after the loan bill's end date: if that date is the 20th, a start on
                // the 20th fails and the 21st passes.
                if (!isPrePay && startDate != null && endInstDate != null && !startDate.after(endInstDate)) {
                    beans.add(error(String.format(ResManager.loadKDString("计息起始日须晚于放款单的结息日%s。",
                            "InterestValidateHelper_6", PROJECT), format(endInstDate))));
                }
            }
            // Rows without errors get no key, so a missing key means the row passed.
            if (!beans.isEmpty()) {
                result.put(interestBill.getLong("id"), beans);
            }
        }
        return result;
    }

    /** 付息金额字段名称 */
    public static String getFieldName(String dataSource) {
        return isReceiveSide(dataSource) ? ResManager.loadKDString("收息金额", "InterestValidateHelper_7", PROJECT)
                : ResManager.loadKDString("付息金额", "InterestValidateHelper_8", PROJECT);
    }

    /**
     * 还本付息生成的利息单须通过还款单操作：还本付息类型且还款单仍存在时为 false
     */
    public static Map<Long, Boolean> checkPayCorAndInt(List<DynamicObject> interestBills) {
        Map<Long, Boolean> result = new HashMap<>();
        // Only principal-and-interest bills that reference a repayment are looked up. With none,
        // the query is skipped and no empty "in" filter is sent.
        Set<Long> repaymentIds = interestBills.stream()
                .filter(d -> InterestbillctgEnum.isPayprinandinte(d.getString("instbillctg")) && d.getLong("repaymentid") != 0L)
                .map(d -> d.getLong("repaymentid")).collect(Collectors.toSet());
        Set<Long> existIds = repaymentIds.isEmpty() ? new HashSet<>()
                : QueryServiceHelper.query("cfm_repaymentbill", "id", new QFilter("id", "in", repaymentIds).toArray())
                .stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject interestBill : interestBills) {
            long repaymentId = interestBill.getLong("repaymentid");
            // A repaymentid whose repayment bill no longer exists counts as not generated by a
            // repayment, so the bill can be handled directly again.
            boolean fromRepay = InterestbillctgEnum.isPayprinandinte(interestBill.getString("instbillctg")) && repaymentId != 0L
                    && existIds.contains(repaymentId);
            // Every input bill gets an entry. True means it may be operated on directly.
            result.put(interestBill.getLong("id"), !fromRepay);
        }
        return result;
    }

    /**
     * 反审核校验：同一放款单存在计息起始日更晚的利息单时，只能先反审核后面的利息单
     */
    public static Map<Long, ValidateBean> validateOnUnAudit(List<DynamicObject> interestBills) {
        // Later bills still in save status do not block. Any later bill in another status does.
        return validateLaterBill(interestBills, new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()),
                "利息单%1$s之后存在利息单%2$s，不能反审核。", "InterestValidateHelper_9");
    }

    /**
     * 取消确认校验：同一放款单存在计息起始日更晚且已确认的利息单时不能取消确认
     */
    public static Map<Long, ValidateBean> validateOnUnConfirm(List<DynamicObject> interestBills, Boolean fromRepayment) {
        return validateLaterBill(interestBills, new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()),
                "利息单%1$s之后存在已确认的利息单%2$s，不能取消确认。", "InterestValidateHelper_10");
    }

    /**
     * 预提期间校验：不能早于已有预提单的截止日；未启用自动红冲时不能与已有预提单期间重叠（冲正单据与原单期间相同，不校验原单）
     */
    public static List<ValidateBean> preIntValidate(Date startDate, Date endDate, long loanBillId, boolean autoRedWriteOff,
                                                    long preIntBillId, String loanBillNo, AbstractBizResource bizResource) {
        List<ValidateBean> result = new ArrayList<>();
        // A missing period or missing loan bill returns no errors instead of failing.
        if (startDate == null || endDate == null || loanBillId == 0L) {
            return result;
        }
        QFilter filter = new QFilter("sourcebillid", "=", loanBillId);
        filter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        // This excludes the bill being edited. A new bill passes 0, which matches no stored bill.
        filter.and("id", "!=", preIntBillId);
        DynamicObjectCollection preIntBills = QueryServiceHelper.query(CfmEntityEnum.PREINTERESTBILL.getValue(),
                "id,billno,prestartdate,prestenddate", filter.toArray());
        // 新建单据与已有预提单期间相同：为该预提单的冲正（补提/冲销）单据，不是新的预提，不做期间校验
        if (preIntBillId == 0L && preIntBills.stream().anyMatch(
                d -> endDate.equals(d.getDate("prestenddate")) && startDate.equals(d.getDate("prestartdate")))) {
            return result;
        }
        for (DynamicObject preIntBill : preIntBills) {
            Date otherStart = preIntBill.getDate("prestartdate");
            Date otherEnd = preIntBill.getDate("prestenddate");
            if (otherEnd == null) {
                continue;
            }
            // This is checked before overlap. Any existing accrual bill that ends on or after the
            // new end date stops the loop with the date error, whatever autoRedWriteOff is.
            if (!otherEnd.before(endDate)) {
                result.add(error(String.format(bizResource.checkPreIntStartEndDate(), loanBillNo)));
                break;
            }
            // Bounds are inclusive, so periods that share a single boundary day count as
            // overlapping. Only the first conflict is reported.
            if (!autoRedWriteOff && otherStart != null && !otherEnd.before(startDate) && !otherStart.after(endDate)) {
                result.add(error(String.format(ResManager.loadKDString("预提期间与预提单%s重叠。",
                        "InterestValidateHelper_11", PROJECT), preIntBill.getString("billno"))));
                break;
            }
        }
        return result;
    }

    /**
     * 同批提交中同一放款单有多张预提单时，放款单id -> 这些行
     */
    public static Map<Long, List<ExtendedDataEntity>> valiRepeatSubmit(ExtendedDataEntity[] dataEntities) {
        // Rows with no loan bill share key 0 and are reported together when there are two or more.
        // Only keys with more than one row are returned.
        return Arrays.stream(dataEntities).collect(Collectors.groupingBy(d -> d.getDataEntity().getLong("sourcebillid")))
                .entrySet().stream().filter(e -> e.getValue().size() > 1)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 还款付息校验：还款日须晚于放款单已付息（含已生成的利息单）的结息日
     */
    public static Map<Long, ValidateBean> validateOnSubmit(Map<Long, Date> loanBillRepayDateMap, AbstractBizResource bizResource) {
        Map<Long, ValidateBean> result = new HashMap<>();
        Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill", loanBillRepayDateMap.keySet());
        QFilter filter = new QFilter("sourcebillid", "in", loanBillRepayDateMap.keySet());
        // No status filter is used, so interest bills count in any billing or confirmation state.
        DynamicObjectCollection interestBills = QueryServiceHelper.query(INTEREST_ENTITY, "id,sourcebillid,endinstdate",
                filter.toArray());
        // 放款单id -> 其利息单中最晚的结息日
        Map<Long, Date> intEndDateMap = new HashMap<>();
        for (DynamicObject interestBill : interestBills) {
            Date endInstDate = interestBill.getDate("endinstdate");
            if (endInstDate != null) {
                // This keeps the latest end date per loan bill. Bills with no end date are
                // ignored.
                intEndDateMap.merge(interestBill.getLong("sourcebillid"), endInstDate, (a, b) -> b.after(a) ? b : a);
            }
        }
        for (Map.Entry<Long, Date> entry : loanBillRepayDateMap.entrySet()) {
            Date repayDate = entry.getValue();
            DynamicObject loanBill = loanBillMap.get(entry.getKey());
            // Rows are skipped when there is no repay date or no loan bill, and also when
            // LoanBillHelper.isYkx holds.
            if (repayDate == null || loanBill == null || LoanBillHelper.isYkx(loanBill)) {
                continue;
            }
            Date lastEndDate = loanBill.getDate("endinstdate");
            Date intEndDate = intEndDateMap.get(entry.getKey());
            // The bound is the later of the loan bill's own end date and its interest bills'
            // latest end date. Either one may be missing.
            if (intEndDate != null && (lastEndDate == null || intEndDate.after(lastEndDate))) {
                lastEndDate = intEndDate;
            }
            // The repay date must be strictly after the bound, so repaying on the bound day fails.
            if (lastEndDate != null && !repayDate.after(lastEndDate)) {
                result.put(entry.getKey(), error(String.format(bizResource.getRbEndinstdateMinNew(), format(lastEndDate))));
            }
        }
        return result;
    }

    /** 实付利息字段名称 */
    public static String getPayIntName(String dataSource) {
        return isReceiveSide(dataSource) ? ResManager.loadKDString("实收利息", "InterestValidateHelper_12", PROJECT)
                : ResManager.loadKDString("实付利息", "InterestValidateHelper_13", PROJECT);
    }

    /**
     * 还款涉及的放款单存在未完成（未审核或待确认、确认中）的利息单（本还款单生成的除外）时，还款单id -> 提示
     */
    public static Map<Long, String> validIngInterest(List<DynamicObject> repayBills) {
        Map<Long, String> result = new HashMap<>();
        // 各还款单的放款单id，与 repayBills 同序
        List<Set<Long>> repayLoanBillIds = repayBills.stream()
                .map(repayBill -> repayBill.getDynamicObjectCollection("loans").stream()
                        .map(e -> e.getLong("e_loanbill")).filter(id -> id != 0L).collect(Collectors.toSet()))
                .collect(Collectors.toList());
        Set<Long> allLoanBillIds = repayLoanBillIds.stream().flatMap(Set::stream).collect(Collectors.toSet());
        // With no loan bills at all, the query is skipped and every repayment passes.
        if (allLoanBillIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection allInterestBills = QueryServiceHelper.query(INTEREST_ENTITY,
                "id,billno,sourcebillid,billstatus,confirmstatus,repaymentid",
                new QFilter("sourcebillid", "in", allLoanBillIds).toArray());
        // The index keeps repayBills aligned with repayLoanBillIds.
        for (int i = 0; i < repayBills.size(); i++) {
            long repayId = repayBills.get(i).getLong("id");
            Set<Long> loanBillIds = repayLoanBillIds.get(i);
            if (loanBillIds.isEmpty()) {
                continue;
            }
            String billNos = allInterestBills.stream()
                    .filter(d -> loanBillIds.contains(d.getLong("sourcebillid")))
                    .filter(d -> d.getLong("repaymentid") != repayId || repayId == 0L)
                    .filter(d -> !BillStatusEnum.AUDIT.getValue().equals(d.getString("billstatus"))
                            || ConfirmStatusEnum.WAITCONFIRM.getValue().equals(d.getString("confirmstatus"))
                            || ConfirmStatusEnum.REGISTRYING.getValue().equals(d.getString("confirmstatus")))
                    .map(d -> d.getString("billno")).collect(Collectors.joining(","));
            if (!billNos.isEmpty()) {
                result.put(repayId, String.format(ResManager.loadKDString("放款单存在未完成的利息单%s，请先处理。",
                        "InterestValidateHelper_14", PROJECT), billNos));
            }
        }
        return result;
    }

    /** 同一放款单是否存在计息起始日更晚的利息单 */
    private static Map<Long, ValidateBean> validateLaterBill(List<DynamicObject> interestBills, QFilter extFilter,
                                                             String text, String key) {
        Map<Long, ValidateBean> result = new HashMap<>();
        for (DynamicObject interestBill : interestBills) {
            Date startDate = interestBill.getDate("startinstdate");
            // When the passed object has no start date, the stored value is used. A bill with no
            // start date anywhere is skipped.
            if (startDate == null) {
                DynamicObject stored = TmcDataServiceHelper.loadSingle(interestBill.getLong("id"), INTEREST_ENTITY);
                startDate = stored == null ? null : stored.getDate("startinstdate");
            }
            if (startDate == null) {
                continue;
            }
            QFilter filter = new QFilter("sourcebillid", "=", interestBill.getLong("sourcebillid"));
            filter.and("id", "!=", interestBill.getLong("id"));
            // Only strictly later bills count, so two bills with the same start date do not block
            // each other.
            filter.and("startinstdate", ">", startDate);
            QFilter[] filters = extFilter == null ? filter.toArray() : new QFilter[]{filter, extFilter};
            // Each bill runs its own query.
            DynamicObjectCollection laterBills = QueryServiceHelper.query(INTEREST_ENTITY, "id,billno", filters);
            if (!laterBills.isEmpty()) {
                String billNos = laterBills.stream().map(d -> d.getString("billno")).collect(Collectors.joining(","));
                result.put(interestBill.getLong("id"), error(String.format(ResManager.loadKDString(text, key, PROJECT),
                        interestBill.getString("billno"), billNos)));
            }
        }
        return result;
    }

    /** 投资来源为收息方 */
    private static boolean isReceiveSide(String dataSource) {
        return DataSourceEnum.INVEST.getValue().equals(dataSource);
    }

    private static ValidateBean error(String message) {
        return new ValidateBean(true, message);
    }

    private static String format(Date date) {
        return DateUtils.formatString(date, "yyyy-MM-dd");
    }
}
