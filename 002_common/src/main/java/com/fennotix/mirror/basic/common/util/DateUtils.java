/*
 * Static helpers that convert between LocalDateTime, epoch milliseconds and pattern-formatted
 * strings, plus a range check and a start-of-day truncation built on format and parse.
 */
package com.fennotix.mirror.basic.common.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateUtils {

    public static LocalDateTime parse(long timestamp) {
        // Timestamp.toLocalDateTime reads the instant in the JVM default time zone, the same zone
        // convertTimestamp uses.
        return Timestamp.from(Instant.ofEpochMilli(timestamp)).toLocalDateTime();
    }

    public static LocalDateTime parse(String time, String pattern) {
        DateTimeFormatter dfDateTime = DateTimeFormatter.ofPattern(pattern);
        return LocalDateTime.parse(time, dfDateTime);
    }

    public static String format(LocalDateTime time, String pattern) {
        DateTimeFormatter dfDateTime = DateTimeFormatter.ofPattern(pattern);
        return dfDateTime.format(time);
    }

    public static String format(LocalDateTime time) {
        if (time == null) {
            return null;
        }
        DateTimeFormatter dfDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return dfDateTime.format(time);
    }

    /**
     * Either bound may be null to leave that side open, and both bounds are inclusive, so a time
     * equal to startTime or endTime passes; time must be non-null whenever a bound is set.
     */
    public static boolean checkBetween(LocalDateTime time, LocalDateTime startTime, LocalDateTime endTime) {
        if (startTime == null && endTime == null) {
            return true;
        }
        if (startTime != null && time.compareTo(startTime) < 0) {
            return false;
        }
        if (endTime != null && endTime.compareTo(time) < 0) {
            return false;
        }
        return true;
    }

    public static LocalDateTime getMinTime(LocalDateTime time) {
        // The zeros and colons in this pattern are not pattern letters, so they are printed as
        // they stand: 14:35:20 on a day becomes 00:00:00 of that day, and any fraction of a second
        // is lost.
        String timeStr = format(time, "yyyy-MM-dd 00:00:00");
        return parse(timeStr, "yyyy-MM-dd HH:mm:ss");
    }

    public static LocalDateTime convertTimestamp(String timestamp) {
        // The text must be epoch milliseconds in decimal; Long.parseLong throws
        // NumberFormatException otherwise.
        Instant instant = new Date(Long.parseLong(timestamp)).toInstant();
        ZoneId zoneId = ZoneId.systemDefault();
        return instant.atZone(zoneId).toLocalDateTime();
    }

}
