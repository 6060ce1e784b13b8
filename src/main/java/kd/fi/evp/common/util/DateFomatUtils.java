/*
 * Formats and parses dates with a new SimpleDateFormat on each call, so no formatter is shared
 * between threads. Both methods return null instead of failing.
 */
package kd.fi.evp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateFomatUtils {

    /**
     * @return 按格式输出的日期，日期为null时为null
     */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * @return 按格式解析的日期，文本为空或不合格式时为null
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // Parsing reads from the start of the text and may ignore trailing characters, and
            // lenient mode rolls out-of-range fields over, so "2024-13-01" moves into the next
            // year.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
