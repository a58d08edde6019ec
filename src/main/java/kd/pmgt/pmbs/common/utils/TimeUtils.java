/*
 * Compares two dates by calendar year and month only, ignoring the day; a null argument gives
 * false.
 */
package kd.pmgt.pmbs.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtils {

    /**
     * 两个日期是否在同一年的同一个月
     */
    public static boolean isSameMonth(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        // Both instants are read in the JVM default zone, so an instant near a month boundary can
        // fall in different months under different zones.
        LocalDate a = first.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate b = second.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return a.getYear() == b.getYear() && a.getMonthValue() == b.getMonthValue();
    }
}
