package com.fennotix.mirror.blockchain.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Chain timestamps. Block headers of ETH-like chains give epoch seconds, not milliseconds.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Epoch seconds as wall-clock time in the JVM default zone, the zone the common DateUtils
     * uses for milliseconds.
     */
    public static LocalDateTime convertSecond(long seconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault());
    }
}
