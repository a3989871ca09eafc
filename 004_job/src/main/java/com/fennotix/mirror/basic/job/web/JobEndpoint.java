/*
 * Exposes REST operations under /basic/job/ for ElasticJob jobs. list reads brief info for all
 * jobs and maps each into a JobInfoView. preStop closes every injected job bean that is
 * AutoCloseable. disable, enable and trigger pass a job name to JobOperateAPI. Every response body
 * starts as code "200" and "success". A caught exception is logged and turns the body into "500"
 * with a message naming the job, but the method still returns normally.
 */
package com.fennotix.mirror.basic.job.web;

import com.google.common.collect.Lists;
import com.fennotix.mirror.basic.job.web.request.BaseJobRequest;
import com.fennotix.mirror.basic.job.web.response.BaseJobResponse;
import com.fennotix.mirror.basic.job.web.response.JobInfoResponse;
import com.fennotix.mirror.basic.job.web.response.JobInfoView;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.apache.shardingsphere.elasticjob.api.ElasticJob;
import org.apache.shardingsphere.elasticjob.lite.internal.schedule.JobRegistry;
import org.apache.shardingsphere.elasticjob.lite.lifecycle.api.JobOperateAPI;
import org.apache.shardingsphere.elasticjob.lite.lifecycle.api.JobStatisticsAPI;
import org.apache.shardingsphere.elasticjob.lite.lifecycle.domain.JobBriefInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/basic/job/")
public class JobEndpoint {

    private static final Logger log = LoggerFactory.getLogger(JobEndpoint.class);

    @Resource
    private JobStatisticsAPI jobStatisticsApi;

    /**
     * Optional: stays null when the context has no ElasticJob beans, hence the null check in
     * preStop.
     */
    @Autowired(required = false)
    private List<ElasticJob> elasticJobs;

    @Resource
    private JobOperateAPI jobOperateApi;

    @RequestMapping(value = "list", method = {RequestMethod.GET})
    @ResponseBody
    public JobInfoResponse list() {
        // Lists the jobs known to the statistics API; the LinkedList keeps that collection's
        // iteration order.
        Collection<JobBriefInfo> jobBriefInfos = jobStatisticsApi.getAllJobsBriefInfo();
        List<JobInfoView> jobInfoViewList = Lists.newLinkedList();
        jobBriefInfos.stream().forEach(jobBriefInfo -> {
            JobInfoView jobInfoView = new JobInfoView();
            String jobName = jobBriefInfo.getJobName();
            jobInfoView.setJobName(jobName);
            jobInfoView.setCron(jobBriefInfo.getCron());
            jobInfoView.setDescription(jobBriefInfo.getDescription());
            jobInfoView.setInstanceCount(jobBriefInfo.getInstanceCount());
            jobInfoView.setShardingTotalCount(jobBriefInfo.getShardingTotalCount());
            // Running state comes from this process's JobRegistry, not from the statistics data,
            // and is sent as the text "true" or "false".
            jobInfoView.setJobRunning(String.valueOf(JobRegistry.getInstance().isJobRunning(jobName)));
            // Sends the name of the status enum constant.
            jobInfoView.setStatus(jobBriefInfo.getStatus().name());
            jobInfoViewList.add(jobInfoView);
        });
        return new JobInfoResponse(jobInfoViewList);
    }

    /**
     * Consumes JSON, so callers must send a JSON content type even though no body is read.
     */
    @RequestMapping(value = "pre/stop", method = {RequestMethod.PUT}, consumes = {"application/json"})
    @ResponseBody
    public BaseJobResponse preStop() {
        BaseJobResponse baseJobResponse = new BaseJobResponse();
        if (elasticJobs != null) {
            // Jobs that are not closeable are skipped, and a failing close does not stop the loop.
            // Each failure overwrites the message, so after two failures only the second job is
            // named.
            elasticJobs.stream().filter(job -> job instanceof AutoCloseable).forEach(job -> {
                try {
                    ((AutoCloseable) job).close();
                } catch (Exception e) {
                    log.error("close job:{} error.", job.getClass().getName(), e);
                    baseJobResponse.setStatusCode(String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value()));
                    baseJobResponse.setMessage(String.format("close job:%s error.", job.getClass().getName()));
                }
            });
        }
        return baseJobResponse;
    }

    @RequestMapping(value = "disable", method = {RequestMethod.PUT}, consumes = {"application/json"})
    @ResponseBody
    public BaseJobResponse disable(@RequestBody BaseJobRequest baseJobRequest) {
        // Comes from the JSON field job_name; if that field is missing, null is passed on as is.
        String jobName = baseJobRequest.getJobName();
        BaseJobResponse baseJobResponse = new BaseJobResponse();
        try {
            jobOperateApi.disable(jobName, null);
        } catch (Exception e) {
            log.error("disable job:{} error.", jobName, e);
            baseJobResponse.setStatusCode(String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value()));
            baseJobResponse.setMessage(String.format("disable job:%s error.", jobName));
        }
        return baseJobResponse;
    }

    @RequestMapping(value = "enable", method = {RequestMethod.PUT}, consumes = {"application/json"})
    @ResponseBody
    public BaseJobResponse enable(@RequestBody BaseJobRequest baseJobRequest) {
        String jobName = baseJobRequest.getJobName();
        BaseJobResponse baseJobResponse = new BaseJobResponse();
        try {
            // Same shape as disable; only the JobOperateAPI call and the message text differ.
            jobOperateApi.enable(jobName, null);
        } catch (Exception e) {
            log.error("enable job:{} error.", jobName, e);
            baseJobResponse.setStatusCode(String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value()));
            baseJobResponse.setMessage(String.format("enable job:%s error.", jobName));
        }
        return baseJobResponse;
    }

    @RequestMapping(value = "trigger", method = {RequestMethod.PUT}, consumes = {"application/json"})
    @ResponseBody
    public BaseJobResponse trigger(@RequestBody BaseJobRequest baseJobRequest) {
        String jobName = baseJobRequest.getJobName();
        BaseJobResponse baseJobResponse = new BaseJobResponse();
        try {
            // Unlike disable and enable, this call takes only the job name.
            jobOperateApi.trigger(jobName);
        } catch (Exception e) {
            log.error("trigger job:{} error.", jobName, e);
            baseJobResponse.setStatusCode(String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value()));
            baseJobResponse.setMessage(String.format("trigger job:%s error.", jobName));
        }
        return baseJobResponse;
    }
}
