/*
 * Given a daily start time in HH:mm:ss and a length in seconds, works out how long until the next
 * start, or how long the current run still lasts. Both the start and the current time are reduced
 * to seconds since midnight, and the result goes into a TimerDuration.
 */
package com.fennotix.mirror.basic.common.util;

import com.fennotix.mirror.basic.common.time.TimerDuration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimerUtils {

    public static TimerDuration getSecFromBegin(String beginTime, int duration) {
        TimerDuration timerDuration = new TimerDuration();
        // A missing start time or a non-positive duration returns the no-timer flag instead of a
        // countdown.
        if (beginTime == null || beginTime.isEmpty() || duration <= 0) {
            timerDuration.noTimer();
            return timerDuration;
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        try {
            Date date = format.parse(beginTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            //开始时间距当天零点的秒数
            int secOfDayBegin = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
            Calendar calendarNow = Calendar.getInstance();
            //当前日期零点过后的秒数
            int secOfDayNow = calendarNow.get(Calendar.HOUR_OF_DAY) * 3600 + calendarNow.get(Calendar.MINUTE) * 60 + calendarNow.get(Calendar.SECOND);
            // Example: start 23:00:00 (82800) with duration 7200, and now 00:30:00 (1800). Since
            // 90000 > 88200, now shifts to 88200, the next branch sees the run still going, and
            // the duration left is 7200 - 5400 = 1800.
            if (secOfDayBegin > secOfDayNow && secOfDayBegin + duration > secOfDayNow + 86400) {
                //昨天开始的活动跨过零点仍未结束，按昨天的开始时间计算
                secOfDayNow += 86400;
            }
            if (secOfDayBegin > secOfDayNow) {
                //当前时间小于活动开始时间
                timerDuration.setSecFromBegin(secOfDayBegin - secOfDayNow);
                timerDuration.setDuration(duration);
            } else if (secOfDayBegin + duration > secOfDayNow) {
                //当前时间大于活动开始时间并且活动尚未结束
                timerDuration.nowTimer();
                //距离活动结束的时间
                timerDuration.setDuration(duration - (secOfDayNow - secOfDayBegin));
            } else {
                //今天的活动已经结束，计算到次日开始时间的秒数
                timerDuration.setSecFromBegin(86400 - secOfDayNow + secOfDayBegin);
                timerDuration.setDuration(duration);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("parse time error: " + beginTime + ", need HH:mm:ss", e);
        }
        return timerDuration;
    }
}
