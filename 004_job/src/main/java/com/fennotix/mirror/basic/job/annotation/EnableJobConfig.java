/*
 * Meta-annotation for a configuration type: its @Import pulls JobConfigRegistrar into the Spring
 * context of the class that carries it, and runtime retention lets Spring read it.
 */
package com.fennotix.mirror.basic.job.annotation;

import com.fennotix.mirror.basic.job.JobConfigRegistrar;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Import(JobConfigRegistrar.class)
public @interface EnableJobConfig {
}
