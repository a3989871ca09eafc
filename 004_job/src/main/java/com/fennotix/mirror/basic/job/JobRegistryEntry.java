/*
 * Holds one job's ElasticJob instance, its JobConfiguration and a log level.
 * JobAnnotationProcessor builds one per registered job and hands it to SchedulerManager. Values
 * are fixed at construction, with no setters.
 */
package com.fennotix.mirror.basic.job;

import com.fennotix.mirror.basic.log.LogLevelEnum;

import org.apache.shardingsphere.elasticjob.api.ElasticJob;
import org.apache.shardingsphere.elasticjob.api.JobConfiguration;
import org.springframework.util.Assert;

public class JobRegistryEntry {

    private JobConfiguration liteJobConfiguration;

    private LogLevelEnum logLevelEnum;

    private ElasticJob elasticJob;

    /**
     * Defaults the log level to LogLevelEnum.ALL.
     */
    public JobRegistryEntry(ElasticJob elasticJob, JobConfiguration liteJobConfiguration) {
        this(elasticJob, liteJobConfiguration, LogLevelEnum.ALL);
    }

    /**
     * The job and its configuration must be non-null, or Assert throws IllegalArgumentException;
     * the log level is not checked and may be null.
     */
    public JobRegistryEntry(ElasticJob elasticJob, JobConfiguration liteJobConfiguration, LogLevelEnum logLevelEnum) {
        Assert.notNull(elasticJob, "elasticJob can not be null.");
        Assert.notNull(liteJobConfiguration, "liteJobConfiguration can not be null.");

        this.elasticJob = elasticJob;
        this.liteJobConfiguration = liteJobConfiguration;
        this.logLevelEnum = logLevelEnum;
    }

    public JobConfiguration getJobConfiguration() {
        return liteJobConfiguration;
    }

    public LogLevelEnum getLogLevel() {
        return logLevelEnum;
    }

    public ElasticJob getElasticJob() {
        return elasticJob;
    }
}
