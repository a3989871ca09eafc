package com.fennotix.mirror.basic.web.interceptor.annotation;

import com.fennotix.mirror.basic.common.enums.AccessTypeEnum;
import com.fennotix.mirror.basic.common.enums.AuthScopeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 会话权限校验
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SessionRequired {

    /**
     * 是否不可省略
     *
     * @return
     */
    boolean force() default true;

    /**
     * 允许访问的类型(有与操作)
     *
     * @return
     */
    AccessTypeEnum[] accessType() default {};

    /**
     * 作用域（有与操作）
     *
     * @return
     */
    AuthScopeEnum[] authScope() default {};

    /**
     * 角色权限点(有与操作)
     *
     * @return
     */
    String[] rolePerms() default {};

    /**
     * 菜单权限点(有与操作)
     *
     * @return
     */
    String[] menuPerms() default {};

}
