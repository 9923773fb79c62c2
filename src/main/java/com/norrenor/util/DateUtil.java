package com.norrenor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * Format a Calendar object according to the given pattern string, using the system's current
     * locale
     * 
     * @param calendar
     * @param pattern
     *            指定的时期格式
     * @return 成功的话返回格式化后的字符串
     */
    public static String formatCalendar(Calendar calendar, String pattern) {
        if (calendar == null) {
            return null;
        }
        return formatDate(calendar.getTime(), pattern);
    }

    public static String formatDate(Date date, String pattern) {
        if (date == null) return null;
        // 缺省的日期格式
        if (pattern == null || pattern.length() == 0) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        // 开始格式化
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

}
