/*
 * Keeps the current request's user, group, permission, app and gateway data in a per-thread
 * SessionContext. Code on the same thread reads it through getContext. newInstance or set puts a
 * context on the thread, and clean removes it. Threads are reused in pools, so clean must run when
 * the work ends. Otherwise the next task on that thread sees the previous user's data. The fields
 * are plain values with getters and setters, and collections are stored as given, not copied.
 */
package com.fennotix.mirror.basic.common.context;

import java.util.Locale;
import java.util.Set;

/**
 * @className: SessionContext
 */
@SuppressWarnings("Duplicates")
public class SessionContext {
    /**
     * The initial supplier means getContext never returns null. On a thread with nothing set, the
     * first call creates and keeps an empty context.
     */
    private static ThreadLocal<SessionContext> context = ThreadLocal.withInitial(SessionContext::new);

    private Locale locale;
    private Long userId;
    private String username;
    private Long groupId;
    private Integer groupType;
    private Set<Long> subGroupIds;
    private Set<String> rolePerms;
    private Set<String> menuPerms;
    private Set<Long> gwGroupIds;
    private String gwType;
    /**
     * Defaults to false. It is kept apart from gwType and is set only through its setter.
     */
    private boolean fromOuter;
    private String authScope;
    private String token;
    private String appKey;
    private Long appId;
    private Integer loginType;
    private String domain;

    /**
     * Replaces any context already on this thread with a fresh empty one and returns it for
     * filling.
     */
    public static SessionContext newInstance() {
        SessionContext context = new SessionContext();
        SessionContext.set(context);
        return context;
    }

    /**
     * Returns the context bound to the calling thread only. Other threads, including ones started
     * from this thread, do not see it.
     */
    public static SessionContext getContext() {
        return context.get();
    }

    /**
     * Binds a context built elsewhere to this thread and returns it, which lets work moved to
     * another thread carry the same session.
     */
    public static SessionContext set(SessionContext baseContext) {
        context.set(baseContext);
        return baseContext;
    }

    /**
     * After remove, the next getContext call makes a new empty context instead of returning the
     * old one.
     */
    public static void clean() {
        context.remove();
    }

    public Locale getLocale() {
        return this.locale;
    }

    public Long getUserId() {
        return this.userId;
    }

    public String getUsername() {
        return this.username;
    }

    public Long getGroupId() {
        return this.groupId;
    }

    public Integer getGroupType() {
        return this.groupType;
    }

    public Set<Long> getSubGroupIds() {
        return this.subGroupIds;
    }

    public Set<String> getRolePerms() {
        return this.rolePerms;
    }

    public Set<String> getMenuPerms() {
        return this.menuPerms;
    }

    public Set<Long> getGwGroupIds() {
        return this.gwGroupIds;
    }

    public String getGwType() {
        return this.gwType;
    }

    public boolean isFromOuter() {
        return this.fromOuter;
    }

    public String getAuthScope() {
        return this.authScope;
    }

    public String getToken() {
        return this.token;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public Long getAppId() {
        return this.appId;
    }

    public Integer getLoginType() {
        return this.loginType;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setLocale(final Locale locale) {
        this.locale = locale;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setGroupId(final Long groupId) {
        this.groupId = groupId;
    }

    public void setGroupType(final Integer groupType) {
        this.groupType = groupType;
    }

    /**
     * The set is kept by reference, so later changes to it by the caller show through the context.
     */
    public void setSubGroupIds(final Set<Long> subGroupIds) {
        this.subGroupIds = subGroupIds;
    }

    public void setRolePerms(final Set<String> rolePerms) {
        this.rolePerms = rolePerms;
    }

    public void setMenuPerms(final Set<String> menuPerms) {
        this.menuPerms = menuPerms;
    }

    public void setGwGroupIds(final Set<Long> gwGroupIds) {
        this.gwGroupIds = gwGroupIds;
    }

    public void setGwType(final String gwType) {
        this.gwType = gwType;
    }

    public void setFromOuter(final boolean fromOuter) {
        this.fromOuter = fromOuter;
    }

    public void setAuthScope(final String authScope) {
        this.authScope = authScope;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setAppKey(final String appKey) {
        this.appKey = appKey;
    }

    public void setAppId(final Long appId) {
        this.appId = appId;
    }

    public void setLoginType(final Integer loginType) {
        this.loginType = loginType;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }
}
