/*
 * Builds a SessionContext for each controller call from the tm- headers set by
 * FeignContextInterceptor. It then applies the access rules of any SessionRequired annotation and
 * throws PermissionDeniedException on the first rule that fails. The context is filled before the
 * annotation is looked at, so handlers without SessionRequired also get it. afterCompletion clears
 * it once the request is done.
 */
package com.fennotix.mirror.basic.web.interceptor;

import com.fennotix.mirror.basic.common.context.SessionContext;
import com.fennotix.mirror.basic.common.enums.AccessTypeEnum;
import com.fennotix.mirror.basic.common.enums.AuthScopeEnum;
import com.fennotix.mirror.basic.common.util.ListUtils;
import com.fennotix.mirror.basic.web.exception.PermissionDeniedException;
import com.fennotix.mirror.basic.web.interceptor.annotation.SessionRequired;
import com.fennotix.mirror.basic.web.util.LocaleUtils;
import com.fennotix.mirror.basic.web.util.NumberUtils;

import java.util.Arrays;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Component
@Order(10)
public class SessionContextInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // Only HandlerMethod handlers get a context; other handlers skip straight to the default
        // preHandle.
        if (handler instanceof HandlerMethod) {
            final SessionContext context = SessionContext.newInstance();

            // Missing or unparsable numeric headers become null, because null is the default
            // passed to parseNumber.
            final Long userId = NumberUtils.parseNumber(request.getHeader("tm-user-id"), Long.class, null);
            context.setLocale(LocaleUtils.parseFromRequest(request));
            context.setDomain(request.getHeader("tm-domain"));
            context.setUserId(userId);
            context.setUsername(request.getHeader("tm-username"));
            final Long groupId = NumberUtils.parseNumber(request.getHeader("tm-group-id"), Long.class, null);
            context.setGroupId(groupId);
            final Integer groupType = NumberUtils.parseNumber(request.getHeader("tm-group-type"), Integer.class, null);
            context.setGroupType(groupType);
            context.setSubGroupIds(ListUtils.convertStrToSetLong(request.getHeader("tm-group-sub-ids")));
            context.setRolePerms(ListUtils.convertStrToSet(request.getHeader("tm-role-perms")));
            context.setMenuPerms(ListUtils.convertStrToSet(request.getHeader("tm-menu-perms")));
            context.setGwGroupIds(ListUtils.convertStrToSetLong(request.getHeader("tm-gw-group-ids")));
            Long appId = NumberUtils.parseNumber(request.getHeader("tm-app-id"), Long.class, null);
            context.setAppId(appId);
            final String gwType = request.getHeader("gw-type");
            context.setGwType(gwType);
            // Any gw-type other than exactly "0", including a missing header, marks the call as
            // coming from outside.
            context.setFromOuter(!"0".equals(gwType));
            context.setAuthScope(request.getHeader("tm-auth-scope"));
            context.setToken(request.getHeader("tm-api-token"));
            final HandlerMethod handlerMethod = (HandlerMethod) handler;
            SessionRequired sessionRequired = handlerMethod.getMethodAnnotation(SessionRequired.class);
            // A method-level annotation wins; the declaring class is searched only when the method
            // has none.
            if (sessionRequired == null) sessionRequired = AnnotationUtils.findAnnotation(handlerMethod.getMethod().getDeclaringClass(), SessionRequired.class);
            if (sessionRequired == null) return true;
            // With force set, a request with no usable tm-user-id is denied before any permission
            // check.
            if (sessionRequired.force() && userId == null) {
                throw new PermissionDeniedException();
            }
            final AccessTypeEnum[] accessTypeEnums = sessionRequired.accessType();
            // An empty accessType array allows every gateway type. Otherwise at least one listed
            // type's getGwType must contain this request's gw-type.
            if (ArrayUtils.isNotEmpty(accessTypeEnums) && !Arrays.stream(accessTypeEnums).anyMatch(a -> a.getGwType().contains(gwType))) {
                throw new PermissionDeniedException();
            }

            final AuthScopeEnum[] authScopeEnums = sessionRequired.authScope();
            String authScope = request.getHeader("tm-auth-scope");

            // The raw tm-auth-scope header must equal the scope of one listed AuthScopeEnum. With
            // no header present, equals is called with null and that value fails.
            if(ArrayUtils.isNotEmpty(authScopeEnums) && !Arrays.stream(authScopeEnums).anyMatch(a -> a.getScope().equals(authScope))){
                throw new PermissionDeniedException();
            }

            final String rolePerms = request.getHeader("tm-role-perms");
            final String[] rolePermArr = sessionRequired.rolePerms();

            final Set<String> rolePermSet = ListUtils.convertStrToSet(rolePerms);
            // Role checks only run when force is set; non-forced annotations never look at role
            // permissions.
            if (sessionRequired.force()) {
                // A forced endpoint needs at least one role, even when rolePerms is empty.
                if (CollectionUtils.isEmpty(rolePermSet)) {
                    throw new PermissionDeniedException();
                }

                // The role admin passes every check. Otherwise one required role must be present:
                // with roles {viewer} and rolePerms {editor, viewer}, viewer matches and the call
                // goes on.
                if (!rolePermSet.contains("admin") && ArrayUtils.isNotEmpty(rolePermArr) && !Arrays.stream(rolePermArr).anyMatch(a -> rolePermSet.contains(a))) {
                    throw new PermissionDeniedException();
                }
            }
            final String menuPerms = request.getHeader("tm-menu-perms");
            final String[] menuPermArr = sessionRequired.menuPerms();
            final Set<String> menuPermSet = ListUtils.convertStrToSet(menuPerms);
            // Because && binds tighter than ||, this denies when there is no menu permission at
            // all, or when the set lacks both *:*:* and every listed menuPerm. For example,
            // {a:b:c} against required {x:y:z} is denied, and {*:*:*} passes.
            if (sessionRequired.force() && ArrayUtils.isNotEmpty(menuPermArr) && (CollectionUtils.isEmpty(menuPermSet) || !menuPermSet.contains("*:*:*") && !Arrays.stream(menuPermArr).anyMatch(a -> menuPermSet.contains(a)))) {
                throw new PermissionDeniedException();
            }
        }

        // The default preHandle returns true, so reaching here lets the request continue.
        return HandlerInterceptor.super.preHandle(request, response, handler);
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // clean runs after the default afterCompletion and so still happens when the handler
        // threw, since ex is only passed through.
        HandlerInterceptor.super.afterCompletion(request, response, handler, ex);
        SessionContext.clean();
    }
}
