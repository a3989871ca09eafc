/*
 * Wraps each ElasticJob run in a log context. beforeJobExecuted clears the MDC and opens a log
 * with a fresh random UUID and the job's simple name, and afterJobExecuted ends that log. Both
 * look up the log level in a static map keyed by the upper-cased simple job name. traceLog fills
 * that map, and a lookup with no entry falls back to ACTION.
 */
package com.fennotix.mirror.basic.job.listener;

import com.google.common.collect.Maps;
import com.fennotix.mirror.basic.log.LogHelper;
import com.fennotix.mirror.basic.log.LogLevelEnum;

import java.util.Map;
import java.util.UUID;

import org.apache.shardingsphere.elasticjob.infra.listener.ElasticJobListener;
import org.apache.shardingsphere.elasticjob.infra.listener.ShardingContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.Assert;

/**
 * 任务日志监控
 */
public class EnableJobLogListener implements ElasticJobListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnableJobLogListener.class);

    /**
     * Shared by every instance. Keys are upper-cased simple names, so "a.b.MyJob" and "MyJob" both
     * use the key "MYJOB".
     */
    private final static Map<String, LogLevelEnum> MAP = Maps.newHashMap();

    @Override
    public void beforeJobExecuted(ShardingContexts shardingContext) {
        // Drops MDC entries left on this thread before the new log starts.
        MDC.clear();
        String actionName = simpleName(shardingContext.getJobName());
        LogHelper.initLog(logLevelType(actionName), UUID.randomUUID().toString(), "", "", actionName);
        LOGGER.debug("===================beforeJobExecuted===================");
    }

    @Override
    public void afterJobExecuted(ShardingContexts shardingContext) {
        LOGGER.debug("===================afterJobExecuted===================");
        LogHelper.endLog(logLevelType(shardingContext.getJobName()));
    }

    @Override
    public String getType() {
        return this.getClass().getName();
    }

    @Override
    public int order() {
        // Returns the lowest possible int as this listener's order.
        return Integer.MIN_VALUE;
    }

    private static String simpleName(String jobName) {
        // Keeps the text after the last dot, so "com.x.MyJob" gives "MyJob". With no dot,
        // lastIndexOf returns -1 and the whole name is kept.
        return jobName.substring(jobName.lastIndexOf('.') + 1);
    }

    private LogLevelEnum logLevelType(String jobName) {
        String actualName = simpleName(jobName).toUpperCase();
        // Works the same with a full or a simple name, because simpleName returns a simple name
        // unchanged.
        return MAP.getOrDefault(actualName, LogLevelEnum.ACTION);
    }


    public static void traceLog(String jobName, LogLevelEnum logLevelEnum) {
        // Rejects null, empty or whitespace-only names before registering.
        Assert.hasText(jobName, "jobName can not be empty.");
        MAP.put(simpleName(jobName).toUpperCase(), logLevelEnum);
    }


}
