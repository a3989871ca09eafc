/*
 * Checks that each refused annotation setup stops the Spring context from starting, with the
 * expected message somewhere in the failure's stack trace. Each CSV row names a nested
 * configuration class, loaded by reflection and run on a fresh ApplicationContextRunner with
 * @EnableJobConfig. The four cases are an empty @Jobs list, @Job on a class that is not a job,
 * @Jobs on a class that is not a job, and a cron placeholder with no property behind it.
 */
package com.fennotix.mirror.basic.job;

import com.fennotix.mirror.basic.job.annotation.EnableJobConfig;
import com.fennotix.mirror.basic.job.annotation.Job;
import com.fennotix.mirror.basic.job.annotation.JobType;
import com.fennotix.mirror.basic.job.annotation.Jobs;

import org.apache.shardingsphere.elasticjob.api.ShardingContext;
import org.apache.shardingsphere.elasticjob.simple.job.SimpleJob;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Annotated beans that JobAnnotationProcessor refuses stop the context from starting.
 */
class JobAnnotationStartupTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "EmptyJobs      | Jobs.JOBS can not be empty.",
            "NotAJob        | @Job must implements ElasticJob.",
            "NotAJobs       | @Job must implements ElasticJob.",
            "MissingConfig  | can not find config for ${job.test.nowhere}"})
    void refusedJobFailsStartup(String config, String message) throws Exception {
        // The CSV value must match a nested class's simple name exactly, because the binary name
        // has the form Outer$Inner. A typo gives ClassNotFoundException, not a failed assertion.
        Class<?> configClass = Class.forName(JobAnnotationStartupTest.class.getName() + "$" + config);

        // run hands over a context even when startup fails. getFailure asserts that it did fail,
        // and hasStackTraceContaining searches the whole cause chain, so the message is found even
        // when wrapped by bean creation errors.
        new ApplicationContextRunner().withUserConfiguration(configClass).run(context ->
                assertThat(context).getFailure().hasStackTraceContaining(message));
    }

    @Configuration
    @EnableJobConfig
    static class EmptyJobs {
        @Bean
        EmptyJobsBean emptyJobs() {
            return new EmptyJobsBean();
        }
    }

    @Configuration
    @EnableJobConfig
    static class NotAJob {
        @Bean
        PlainBean plain() {
            return new PlainBean();
        }
    }

    @Configuration
    @EnableJobConfig
    static class NotAJobs {
        @Bean
        PlainJobsBean plainJobs() {
            return new PlainJobsBean();
        }
    }

    @Configuration
    @EnableJobConfig
    static class MissingConfig {
        /**
         * The runner is given no properties, so job.test.nowhere has nothing to resolve to.
         */
        @Bean
        UnresolvedJob unresolved() {
            return new UnresolvedJob();
        }
    }

    /**
     * @Jobs wins over the @Job it inherits.
     */
    @Jobs(jobType = JobType.SIMPLE_JOB, JOBS = {})
    static class EmptyJobsBean extends UnresolvedJob {
    }

    /**
     * Refused even though it would not be registered.
     */
    @Job(cron = "0/1 * * * * ?")
    static class PlainBean {
    }

    /**
     * registerAble is true, so this entry would be used, yet the class is not an ElasticJob, which
     * is what the expected message names.
     */
    @Jobs(jobType = JobType.SIMPLE_JOB, JOBS = {@Job(cron = "0/1 * * * * ?", registerAble = "true")})
    static class PlainJobsBean {
    }

    /**
     * Also the parent of EmptyJobsBean, which makes that class an ElasticJob and leaves its empty
     * JOBS list as the only thing refused.
     */
    @Job(cron = "${job.test.nowhere}", registerAble = "true")
    static class UnresolvedJob implements SimpleJob {
        @Override
        public void execute(ShardingContext shardingContext) {
        }
    }
}
