/*
 * Groups several @Job entries on one class and, like @Job, makes that class a Spring
 * component-scan candidate through @Component.
 */
package com.fennotix.mirror.basic.job.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Component
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Jobs {

    // Required here, unlike in @Job, which defaults to SIMPLE_JOB.
    JobType jobType();

    Job[] JOBS();

    String registerAble() default "false";


}
