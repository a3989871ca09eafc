/*
 * Formats LocalDateTime and LocalDate values with fixed or caller-given patterns, parses the
 * standard date-time text and converts java.util.Date to LocalDateTime. Four formatters are built
 * once and registered in a static map keyed by pattern text, which the pattern-taking methods
 * check before building a new formatter. Null input, and empty text when parsing, give null.
 */
package com.fennotix.mirror.basic.web.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * LocalDataTime 工具
 *
 */
public class LocalDataUtil {

    //缓存下方便重复使用提高性能
    private static final Map<String, DateTimeFormatter> FORMAT_CACHE = new HashMap<>();

    public static final DateTimeFormatter FORMAT_DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static final DateTimeFormatter FORMAT_CN_DATE = DateTimeFormatter.ofPattern("yyyy年MM月dd日");

    public static final DateTimeFormatter FORMAT_DATATIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final DateTimeFormatter FORMAT_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    static {
        // Keys must match the pattern text exactly; a pattern differing only in spacing misses the
        // cache and gets a fresh formatter.
        FORMAT_CACHE.put("yyyy-MM-dd", FORMAT_DATA);

        FORMAT_CACHE.put("yyyy-MM-dd HH:mm:ss", FORMAT_DATATIME);

        FORMAT_CACHE.put("HH:mm:ss", FORMAT_TIME);

        FORMAT_CACHE.put("yyyy年MM月dd日", FORMAT_CN_DATE);
    }

    public static String parseData(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        return FORMAT_DATATIME.format(localDateTime);
    }


    /**
     * 时间解析
     *
     * @param localDateTime
     * @param pattern
     * @return
     */
    public static String parseData(LocalDateTime localDateTime, String pattern) {
        if (localDateTime == null) {
            return null;
        }
        DateTimeFormatter dateTimeFormatter = FORMAT_CACHE.get(pattern);
        if (dateTimeFormatter == null) {
            // An uncached pattern is compiled on every call and never stored, so the map is
            // written only during class initialization; an invalid pattern throws
            // IllegalArgumentException.
            dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);
        }
        return dateTimeFormatter.format(localDateTime);
    }


    public static String parseDate(LocalDate localDate, String pattern) {
        if (localDate == null) {
            return null;
        }
        DateTimeFormatter dateTimeFormatter = FORMAT_CACHE.get(pattern);
        if (dateTimeFormatter == null) {
            dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);
        }
        // A pattern with time fields such as HH fails here, because a LocalDate has no time of
        // day.
        return dateTimeFormatter.format(localDate);
    }

    /**
     * 支持格式为 yyyy-MM-dd HH:mm:ss
     *
     * @param date
     * @return
     */
    public static LocalDateTime parseToLocalDateTime(String date) {
        if (StringUtils.isEmpty(date)) {
            return null;
        }

        // The text must match yyyy-MM-dd HH:mm:ss exactly; anything else throws
        // DateTimeParseException.
        return LocalDateTime.parse(date, FORMAT_DATATIME);
    }

    public static LocalDateTime dateToLocalDateTime(Date date) {
        // Uses the JVM's default zone, so the same Date can give different wall-clock values on
        // servers set to different zones.
        return dateToLocalDateTime(date, ZoneId.systemDefault());
    }


    public static LocalDateTime dateToLocalDateTime(Date date, ZoneId zoneId) {
        if (date == null) {
            return null;
        }
        Instant instant = date.toInstant();
        // The instant is shifted to the given zone and its offset dropped, leaving only the local
        // date and time.
        return instant.atZone(zoneId).toLocalDateTime();
    }


}
