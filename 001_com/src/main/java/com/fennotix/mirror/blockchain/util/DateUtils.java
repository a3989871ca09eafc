package com.fennotix.mirror.blockchain.util;

import java.time.LocalDateTime;

/**
 * Chain timestamps. Block headers of ETH-like chains give epoch seconds, not milliseconds.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Epoch seconds as wall-clock time in the JVM default zone, through the common DateUtils.
     */
    public static LocalDateTime convertSecond(long seconds) {
        return com.fennotix.mirror.basic.common.util.DateUtils.parse(seconds * 1000);
    }
}
