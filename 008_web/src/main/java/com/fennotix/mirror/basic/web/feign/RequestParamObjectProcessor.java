/*
 * Lets Spring Cloud OpenFeign recognise @RequestParamObject on a client method parameter and
 * records that parameter as the method's query map. Feign then expands the object's fields into
 * query parameters rather than sending it as the body.
 */
package com.fennotix.mirror.basic.web.feign;

import com.fennotix.mirror.basic.web.resolver.annotation.RequestParamObject;

import feign.MethodMetadata;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.springframework.cloud.openfeign.AnnotatedParameterProcessor;

/**
 * A @RequestParamObject argument is sent as query parameters, through RequestParamObjectEncoder.
 */
public class RequestParamObjectProcessor implements AnnotatedParameterProcessor {

    @Override
    public Class<? extends Annotation> getAnnotationType() {
        return RequestParamObject.class;
    }

    @Override
    public boolean processArgument(AnnotatedParameterContext context, Annotation annotation, Method method) {
        MethodMetadata metadata = context.getMethodMetadata();
        // Only the first parameter that reaches this point becomes the query map; if an index is
        // already set, a later annotated parameter leaves it unchanged.
        if (metadata.queryMapIndex() == null) {
            metadata.queryMapIndex(context.getParameterIndex());
        }
        return true;
    }
}
