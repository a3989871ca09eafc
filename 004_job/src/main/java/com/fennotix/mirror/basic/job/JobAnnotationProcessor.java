/*
 * Spring bean post-processor that, after each bean initializes, turns a @Jobs or @Job annotation
 * on the bean's class into ElasticJob configurations. Each configuration is wrapped in a
 * JobRegistryEntry together with the bean itself and handed to SchedulerManager.collectRuntime.
 * @Jobs wins: when it is present, @Job is not checked, and each of its entries becomes a job named
 * after the bean plus its index. The registerAble, cron and shardingTotalCountEl attributes may
 * hold ${...} placeholders, which are resolved through the injected Environment; an unresolvable
 * one fails with IllegalArgumentException.
 */
package com.fennotix.mirror.basic.job;

import com.fennotix.mirror.basic.job.annotation.Job;
import com.fennotix.mirror.basic.job.annotation.Jobs;
import com.fennotix.mirror.basic.job.exception.CommonJobExceptionHandle;
import com.fennotix.mirror.basic.job.listener.EnableJobLogListener;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.shardingsphere.elasticjob.api.ElasticJob;
import org.apache.shardingsphere.elasticjob.api.JobConfiguration;
import org.apache.shardingsphere.elasticjob.infra.listener.ElasticJobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanCreationNotAllowedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;

public class JobAnnotationProcessor implements BeanPostProcessor {

    private final Logger logger = LoggerFactory.getLogger(JobAnnotationProcessor.class);

    /**
     * Listener types attached to every registered job; their class names go into each
     * configuration as listener type strings.
     */
    private final Class<? extends ElasticJobListener>[] bListeners = new Class[]{EnableJobLogListener.class};

    /**
     * Field-injected source for resolving ${...} placeholders in annotation attributes.
     */
    @Autowired
    private Environment env;

    /**
     * Nothing happens here; jobs are registered only after the bean is fully initialized.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        Jobs jobs = AnnotationUtils.getAnnotation(bean.getClass(), Jobs.class);

        if (jobs != null) {
            if (!(bean instanceof ElasticJob)) {
                throw new BeanCreationNotAllowedException(beanName, "@Job must implements ElasticJob.");
            }

            // An empty JOBS array is rejected rather than silently registering nothing.
            if (jobs.JOBS().length <= 0) {
                throw new BeanCreationException("Jobs.JOBS can not be empty.");
            }

            // Each entry gets its own name but shares the same bean instance: a bean "orderJob"
            // with two entries registers orderJob-0 and orderJob-1.
            IntStream.range(0, jobs.JOBS().length).forEach(i -> registerJob(bean, beanName + "-" + i, jobs.JOBS()[i]));
        } else {
            Job job = AnnotationUtils.findAnnotation(bean.getClass(), Job.class);

            if (job != null) {
                this.registerJob(bean, beanName, job);
            }
        }

        return bean;
    }

    private void registerJob(Object bean, String jobName, Job job) {

        // Repeated here because the single @Job path in the caller does not check the type.
        if (!(bean instanceof ElasticJob)) {
            throw new BeanCreationNotAllowedException(jobName, "@Job must implements ElasticJob.");
        }

        // A placeholder resolving to "true" registers the job; any other text, such as "yes" or
        // "", parses to false and the job is only logged.
        if (toRegisterAble(job.registerAble())) {
            logger.warn("register JOB[" + jobName + "]" + " with cron " + job.cron());

            String[] listeners = Arrays.stream(bListeners).map(Class::getName).toArray(String[]::new);

            // A non-blank shardingTotalCountEl overrides shardingTotalCount: "${shards}" resolving
            // to "4" gives 4, while a blank value yields null and the fixed count is used.
            Integer shardingTotal = toShardingCount(job.shardingTotalCountEl());
            int shardingCount = shardingTotal == null ? job.shardingTotalCount() : shardingTotal;

            JobRegistryEntry entry = new JobRegistryEntry((ElasticJob) bean,
                    getLiteJobConfiguration(jobName, toCron(job.cron()), shardingCount, job.shardingItemParameters(), job.jobParameters(), job.jobShardingStrategyClass(), listeners),
                    job.logLevel());

            SchedulerManager.collectRuntime(entry);
        } else {
            logger.warn("find JOB[{}] but not register with registerAble '{}'", bean.getClass().getName(), job.registerAble());
        }
    }

    private String toCron(String cron) {
        if (isEL(cron)) {
            String value = env.resolvePlaceholders(cron);

            // resolvePlaceholders leaves an unresolvable placeholder that has no default as it is,
            // so an unchanged string means no property matched.
            if (value.equalsIgnoreCase(cron)) {
                throw new IllegalArgumentException("can not find config for " + cron);
            }

            // Recursing re-checks the resolved value, so a result that still holds placeholder
            // syntax is resolved again or rejected.
            return toCron(value);
        }

        return cron;
    }

    private boolean toRegisterAble(String registerStr) {
        if (isEL(registerStr)) {
            String value = env.resolvePlaceholders(registerStr);

            if (value.equalsIgnoreCase(registerStr)) {
                throw new IllegalArgumentException("can not find config for " + registerStr);
            }

            return toRegisterAble(value);
        }

        return Boolean.parseBoolean(registerStr);
    }

    private Integer toShardingCount(String shardingCountStr) {

        if (isEL(shardingCountStr)) {
            String value = env.resolvePlaceholders(shardingCountStr);

            if (value.equalsIgnoreCase(shardingCountStr)) {
                throw new IllegalArgumentException("can not find config for " + shardingCountStr);
            }

            return toShardingCount(value);
        }

        // Non-numeric text makes Integer.parseInt throw NumberFormatException.
        return StringUtils.isBlank(shardingCountStr) ? null : Integer.parseInt(shardingCountStr);
    }

    private boolean isEL(String text) {
        // Only checks that both markers occur somewhere, not their order or pairing.
        return text.contains("${") && text.contains("}");
    }

    /**
     * misfire(false) drops missed firings, and overwrite(true) makes this configuration replace
     * one already stored in the registry center.
     */
    private JobConfiguration getLiteJobConfiguration(final String jobName, final String cron, final int shardingTotalCount,
                                                     final String shardingItemParameters, final String jobParameters, final String jobShardingStrategyClass, String[] jobListeners) {
        // 定义作业核心配置
        return JobConfiguration.newBuilder(jobName, shardingTotalCount)
                .cron(cron)
                .shardingItemParameters(shardingItemParameters)
                .jobParameter(jobParameters).misfire(false).overwrite(true)
                .jobListenerTypes(jobListeners)
                .jobShardingStrategyType(jobShardingStrategyClass)
                .jobErrorHandlerType(CommonJobExceptionHandle.EGG_ERROR_HANDLER_TYPE)
                .build();
    }

}
