/*
 * Declares a job on a class and, through the @Component meta-annotation, makes that class a Spring
 * component-scan candidate. Its attributes carry cron, sharding, parameter, strategy, type,
 * registration and log-level settings.
 */
package com.fennotix.mirror.basic.job.annotation;

import com.fennotix.mirror.basic.log.LogLevelEnum;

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
public @interface Job {


    // Required: it has no default, so every @Job must give a cron expression.
    String cron();

    /**
     * 总分片数
     */

    @Deprecated
    int shardingTotalCount() default 1;

    /**
     * 总分片数EL
     */
    String shardingTotalCountEl() default "";

    /**
     * 每个分片的参数
     */
    String shardingItemParameters() default "";

    /**
     * 获取任务业务参数 Parameter that provides user custom logic.
     */
    String jobParameters() default "";

    /**
     * 分片策略 Being used to determine how to sharding.
     */
    String jobShardingStrategyClass() default "";


    JobType jobType() default JobType.SIMPLE_JOB;


    // Kept as a String, not a boolean, and defaults to the text "false".
    String registerAble() default "false";

    // Log level attached to this job, ALL unless set.
    LogLevelEnum logLevel() default LogLevelEnum.ALL;


}
