/*
 * Response for the job list endpoint; it adds job_info_list to the inherited code and message,
 * which start as "200" and "success".
 */
package com.fennotix.mirror.basic.job.web.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class JobInfoResponse extends BaseJobResponse {


    @JsonProperty("job_info_list")
    private List<JobInfoView> jobInfoViewList;

    public List<JobInfoView> getJobInfoViewList() {
        return jobInfoViewList;
    }

    @JsonProperty("job_info_list")
    public void setJobInfoViewList(final List<JobInfoView> jobInfoViewList) {
        this.jobInfoViewList = jobInfoViewList;
    }

    public JobInfoResponse(final List<JobInfoView> jobInfoViewList) {
        this.jobInfoViewList = jobInfoViewList;
    }

    /**
     * The no-argument form leaves the list null and lets Jackson build the object when reading
     * JSON.
     */
    public JobInfoResponse() {
    }
}
