/*
 * Runs before the context is refreshed and swaps the bean definition behind Spring's
 * autowired-annotation processor for MockAutowiredAnnotationBeanPostProcessor.
 */
package com.fennotix.mirror.basic.test;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class DisableAutowireRequireInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // Replace the default autowired annotation processor with the mock one.
        GenericApplicationContext ctx = (GenericApplicationContext) applicationContext;
        // Reusing Spring's internal bean name puts this definition in place of the one registered
        // under that name, instead of adding a second processor; the cast fails for non-Generic
        // contexts.
        ctx.registerBeanDefinition("org.springframework.context.annotation.internalAutowiredAnnotationProcessor",
                BeanDefinitionBuilder.rootBeanDefinition(MockAutowiredAnnotationBeanPostProcessor.class).getBeanDefinition());
    }
}
