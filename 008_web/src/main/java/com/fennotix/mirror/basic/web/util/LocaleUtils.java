/*
 * Reads the request's locale header and turns it into a Locale, falling back to English when the
 * header is absent or empty.
 */
package com.fennotix.mirror.basic.web.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class LocaleUtils {
    private static final Logger log = LoggerFactory.getLogger(LocaleUtils.class);
    public static final String HEADER_LOCALE = "locale";


    public static Locale parseFromRequest(HttpServletRequest request) {
        String localeFromHeader = request.getHeader(HEADER_LOCALE);
        if (StringUtils.hasLength(localeFromHeader)) {
            // Spring's parser accepts both "zh_CN" and "zh-CN" style values.
            return StringUtils.parseLocale(localeFromHeader);
        }
        return Locale.forLanguageTag("en");
    }

}
