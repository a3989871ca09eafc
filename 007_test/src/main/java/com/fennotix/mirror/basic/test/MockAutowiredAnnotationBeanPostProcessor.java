package com.fennotix.mirror.basic.test;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.core.annotation.MergedAnnotation;

/**
 * Treats every @Autowired as required = false: a dependency no bean satisfies is left null.
 */
public class MockAutowiredAnnotationBeanPostProcessor extends AutowiredAnnotationBeanPostProcessor {

    @Override
    protected boolean determineRequiredStatus(MergedAnnotation<?> ann) {
        return false;
    }
}
