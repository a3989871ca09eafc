/*
 * Lists the kinds of job that @Job or @Jobs may name; SIMPLE_JOB is the only one.
 */
package com.fennotix.mirror.basic.job.annotation;

public enum  JobType {
    SIMPLE_JOB;

    private JobType(){
    }
}
