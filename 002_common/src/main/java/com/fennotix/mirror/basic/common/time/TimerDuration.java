/*
 * Holds a countdown result: seconds until a timed period starts, and how long it lasts.
 * secFromBegin is also a flag, with -1 meaning no timer and 0 meaning the period is running now,
 * so isNeedTimer is true for 0 and any positive value.
 */
package com.fennotix.mirror.basic.common.time;

public class TimerDuration {

    private static final int FLAG_NO_TIMER = -1;
    private static final int FLAG_NOW_TIMER = 0;
    private int secFromBegin;
    /**
     * When secFromBegin is 0, TimerUtils stores the seconds left here rather than the full length.
     */
    private int duration;

    public boolean isNeedTimer() {
        return secFromBegin > FLAG_NO_TIMER;
    }

    public boolean isNowTimer() {
        return secFromBegin == FLAG_NOW_TIMER;
    }

    public void noTimer() {
        this.secFromBegin = FLAG_NO_TIMER;
    }

    public void nowTimer() {
        this.secFromBegin = FLAG_NOW_TIMER;
    }

    public void setSecFromBegin(final int secFromBegin) {
        this.secFromBegin = secFromBegin;
    }

    public void setDuration(final int duration) {
        this.duration = duration;
    }

    public int getSecFromBegin() {
        return secFromBegin;
    }

    public int getDuration() {
        return duration;
    }
}
