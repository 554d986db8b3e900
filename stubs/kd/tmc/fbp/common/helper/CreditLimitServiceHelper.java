/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.stub.Query;
import kd.bos.stub.Store;
import kd.bos.stub.Values;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

/**
 * 授信额度占用与归还。每笔占用是表单 "cfm_credituse" 的对象（授信占用单）：
 * <ul>
 * <li>billno、billstatus（生效的占用为已审核 C）、preoccupy（是否预占）；</li>
 * <li>占用单据 sourcetype / sourcebillid / sourcebillentryid（0 为整单占用，否则为分录行 id）；</li>
 * <li>org、finorg、currency、credittype（id）、creditfintype、creditvariety、creditlimitno、
 * creditlimit（引用 cfm_creditlimit，按编号找到时）、startdate、enddate；</li>
 * <li>bizamount、maxamount、creditratio（%，默认 100）、useamount（占用额 = bizamount × creditratio / 100）、
 * returnamount（净归还额）、balance（占用余额 = useamount − returnamount）。</li>
 * </ul>
 * 每次归还与撤销归还记为分录 returnentry 的一行：r_type（return 归还 / cancel 撤销归还）、
 * r_bizbilltype / r_bizbillid（发起的业务单据，如还款单）、r_returnbillid、r_entryid（分录行，0 为整单）、
 * r_amount、r_date、r_last（是否最后一次归还）。
 */
public class CreditLimitServiceHelper {
    private static final Log logger = LogFactory.getLog(CreditLimitServiceHelper.class);
    private static final String USE_FORM = "cfm_credituse";
    private static final String CREDIT_LIMIT_FORM = "cfm_creditlimit";
    private static final String RETURN_ENTRY = "returnentry";
    private static final String RETURN = "return";
    private static final String CANCEL = "cancel";

    /** 业务单据自动占用授信额度（同一单据再次占用时更新原占用单） */
    public static void autoUseCreditLimit(CreditLimitUseBean useBean) {
        long pkId = Values.toLong(useBean.getPkId());
        DynamicObject use = loadUses(pkId).stream()
                .filter(u -> u.getLong("sourcebillentryid") == 0L && !u.getBoolean("preoccupy"))
                .findFirst().orElse(null);
        if (use == null) {
            use = new DynamicObject(USE_FORM);
            use.set("billno", CodeRuleServiceHelper.getNumber(USE_FORM, use, String.valueOf(useBean.getOrgId())));
        }
        BigDecimal ratio = useBean.getCreditRatio() == null ? Constants.ONE_HUNDRED : useBean.getCreditRatio();
        BigDecimal bizAmt = Values.toDecimal(useBean.getBizAmt());
        use.set("billstatus", BillStatusEnum.AUDIT.getValue());
        use.set("preoccupy", false);
        use.set("sourcetype", useBean.getEntityName());
        use.set("sourcebillid", pkId);
        use.set("sourcebillentryid", 0L);
        use.set("org", Values.toLong(useBean.getOrgId()));
        use.set("creditfintype", useBean.getCreditFinType());
        use.set("finorg", Values.toLong(useBean.getFinOrgId()));
        use.set("currency", Values.toLong(useBean.getCurrencyId()));
        use.set("credittype", Values.toLong(useBean.getCreditTypeId()));
        use.set("creditvariety", useBean.getCreditVariety());
        use.set("creditlimitno", useBean.getCreditLimitNo());
        use.set("creditlimit", findCreditLimit(useBean.getCreditLimitNo()));
        use.set("creditratio", ratio);
        use.set("bizamount", bizAmt);
        use.set("maxamount", Values.toDecimal(useBean.getMaxAmt()));
        use.set("useamount", bizAmt.multiply(ratio).divide(Constants.ONE_HUNDRED));
        use.set("startdate", useBean.getStartDate());
        use.set("enddate", useBean.getEndDate());
        save(use);
    }

    /** 单据的授信占用单：优先来源类型相同、整单占用的；没有时为 null */
    public static DynamicObject getCreditUseBill(long billId, String entityName) {
        List<DynamicObject> uses = new ArrayList<>(loadUses(billId));
        if (uses.isEmpty()) {
            return null;
        }
        uses.sort(Comparator.comparing((DynamicObject u) -> entityName == null || entityName.isEmpty()
                || entityName.equals(u.getString("sourcetype")) ? 0 : 1)
                .thenComparing(u -> u.getLong("sourcebillentryid") == 0L ? 0 : 1));
        return uses.get(0);
    }

    /** 批量归还授信额度 */
    public static void batchRreturnCreditLimit(List<ReturnCreditLimitInfo> infos) {
        for (ReturnCreditLimitInfo info : infos) {
            returnCreditLimit(info);
        }
    }

    /** 批量撤销归还 */
    public static void batchCancelReturnCreditLimit(List<ReturnCreditLimitInfo> infos) {
        for (ReturnCreditLimitInfo info : infos) {
            cancelReturnCreditLimit(info);
        }
    }

    /**
     * 撤销归还：撤销 info.bizBillId 对 info.id 的占用所做的归还（有分录金额时只撤销这些分录行的）
     */
    public static void cancelReturnCreditLimit(ReturnCreditLimitInfo info) {
        Map<Long, BigDecimal> entryAmts = info.getEntryReturnAmtMap();
        Set<Long> entryIds = entryAmts == null ? Collections.emptySet() : entryAmts.keySet();
        for (DynamicObject use : usesOf(Values.toLong(info.getId()), info.isPreOccupy())) {
            cancel(use, info.getBizBillId(), info.getPreEntityName(), Values.toLong(info.getReturnBillId()), entryIds,
                    null);
            save(use);
        }
    }

    /**
     * 撤销归还：撤销业务单据对来源单据的占用所做的归还，至多 amount（为空或 0 时全部）
     *
     * @param bizBill      发起归还的业务单据
     * @param srcBill      占用额度的单据
     * @param isPreOccupy  是否预占
     * @param amount       撤销金额
     * @param returnBillId 归还单据 id
     */
    public static void cancelReturnCreditLimit(DynamicObject bizBill, DynamicObject srcBill, boolean isPreOccupy,
                                               BigDecimal amount, long returnBillId) {
        BigDecimal limit = amount == null || amount.signum() <= 0 ? null : amount;
        for (DynamicObject use : usesOf(srcBill.getLong("id"), isPreOccupy)) {
            limit = cancel(use, bizBill.getLong("id"), bizBill.getDataEntityType().getName(), returnBillId,
                    Collections.emptySet(), limit);
            save(use);
            if (limit != null && limit.signum() <= 0) {
                break;
            }
        }
    }

    /**
     * 撤销归还：撤销业务单据对来源单据的占用所做的归还
     *
     * @param isAll 是否全部撤销；否则只撤销其最近一次归还
     */
    public static void cancelReturnCreditLimit(DynamicObject bizBill, DynamicObject srcBill, boolean isPreOccupy,
                                               long returnBillId, boolean isAll) {
        long bizBillId = bizBill.getLong("id");
        for (DynamicObject use : usesOf(srcBill.getLong("id"), isPreOccupy)) {
            BigDecimal limit = null;
            if (!isAll) {
                List<DynamicObject> returns = use.getDynamicObjectCollection(RETURN_ENTRY).stream()
                        .filter(r -> RETURN.equals(r.getString("r_type")) && r.getLong("r_bizbillid") == bizBillId)
                        .collect(Collectors.toList());
                if (returns.isEmpty()) {
                    continue;
                }
                limit = returns.get(returns.size() - 1).getBigDecimal("r_amount");
            }
            cancel(use, bizBillId, bizBill.getDataEntityType().getName(), returnBillId, Collections.emptySet(), limit);
            save(use);
        }
    }

    /** 归还一笔：有分录金额时按分录行归还，否则按金额依次归还各占用；最后一次归还时释放全部余额 */
    private static void returnCreditLimit(ReturnCreditLimitInfo info) {
        long id = Values.toLong(info.getId());
        List<DynamicObject> uses = usesOf(id, info.isPreOccupy());
        if (uses.isEmpty()) {
            logger.info("no credit use of bill {} ({}) to return", id, info.getEntityName());
            return;
        }
        Date date = info.getReturnTime() == null ? new Date() : info.getReturnTime();
        Map<Long, BigDecimal> entryAmts = info.getEntryReturnAmtMap();
        if (entryAmts != null && !entryAmts.isEmpty()) {
            for (Map.Entry<Long, BigDecimal> e : entryAmts.entrySet()) {
                long entryId = Values.toLong(e.getKey());
                DynamicObject use = uses.stream().filter(u -> u.getLong("sourcebillentryid") == entryId).findFirst()
                        .orElse(uses.get(0));
                addRow(use, RETURN, info, entryId, Values.toDecimal(e.getValue()).min(use.getBigDecimal("balance")),
                        date);
            }
        } else {
            BigDecimal rest = Values.toDecimal(info.getReturnAmt());
            for (DynamicObject use : uses) {
                BigDecimal amount = rest.min(use.getBigDecimal("balance"));
                addRow(use, RETURN, info, use.getLong("sourcebillentryid"), amount, date);
                rest = rest.subtract(amount.max(BigDecimal.ZERO));
            }
        }
        if (info.isLast()) {
            for (DynamicObject use : uses) {
                addRow(use, RETURN, info, use.getLong("sourcebillentryid"), use.getBigDecimal("balance"), date);
            }
        }
        for (DynamicObject use : uses) {
            save(use);
        }
    }

    private static void addRow(DynamicObject use, String type, ReturnCreditLimitInfo info, long entryId,
                               BigDecimal amount, Date date) {
        addRow(use, type, info.getPreEntityName(), Values.toLong(info.getBizBillId()),
                Values.toLong(info.getReturnBillId()), entryId, amount, date, info.isLast());
    }

    private static void addRow(DynamicObject use, String type, String bizBillType, long bizBillId, long returnBillId,
                               long entryId, BigDecimal amount, Date date, boolean last) {
        if (amount == null || amount.signum() <= 0) {
            return;
        }
        DynamicObject row = use.getDynamicObjectCollection(RETURN_ENTRY).addNew();
        row.set("r_type", type);
        row.set("r_bizbilltype", bizBillType);
        row.set("r_bizbillid", bizBillId);
        row.set("r_returnbillid", returnBillId);
        row.set("r_entryid", entryId);
        row.set("r_amount", amount);
        row.set("r_date", date);
        row.set("r_last", last);
        recompute(use);
    }

    /**
     * 撤销业务单据对一笔占用的净归还额（按分录行）
     *
     * @param bizBillId 发起归还的业务单据 id，为空时不限
     * @param entryIds  只撤销这些分录行的归还（为空或都不匹配时不限）
     * @param limit     至多撤销的金额，为空时不限
     * @return 剩余可撤销金额（limit 为空时为空）
     */
    private static BigDecimal cancel(DynamicObject use, Long bizBillId, String bizBillType, long returnBillId,
                                     Set<Long> entryIds, BigDecimal limit) {
        Map<Long, BigDecimal> net = new LinkedHashMap<>();
        for (DynamicObject row : use.getDynamicObjectCollection(RETURN_ENTRY)) {
            if (bizBillId != null && bizBillId != 0L && row.getLong("r_bizbillid") != bizBillId) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal("r_amount");
            net.merge(row.getLong("r_entryid"), CANCEL.equals(row.getString("r_type")) ? amount.negate() : amount,
                    BigDecimal::add);
        }
        boolean byEntry = net.keySet().stream().anyMatch(entryIds::contains);
        Date now = new Date();
        for (Map.Entry<Long, BigDecimal> e : net.entrySet()) {
            if (byEntry && !entryIds.contains(e.getKey())) {
                continue;
            }
            BigDecimal amount = limit == null ? e.getValue() : e.getValue().min(limit);
            if (amount.signum() <= 0) {
                continue;
            }
            addRow(use, CANCEL, bizBillType, Values.toLong(bizBillId), returnBillId, e.getKey(), amount, now, false);
            if (limit != null) {
                limit = limit.subtract(amount);
            }
        }
        return limit;
    }

    /** 重算净归还额与占用余额 */
    private static void recompute(DynamicObject use) {
        BigDecimal returned = BigDecimal.ZERO;
        for (DynamicObject row : use.getDynamicObjectCollection(RETURN_ENTRY)) {
            BigDecimal amount = row.getBigDecimal("r_amount");
            returned = CANCEL.equals(row.getString("r_type")) ? returned.subtract(amount) : returned.add(amount);
        }
        use.set("returnamount", returned);
        use.set("balance", use.getBigDecimal("useamount").subtract(returned));
    }

    private static void save(DynamicObject use) {
        recompute(use);
        Store.put(use);
    }

    /** 单据的占用单，按保存顺序 */
    private static List<DynamicObject> loadUses(long billId) {
        return Query.load(USE_FORM, new QFilter[]{new QFilter("sourcebillid", "=", billId)}, "id");
    }

    /** 单据的占用单：与预占标记相同的（没有时取全部），整单占用在前 */
    private static List<DynamicObject> usesOf(long billId, boolean isPreOccupy) {
        List<DynamicObject> all = loadUses(billId);
        List<DynamicObject> same = all.stream().filter(u -> u.getBoolean("preoccupy") == isPreOccupy)
                .collect(Collectors.toList());
        List<DynamicObject> uses = new ArrayList<>(same.isEmpty() ? all : same);
        uses.sort(Comparator.comparing(u -> u.getLong("sourcebillentryid") == 0L ? 0 : 1));
        return uses;
    }

    /** 按编号找授信额度，找不到时为空 */
    private static DynamicObject findCreditLimit(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        return TmcDataServiceHelper.loadSingle(CREDIT_LIMIT_FORM, null,
                new QFilter[]{new QFilter("number", "=", number)});
    }
}
