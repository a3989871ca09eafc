/*
 * Wraps Spring's number parsing so that any exception from bad or null text yields the caller's
 * default instead.
 */
package com.fennotix.mirror.basic.web.util;

public class NumberUtils {

    public static <T extends Number> T parseNumber(String text, Class<T> targetClass, T defaultValue) {
        try {
            return org.springframework.util.NumberUtils.parseNumber(text, targetClass);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
