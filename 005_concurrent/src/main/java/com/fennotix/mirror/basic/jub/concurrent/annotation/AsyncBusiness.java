package com.fennotix.mirror.basic.jub.concurrent.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.scheduling.annotation.Async;

/**
 * 业务异步调用
 */
@Async
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AsyncBusiness {

    /**
     * 别名
     *
     * see {@link Async#value()}
     */
    @AliasFor(annotation = Async.class, attribute = "value")
    String value() default "";

    /**
     * 异常时是否发送异常消息
     */
    boolean sendError() default true;

    /**
     * 业务名称
     */
    String businessName() default "异步调用";
}
