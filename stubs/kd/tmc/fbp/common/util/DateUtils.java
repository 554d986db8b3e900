/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/** 日期工具 */
public class DateUtils {
    private static final ZoneId ZONE = ZoneId.systemDefault();

    /** 按格式输出日期，日期为空时为空串 */
    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** 当前日期（零点） */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /** 当前时间 */
    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * 取日期的当天起点或终点
     *
     * @param date    日期
     * @param isStart true 为当天零点，false 为当天 23:59:59.999
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        c.set(Calendar.MINUTE, isStart ? 0 : 59);
        c.set(Calendar.SECOND, isStart ? 0 : 59);
        c.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return c.getTime();
    }

    /** 两日期相差的天数（按日历日，end 早于 start 时为负） */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocal(start), toLocal(end));
    }

    /** 两日期相差的期限，形如 "1y2m3d" */
    public static String getDiff_ymd(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        Period p = Period.between(toLocal(start), toLocal(end));
        return p.getYears() + "y" + p.getMonths() + "m" + p.getDays() + "d";
    }

    /** 日期所在月的最后一天（零点） */
    public static Date getLastDayOfMonth(Date date) {
        LocalDate d = toLocal(date);
        return toDate(d.withDayOfMonth(d.lengthOfMonth()));
    }

    /** 日期往前推 months 个月 */
    public static Date getLastMonth(Date date, int months) {
        return addMonths(date, -months);
    }

    /** 日期往后推 days 天 */
    public static Date getNextDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** 日期所在季度的最后一天（零点） */
    public static Date getQuarterEnd(Date date) {
        LocalDate d = toLocal(date);
        int lastMonth = ((d.getMonthValue() - 1) / 3) * 3 + 3;
        LocalDate end = d.withDayOfMonth(1).withMonth(lastMonth);
        return toDate(end.withDayOfMonth(end.lengthOfMonth()));
    }

    private static Date addMonths(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    private static LocalDate toLocal(Date date) {
        return java.time.Instant.ofEpochMilli(date.getTime()).atZone(ZONE).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZONE).toInstant());
    }
}
