/*
 * Copies the current SessionContext onto every outgoing Feign request as headers. This is how
 * user, group, permission, token and locale data travel to the called service. The header names
 * match those that SessionContextInterceptor reads, so a receiving service can rebuild the same
 * context. Calls made with no SessionContext get none of these headers, not even caller.
 */
package com.fennotix.mirror.basic.web.feign.interceptor;

import com.fennotix.mirror.basic.common.context.SessionContext;
import com.fennotix.mirror.basic.common.util.ListUtils;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class FeignContextInterceptor implements RequestInterceptor {
    /**
     * Sent as the caller header, naming the calling application.
     */
    private final String applicationName;

    public FeignContextInterceptor(final String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public void apply(RequestTemplate template) {
        SessionContext sessionContext = SessionContext.getContext();
        // Without a context the request goes out unchanged.
        if (sessionContext == null) return;
        // String.valueOf on a null id sends the literal text "null" rather than leaving the header
        // out.
        template.header("tm-user-id", String.valueOf(sessionContext.getUserId()));
        template.header("tm-username", String.valueOf(sessionContext.getUsername()));
        template.header("tm-group-id", String.valueOf(sessionContext.getGroupId()));
        template.header("tm-group-type", String.valueOf(sessionContext.getGroupType()));
        // Set-valued fields are flattened to a single header string by ListUtils;
        // SessionContextInterceptor turns them back into sets with the matching convertStrTo
        // methods.
        template.header("tm-group-sub-ids", ListUtils.convertSetLongToStr(sessionContext.getSubGroupIds()));
        template.header("tm-role-perms", ListUtils.convertSetToStr(sessionContext.getRolePerms()));
        template.header("tm-menu-perms", ListUtils.convertSetToStr(sessionContext.getMenuPerms()));
        template.header("tm-auth-scope", sessionContext.getAuthScope());
        template.header("tm-api-token", sessionContext.getToken());
        template.header("tm-gw-group-ids", ListUtils.convertSetLongToStr(sessionContext.getGwGroupIds()));
        // A fixed gw-type of "0" makes the receiving SessionContextInterceptor set fromOuter to
        // false for this internal call.
        template.header("gw-type", "0");
        template.header("caller", applicationName);
        template.header("tm-app-id", String.valueOf(sessionContext.getAppId()));

        final Locale locale = sessionContext.getLocale();
        if (locale != null) {
            // Only the language is sent, so a locale such as en_US arrives as en.
            template.header("locale", sessionContext.getLocale().getLanguage());
        }
        final String domain = sessionContext.getDomain();
        // A blank or null domain is left out instead of being sent empty.
        if (StringUtils.isNotBlank(domain)) {
            template.header("tm-domain", sessionContext.getDomain());
        }
    }

}
