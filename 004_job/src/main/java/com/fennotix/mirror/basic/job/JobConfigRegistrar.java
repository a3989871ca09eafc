/*
 * Registers the job infrastructure when a configuration class carrying @EnableJobConfig imports
 * this registrar. It first asserts the annotation is present, then adds bean definitions for
 * JobAnnotationProcessor and SchedulerManager, each named by its fully qualified class name.
 */
package com.fennotix.mirror.basic.job;

import com.fennotix.mirror.basic.job.annotation.EnableJobConfig;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.Assert;

public class JobConfigRegistrar implements ImportBeanDefinitionRegistrar {

    /**
     * The public no-arg constructor lets Spring instantiate the registrar reflectively.
     */
    public JobConfigRegistrar() {
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // The attributes serve only the presence check; getAnnotationAttributes gives null without
        // the annotation, and fromMap passes that on as null.
        AnnotationAttributes enableApi = AnnotationAttributes.fromMap(importingClassMetadata.getAnnotationAttributes(EnableJobConfig.class.getName(), false));
        Assert.notNull(enableApi, "@EnableJobConfig is not present on importing class " + importingClassMetadata.getClassName());


        BeanDefinition annotationProcessor = BeanDefinitionBuilder.genericBeanDefinition(JobAnnotationProcessor.class).getBeanDefinition();
        registry.registerBeanDefinition(JobAnnotationProcessor.class.getName(), annotationProcessor);

        // Schedules what the processor collects and provides the job admin APIs.
        registry.registerBeanDefinition(SchedulerManager.class.getName(), BeanDefinitionBuilder.genericBeanDefinition(SchedulerManager.class).getBeanDefinition());
    }
}
