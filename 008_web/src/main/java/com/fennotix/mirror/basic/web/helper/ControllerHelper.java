/*
 * Finds an annotation on a Spring handler, looking first at the handler method and then up the
 * bean's class hierarchy.
 */
package com.fennotix.mirror.basic.web.helper;

import java.lang.annotation.Annotation;

import org.springframework.web.method.HandlerMethod;

public class ControllerHelper {

    /**
     * Returns null for a handler that is not a HandlerMethod, or when neither the method nor any
     * class below Object carries the annotation.
     */
    public static <A extends Annotation> A findMethodOrClassLevelAnnotation(Object handler, Class<A> annotationClass) {
        if (!(handler instanceof HandlerMethod)) return null;
        A annotationOnMethod = ((HandlerMethod) handler).getMethodAnnotation(annotationClass);
        if (annotationOnMethod != null) return annotationOnMethod;
        Class<?> targetClass = ((HandlerMethod) handler).getBeanType();
        // The walk starts at the bean type and moves up through superclasses, returning the first
        // match. For a bean class B extends A, B is checked before A, and Object is never checked.
        do {
            final A annotation = targetClass.getAnnotation(annotationClass);
            if (annotation != null) return annotation;
            targetClass = targetClass.getSuperclass();
        } while (!Object.class.equals(targetClass));
        return null;
    }
}
