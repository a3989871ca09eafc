/*
 * Request body that names one job for the disable, enable and trigger endpoints, read from the
 * JSON field job_name.
 */
package com.fennotix.mirror.basic.job.web.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BaseJobRequest implements Serializable {
    @JsonProperty("job_name")
    private String jobName;

    public BaseJobRequest() {
    }

    public String getJobName() {
        return jobName;
    }

    @JsonProperty("job_name")
    public void setJobName(final String jobName) {
        this.jobName = jobName;
    }
}
