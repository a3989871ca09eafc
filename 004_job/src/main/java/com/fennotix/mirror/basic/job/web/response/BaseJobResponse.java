/*
 * Common JSON response body for the job endpoints, with snake_case field names. The constructor
 * presets code "200" and "success", so callers override them only on failure. stack_trace and
 * elapsed_time stay null unless set.
 */
package com.fennotix.mirror.basic.job.web.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BaseJobResponse implements Serializable {

    /**
     * 返回状态码
     */
    @JsonProperty("result_code")
    private String statusCode;

    /**
     * 返回信息
     */
    @JsonProperty("msg")
    private String message;

    /**
     * 堆栈跟踪
     *
     */
    @JsonProperty("stack_trace")
    private String stackTrace;

    /**
     * A boxed Long, so it stays null, not 0, until set.
     */
    @JsonProperty("elapsed_time")
    private Long elapsedTime;

    public BaseJobResponse() {
        // Kept as a String, so a failure code is set as text, for example "500".
        this.statusCode = "200";
        this.message = "success";
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public Long getElapsedTime() {
        return elapsedTime;
    }

    @JsonProperty("result_code")
    public void setStatusCode(final String statusCode) {
        this.statusCode = statusCode;
    }

    @JsonProperty("msg")
    public void setMessage(final String message) {
        this.message = message;
    }

    @JsonProperty("stack_trace")
    public void setStackTrace(final String stackTrace) {
        this.stackTrace = stackTrace;
    }

    @JsonProperty("elapsed_time")
    public void setElapsedTime(final Long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
}
