/*
 * Reads and condenses rate-adjustment, contract-extension and interest-settlement data for loan
 * bills. getLoanBillNoList collects numbers from an adjustment bill's flagged rows. The query
 * methods return audited adjustment or extension bills, or test for unaudited interest bills. The
 * three map builders reduce query rows to the latest relevant date per loan through putLater.
 * isCannotOpRateAdjust decides from a bill's data source whether the current form may operate on
 * it.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利率调整单助手
 */
public class RateAdjustHelper {

    private static final String RATE_ADJUST_ENTITY = "cfm_rateadjustbill";

    /**
     * 利率调整单中参与调整（lisadjust）的借款单编号
     */
    public static List<String> getLoanBillNoList(DynamicObject adjustBill) {
        List<String> loanBillNos = new ArrayList<>(8);
        for (DynamicObject entry : adjustBill.getDynamicObjectCollection("entry")) {
            DynamicObject loanBill = entry.getDynamicObject("ldrawbill");
            // Rows not flagged for adjustment, or with no linked bill, are skipped. Two rows
            // pointing at the same bill add its number twice.
            if (!entry.getBoolean("lisadjust") || loanBill == null) {
                continue;
            }
            String loanBillNo = loanBill.getString("billno");
            // When billno is empty, the bill's number field is used instead.
            loanBillNos.add(EmptyUtil.isNoEmpty(loanBillNo) ? loanBillNo : loanBill.getString("number"));
        }
        return loanBillNos;
    }

    /**
     * 借款单是否存在未审核的付息单（利息结算）
     */
    public static boolean validateLoanBillHasInDoingInt(List<String> loanBillNos) {
        // An empty list returns false before any query is run.
        if (EmptyUtil.isEmpty(loanBillNos)) {
            return false;
        }
        QFilter filter = new QFilter("loanbillno", "in", loanBillNos);
        filter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        // Returns true as soon as one interest bill for any listed number has a status other than
        // audited.
        return QueryServiceHelper.exists("cfm_interestbill", filter.toArray());
    }

    /**
     * 该数据来源的利率调整单是否不能在当前界面操作：内部金融的只能在 ifm_ 界面，投资的只能在 cim_ 界面，
     * 其余只能在 cfm_ 界面；未指明当前界面时不限制
     *
     * @param dataSource    利率调整单数据来源
     * @param currentFormId 当前界面（操作参数 RATEADJUSTBILL_FORMID）
     */
    public static boolean isCannotOpRateAdjust(String dataSource, String currentFormId) {
        if (EmptyUtil.isEmpty(currentFormId)) {
            return false;
        }
        String prefix = "cfm_";
        if (DataSourceEnum.isIfm(dataSource)) {
            prefix = "ifm_";
        } else if (DataSourceEnum.isInvest(dataSource)) {
            prefix = "cim_";
        }
        // Example: an investment data source with current form cfm_rateadjustbill gives prefix
        // cim_, so the result is true and the operation is refused.
        return !currentFormId.startsWith(prefix);
    }

    /**
     * 借款单已审核的利率调整单（每个调整行一行：entry.ldrawbill、entry.ladjusteffectdate）
     */
    public static DynamicObjectCollection getRateAdjustBills(List<Long> loanIds) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and(new QFilter("entry.ldrawbill", "in", loanIds));
        filter.and(new QFilter("entry.lisadjust", "=", Boolean.TRUE));
        // Each matching adjustment row gives a result row, so one adjustment bill can appear
        // several times, once per loan it adjusts.
        return QueryServiceHelper.query(RATE_ADJUST_ENTITY, "id,billno,entry.ldrawbill,entry.ladjusteffectdate",
                filter.toArray());
    }

    /**
     * 借款单已审核的展期单（每个展期行一行：loanbilllist.drawbillno、展期前到期日）
     *
     * @param loanNos    借款单编号
     * @param dataSource 数据来源：内部金融查 ifm_contractextendbill，否则查 cfm_contractextendbill
     */
    public static DynamicObjectCollection getExtendBills(List<String> loanNos, String dataSource) {
        String entity = DataSourceEnum.isIfm(dataSource) ? "ifm_contractextendbill" : "cfm_contractextendbill";
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and(new QFilter("loanbilllist.drawbillno", "in", loanNos));
        filter.and(new QFilter("loanbilllist.isrenewal", "=", Boolean.TRUE));
        return QueryServiceHelper.query(entity,
                "id,billno,prevrenewalexpiredate,loanbilllist.drawbillno,loanbilllist.e_prevrenewalexpiredate",
                filter.toArray());
    }

    /**
     * 借款单id -> 最晚的调息生效日
     */
    public static Map<Long, Date> getLoanIdDateMap(DynamicObjectCollection rateAdjustBills) {
        Map<Long, Date> map = new HashMap<>(rateAdjustBills.size());
        for (DynamicObject row : rateAdjustBills) {
            // Several adjustments of the same loan collapse to the latest effective date, and rows
            // without a date are ignored.
            putLater(map, row.getLong("entry.ldrawbill"), row.getDate("entry.ladjusteffectdate"));
        }
        return map;
    }

    /**
     * 借款单编号 -> 最晚的展期生效日（展期前到期日）
     */
    public static Map<String, Date> getLoanNoDateMap(DynamicObjectCollection extendBills) {
        Map<String, Date> map = new HashMap<>(extendBills.size());
        for (DynamicObject row : extendBills) {
            Date extendDate = row.getDate("loanbilllist.e_prevrenewalexpiredate");
            // An extension row without its own prior expiry date falls back to the bill header's
            // prior expiry date.
            if (extendDate == null) {
                extendDate = row.getDate("prevrenewalexpiredate");
            }
            putLater(map, row.getString("loanbilllist.drawbillno"), extendDate);
        }
        return map;
    }

    /**
     * 借款单id -> 最后付息日（最后付息日与结息日中较晚者）
     */
    public static Map<Long, Date> getLoanIdPayIntDateMap(DynamicObjectCollection loanBills) {
        Map<Long, Date> map = new HashMap<>(loanBills.size());
        for (DynamicObject loanBill : loanBills) {
            long loanId = loanBill.getLong("id");
            // Both dates pass through putLater, so the later non-null one is kept. If only one is
            // set, that one is stored; if neither is set, the loan gets no entry.
            putLater(map, loanId, loanBill.getDate("lastpayinstdate"));
            putLater(map, loanId, loanBill.getDate("endinstdate"));
        }
        return map;
    }

    /**
     * Keeps the later date per key. A null date never writes, an absent key takes the date, and an
     * equal date leaves the stored one, because after is strict.
     */
    private static <K> void putLater(Map<K, Date> map, K key, Date date) {
        if (date == null) {
            return;
        }
        Date old = map.get(key);
        if (old == null || date.after(old)) {
            map.put(key, date);
        }
    }
}
