/*
 * Turns job registry entries into running ElasticJob schedules, and publishes two lifecycle API
 * beans built on the same registry center. Entries passed to the static collectRuntime wait in a
 * shared list until the ApplicationReadyEvent. Each waiting entry is then removed and handed to
 * collect. collect may set a trace log level for the job name, then builds a ScheduleJobBootstrap,
 * starts it and keeps it. destroy shuts down the bootstraps this instance kept, so only schedules
 * started through collect are stopped here.
 */
package com.fennotix.mirror.basic.job;

import com.fennotix.mirror.basic.job.listener.EnableJobLogListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.apache.shardingsphere.elasticjob.api.JobConfiguration;
import org.apache.shardingsphere.elasticjob.lite.api.bootstrap.impl.ScheduleJobBootstrap;
import org.apache.shardingsphere.elasticjob.lite.lifecycle.api.JobOperateAPI;
import org.apache.shardingsphere.elasticjob.lite.lifecycle.api.JobStatisticsAPI;
import org.apache.shardingsphere.elasticjob.lite.lifecycle.internal.operate.JobOperateAPIImpl;
import org.apache.shardingsphere.elasticjob.lite.lifecycle.internal.statistics.JobStatisticsAPIImpl;
import org.apache.shardingsphere.elasticjob.reg.base.CoordinatorRegistryCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;

/**
 * Schedules the jobs JobAnnotationProcessor collects once the application is ready, and gives JobEndpoint its
 * lifecycle APIs. Everything runs on the registry center the ElasticJob starter builds from elasticjob.reg-center.*.
 */
public class SchedulerManager implements JobCollector, ApplicationListener<ApplicationReadyEvent>, DisposableBean {

    /**
     * Entries collected while the context starts, before they can be scheduled.
     */
    private static final List<JobRegistryEntry> RUNTIME_ENTRIES = new CopyOnWriteArrayList<>();

    private final Logger logger = LoggerFactory.getLogger(SchedulerManager.class);

    /**
     * Holds only bootstraps whose schedule() returned. Iteration in destroy walks a snapshot, so a
     * collect running at the same moment cannot break the loop.
     */
    private final List<ScheduleJobBootstrap> bootstraps = new CopyOnWriteArrayList<>();

    @Resource
    private CoordinatorRegistryCenter regCenter;

    /**
     * Static, so entries can be added before this bean exists or has its registry center injected;
     * they are scheduled only when onApplicationEvent runs.
     */
    public static void collectRuntime(JobRegistryEntry entry) {
        RUNTIME_ENTRIES.add(entry);
    }

    @Bean
    public JobStatisticsAPI jobStatisticsApi() {
        // Both APIs share the injected registry center with the bootstraps, so they see and change
        // the jobs that collect scheduled.
        return new JobStatisticsAPIImpl(regCenter);
    }

    @Bean
    public JobOperateAPI jobOperateApi() {
        return new JobOperateAPIImpl(regCenter);
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // The loop walks a snapshot of the copy-on-write list, so removing the current entry is
        // allowed and each entry seen is scheduled once by this pass. Entries added during the
        // loop stay in the list.
        for (JobRegistryEntry entry : RUNTIME_ENTRIES) {
            RUNTIME_ENTRIES.remove(entry);
            collect(entry);
        }
    }

    @Override
    public void collect(JobRegistryEntry entry) {
        JobConfiguration config = entry.getJobConfiguration();
        // A null log level leaves the trace setting untouched; otherwise the level is registered
        // under the job name before the job can first run.
        if (entry.getLogLevel() != null) {
            EnableJobLogListener.traceLog(config.getJobName(), entry.getLogLevel());
        }
        ScheduleJobBootstrap bootstrap = new ScheduleJobBootstrap(regCenter, entry.getElasticJob(), config);
        // If schedule() throws, the bootstrap is never kept and the exception leaves collect, and
        // also leaves onApplicationEvent with the remaining entries still waiting.
        bootstrap.schedule();
        bootstraps.add(bootstrap);
        logger.info("scheduled JOB[{}] with cron {}", config.getJobName(), config.getCron());
    }

    /**
     * Stops this context's schedulers before the registry center closes.
     */
    @Override
    public void destroy() {
        // Shutdown runs in scheduling order; an exception from one bootstrap ends the loop there.
        bootstraps.forEach(ScheduleJobBootstrap::shutdown);
    }
}
