/*
 * Gives the names of the HTTP headers that carry user, group, permission, app and gateway data
 * into a request. It also defines the code values the gw-type header can take.
 */
package com.fennotix.mirror.basic.common.constant;

/**
 * @className: SessionContextConstants
 */
public class SessionContextConstants {
    // 初始化用户信息相关
    public final static String HEADER_USER_ID = "tm-user-id";
    public final static String HEADER_USERNAME = "tm-username";
    public final static String HEADER_GROUP_ID = "tm-group-id";
    public final static String HEADER_GROUP_TYPE = "tm-group-type";
    public final static String HEADER_GROUP_SUB_IDS = "tm-group-sub-ids";
    public final static String HEADER_ROLE_PERMS = "tm-role-perms";
    public final static String HEADER_MENU_PERMS = "tm-menu-perms";
    public final static String HEADER_AUTH_SCOPE = "tm-auth-scope";
    public final static String HEADER_AUTH_KEY = "tm-api-token";
    /**
     * The trailing space is part of the prefix, so stripping it from a header value leaves only
     * the token.
     */
    public final static String AUTH_TOKEN_PREFIX = "Bearer ";
    public final static String HEADER_GW_GROUP_IDS = "tm-gw-group-ids";
    public final static String HEADER_APP_KEY = "tm-app-key";
    public final static String HEADER_APP_PLATFORM = "tm-app-platform";
    public final static String HEADER_APP_ID = "tm-app-id";
    public final static String HEADER_APP_LOCALE = "locale";
    public final static String HEADER_APP_DOMAIN = "tm-domain";

    //网关类型
    public final static String HTTP_HEADER_GW_TYPE = "gw-type";
    /**
     * Values 1 to 4 are the outer gateway types, the same list AccessTypeEnum.OUTER holds.
     */
    public final static String GW_TYP_MANGER = "1";
    public final static String GW_TYP_TENANT = "2";
    public final static String GW_TYP_AGENT = "3";
    public final static String GW_TYP_APP = "4";

    //RPC相关
    public final static String GW_TYP_RPC = "0";
    /**
     * "0" is the value AccessTypeEnum.INNER lists for RPC calls. This header names the calling
     * service.
     */
    public final static String HEADER_CALLER = "caller";
}
