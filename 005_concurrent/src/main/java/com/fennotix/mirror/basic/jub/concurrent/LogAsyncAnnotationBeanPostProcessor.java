/*
 * Advises beans whose methods carry AsyncBusiness with LogAnnotationAsyncExecutionInterceptor; the
 * advisor is created in afterPropertiesSet, so it exists only after Spring has initialized this
 * bean.
 */
package com.fennotix.mirror.basic.jub.concurrent;

import com.fennotix.mirror.basic.jub.concurrent.annotation.AsyncBusiness;

import java.lang.annotation.Annotation;

import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.InitializingBean;

public class LogAsyncAnnotationBeanPostProcessor extends AbstractBeanFactoryAwareAdvisingPostProcessor
        implements InitializingBean {

    private final Class<? extends Annotation> asyncAnnotationType = AsyncBusiness.class;

    @Override
    public void afterPropertiesSet() {
        // Pointcut matches on the method annotation, the only target AsyncBusiness allows.
        this.advisor = new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(asyncAnnotationType),
                new LogAnnotationAsyncExecutionInterceptor());

    }
}
