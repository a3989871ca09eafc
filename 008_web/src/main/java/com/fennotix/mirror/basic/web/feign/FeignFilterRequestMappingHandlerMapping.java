/*
 * Narrows MVC handler detection so that FeignClient types outside a package prefix are not mapped
 * as controllers.
 */
package com.fennotix.mirror.basic.web.feign;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.Assert;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 过滤 @FeignClient 类型的请求映射：只有包名以给定前缀开头的 FeignClient 才作为 handler 注册
 */
public class FeignFilterRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    private final String packagePrefix;

    public FeignFilterRequestMappingHandlerMapping(String packagePrefix) {
        // Only null is rejected; an empty prefix has index 0 in every package name, so it filters
        // nothing.
        Assert.notNull(packagePrefix, "packagePrefix can not be empty. this mapping may filter all controller mapping.");
        this.packagePrefix = packagePrefix;
    }

    @Override
    protected boolean isHandler(Class<?> beanType) {
        // A type passes if its package starts with the prefix or it has no FeignClient annotation.
        // With prefix com.a, a FeignClient in com.b is dropped, while plain controllers in any
        // package stay.
        return super.isHandler(beanType) && (beanType.getPackage().getName().indexOf(packagePrefix) == 0 || AnnotationUtils.findAnnotation(beanType, FeignClient.class) == null);
    }
}
