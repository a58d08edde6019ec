/*
 * Calendar-based date arithmetic in the JVM default time zone: it truncates a date to the start of
 * its year and shifts a date by whole years.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 日期所在年度的 1 月 1 日零点
     */
    public static Date getYearStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // clear() resets every field, including hour, minute and millisecond, so the result is
        // midnight rather than keeping the input's time of day.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * 日期往后（next 为 true）或往前推若干年
     */
    public static Date getBeforeOrNextYearDate(Date date, boolean next, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add clamps the day, so 29 February shifted by one year into a non-leap year
        // gives 28 February.
        calendar.add(Calendar.YEAR, next ? years : -years);
        return calendar.getTime();
    }
}
