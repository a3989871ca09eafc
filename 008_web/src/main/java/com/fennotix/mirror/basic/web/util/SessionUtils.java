/*
 * Gives static read access to the fields of the current SessionContext, plus two ways to add group
 * ids to it. Each public getter passes a fallback Supplier to a private helper for the same field:
 * the OrNull forms return null, the OrDefault forms return the given value, and the OrThrow forms
 * throw UnauthorizedException. The fallback applies both when getContext() returns null and when
 * the field itself is null, since Optional.map treats a null result as empty.
 */
package com.fennotix.mirror.basic.web.util;

import com.google.common.collect.Sets;
import com.fennotix.mirror.basic.common.context.SessionContext;
import com.fennotix.mirror.basic.web.exception.UnauthorizedException;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class SessionUtils {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private SessionUtils() {
    }

    public static Long getUserIdOrNull() {
        // Returns null both when there is no context and when the context holds no user id.
        return getUserId(() -> null);
    }

    public static Long getUserIdOrDefault(Long defaultUserId) {
        // Example: with a context whose user id is null, getUserIdOrDefault(0L) returns 0; with
        // user id 7 it returns 7 and ignores the default.
        return getUserId(() -> defaultUserId);
    }

    public static Long getUserIdOrThrow() {
        // The lambda body runs only on fallback, so a present user id is returned and nothing is
        // thrown; UnauthorizedException can be raised from a Supplier because it is unchecked.
        return getUserId(() -> {
            throw new UnauthorizedException();
        });
    }

    public static String getUsernameOrThrow() {
        return getUsername(() -> {
            throw new UnauthorizedException();
        });
    }

    public static String getUsernameOrNull() {
        return getUsername(() -> null);
    }

    public static String getUsernameOrDefault(String defaultUsername) {
        return getUsername(() -> defaultUsername);
    }

    public static Long getGroupIdOrNull() {
        return getGroupId(() -> null);
    }

    public static Long getGroupIdOrDefault(Long defaultGroupId) {
        return getGroupId(() -> defaultGroupId);
    }

    public static Long getGroupIdOrThrow() {
        return getGroupId(() -> {
            throw new UnauthorizedException();
        });
    }

    public static Integer getGroupTypeOrNull() {
        return getGroupType(() -> null);
    }

    public static Integer getGroupTypeOrDefault(Integer defaultGroupType) {
        return getGroupType(() -> defaultGroupType);
    }

    public static Integer getGroupTypeOrThrow() {
        return getGroupType(() -> {
            throw new UnauthorizedException();
        });
    }


    public static Set<Long> getSubGroupIdsOrNull() {
        return getSubGroupIds(() -> null);
    }

    public static Set<Long> getSubGroupIdsOrDefault(Set<Long> defaultSubGroupIds) {
        // The given set is returned as is when the fallback applies.
        return getSubGroupIds(() -> defaultSubGroupIds);
    }

    public static Set<Long> getSubGroupIdsOrThrow() {
        return getSubGroupIds(() -> {
            throw new UnauthorizedException();
        });
    }

    public static void addSubGroupId(Long subGroupId) {
        // Requires a current context, since getContext() is dereferenced without a null check.
        Set<Long> subGroupIds = SessionContext.getContext().getSubGroupIds();
        if (subGroupIds == null) {
            // Installs an empty mutable set the first time a sub-group id is added, so the add
            // below has a set to write into.
            SessionContext.getContext().setSubGroupIds(Sets.newHashSet());
        }
        // Re-reads through the context instead of the local variable, which still holds null when
        // the set was just created; adding an id already present leaves the set unchanged.
        SessionContext.getContext().getSubGroupIds().add(subGroupId);
    }


    public static Set<String> getRolePermsOrNull() {
        return getRolePerms(() -> null);
    }

    public static Set<String> getRolePermsOrDefault(Set<String> defaultRolePerms) {
        return getRolePerms(() -> defaultRolePerms);
    }

    public static Set<String> getRolePermsOrThrow() {
        return getRolePerms(() -> {
            throw new UnauthorizedException();
        });
    }

    public static Set<String> getMenuPermsOrNull() {
        return getMenuPerms(() -> null);
    }

    public static Set<String> getMenuPermsOrDefault(Set<String> defaultMenuPerms) {
        return getMenuPerms(() -> defaultMenuPerms);
    }

    public static Set<String> getMenuPermsOrThrow() {
        return getMenuPerms(() -> {
            throw new UnauthorizedException();
        });
    }

    /**
     * The auth scope is kept as a String here, not as the AuthScopeEnum used by the session
     * annotation.
     */
    public static String getAuthScopeOrThrow() {
        return getAuthScope(() -> {
            throw new UnauthorizedException();
        });
    }

    public static String getAuthScopeOrNull() {
        return getAuthScope(() -> null);
    }

    public static String getAuthScopeOrDefault(String defaultAuthScope) {
        return getAuthScope(() -> defaultAuthScope);
    }



    /**
     * Gw group ids have throwing and null-returning readers only, with no default variant.
     */
    public static Set<Long> getGwGroupIdsOrThrow() {
        return getGwGroupIds(() -> {
            throw new UnauthorizedException();
        });
    }

    public static Set<Long> getGwGroupIdsOrNull() {
        return getGwGroupIds(() -> null);
    }


    /**
     * Same lazy creation as addSubGroupId: a missing set is replaced by an empty HashSet before
     * the id is added, and a current context must exist.
     */
    public static void addGwGroupId(Long gwGroupId) {
        Set<Long> gwGroupIds = SessionContext.getContext().getGwGroupIds();
        if (gwGroupIds == null) {
            SessionContext.getContext().setGwGroupIds(Sets.newHashSet());
        }
        SessionContext.getContext().getGwGroupIds().add(gwGroupId);
    }

    public static Long getAppIdOrThrow() {
        return getAppId(() -> {
            throw new UnauthorizedException();
        });
    }

    public static Long getAppIdOrNull() {
        return getAppId(() -> null);
    }

    /**
     * Only the throwing form exists for the Gw type.
     */
    public static String getGwTypeOrThrow() {
        return getGwType(() -> {
            throw new UnauthorizedException();
        });
    }


    public static Locale getLocaleOrThrow() {
        return getLocale(() -> {
            throw new UnauthorizedException();
        });
    }

    /**
     * Null when there is no context or no locale in it; no request header is consulted here.
     */
    public static Locale getLocaleOrNull() {
        return getLocale(() -> null);
    }

    public static String getDomainOrNull() {
        return getDomain(() -> null);
    }

    /**
     * Pattern shared by each helper below: wrap the possibly absent context, map it to one field,
     * and call the supplier only if either is missing, so a throwing supplier fires just on
     * fallback.
     */
    private static Long getUserId(Supplier<Long> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getUserId)
                .orElseGet(supplier);
    }

    private static String getUsername(Supplier<String> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getUsername)
                .orElseGet(supplier);
    }

    private static Long getGroupId(Supplier<Long> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getGroupId)
                .orElseGet(supplier);
    }

    private static Integer getGroupType(Supplier<Integer> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getGroupType)
                .orElseGet(supplier);
    }

    private static Set<Long> getSubGroupIds(Supplier<Set<Long>> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getSubGroupIds)
                .orElseGet(supplier);
    }

    private static Set<String> getRolePerms(Supplier<Set<String>> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getRolePerms)
                .orElseGet(supplier);
    }

    private static Set<String> getMenuPerms(Supplier<Set<String>> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getMenuPerms)
                .orElseGet(supplier);
    }

    private static String getAuthScope(Supplier<String> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getAuthScope)
                .orElseGet(supplier);
    }

    private static boolean isFromOuter(Supplier<Boolean> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::isFromOuter)
                .orElseGet(supplier);
    }

    private static Set<Long> getGwGroupIds(Supplier<Set<Long>> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getGwGroupIds)
                .orElseGet(supplier);
    }

    private static Long getAppId(Supplier<Long> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getAppId)
                .orElseGet(supplier);
    }

    private static String getGwType(Supplier<String> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getGwType)
                .orElseGet(supplier);
    }

    private static Locale getLocale(Supplier<Locale> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getLocale)
                .orElseGet(supplier);
    }

    /**
     * Used only by getDomainOrNull, so a missing domain always yields null.
     */
    private static String getDomain(Supplier<String> supplier) {
        return Optional.ofNullable(SessionContext.getContext())
                .map(SessionContext::getDomain)
                .orElseGet(supplier);
    }
}
