/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

/**
 * 市场行情。利率行情是表单 "tmc_marketrate" 的对象：referencerate（参考利率，基础资料引用或其编码）、
 * date（行情日期）、rate（利率，%）。
 */
public class MarketDataServiceHelper {
    private static final String RATE_FORM = "tmc_marketrate";

    /**
     * 参考利率在某日的行情：该日或之前最近一天的利率
     *
     * @param referRateNumber 参考利率编码（也可为其 id）
     * @param date            日期
     * @param isThrow         没有行情时是否报错；否则返回 null
     */
    public static BigDecimal referRate(String referRateNumber, Date date, boolean isThrow) {
        DynamicObject latest = null;
        for (DynamicObject row : Store.rows(RATE_FORM)) {
            Date rateDate = row.getDate("date");
            if (rateDate == null || date != null && rateDate.after(date) || !isReferRate(row, referRateNumber)) {
                continue;
            }
            if (latest == null || !rateDate.before(latest.getDate("date"))) {
                latest = row;
            }
        }
        if (latest == null) {
            if (isThrow) {
                throw new KDBizException(ResManager.loadKDString("参考利率%s没有对应日期的市场行情。",
                        "MarketDataServiceHelper_0", "tmc-fbp-common", referRateNumber));
            }
            return null;
        }
        return latest.getBigDecimal("rate");
    }

    private static boolean isReferRate(DynamicObject row, String referRateNumber) {
        Object ref = row.get("referencerate");
        if (ref instanceof DynamicObject) {
            DynamicObject rate = (DynamicObject) ref;
            return referRateNumber.equals(rate.getString("number"))
                    || referRateNumber.equals(String.valueOf(rate.getPkValue()));
        }
        return ref != null && referRateNumber.equals(ref.toString());
    }
}
