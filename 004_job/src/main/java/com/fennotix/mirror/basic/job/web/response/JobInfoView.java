/*
 * One row of the job list response. JobEndpoint.list fills it field by field from JobBriefInfo
 * plus the local running state, and it is written out with snake_case JSON names.
 */
package com.fennotix.mirror.basic.job.web.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class JobInfoView implements Serializable {

    /**
     * Uses the same job_name key as BaseJobRequest.
     */
    @JsonProperty("job_name")
    private String jobName;

    /**
     * Holds the name of the job's status enum constant, as set by JobEndpoint.list.
     */
    @JsonProperty("status")
    private String status;

    @JsonProperty("description")
    private String description;

    @JsonProperty("cron")
    private String cron;

    /**
     * Stored as an int, so an unset count is sent as 0 rather than omitted.
     */
    @JsonProperty("instance_count")
    private int instanceCount;

    @JsonProperty("sharding_total_count")
    private int shardingTotalCount;

    /**
     * Holds "true" or "false" as text, not as a JSON boolean.
     */
    @JsonProperty("job_running")
    private String jobRunning;

    /**
     * Lets Jackson create the object when reading JSON.
     */
    public JobInfoView() {
    }

    public String getJobName() {
        return jobName;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public String getCron() {
        return cron;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public int getShardingTotalCount() {
        return shardingTotalCount;
    }

    public String getJobRunning() {
        return jobRunning;
    }

    @JsonProperty("job_name")
    public void setJobName(final String jobName) {
        this.jobName = jobName;
    }

    @JsonProperty("status")
    public void setStatus(final String status) {
        this.status = status;
    }

    @JsonProperty("description")
    public void setDescription(final String description) {
        this.description = description;
    }

    @JsonProperty("cron")
    public void setCron(final String cron) {
        this.cron = cron;
    }

    @JsonProperty("instance_count")
    public void setInstanceCount(final int instanceCount) {
        this.instanceCount = instanceCount;
    }

    @JsonProperty("sharding_total_count")
    public void setShardingTotalCount(final int shardingTotalCount) {
        this.shardingTotalCount = shardingTotalCount;
    }

    @JsonProperty("job_running")
    public void setJobRunning(final String jobRunning) {
        this.jobRunning = jobRunning;
    }
}
