/*
 * Runs the job module end to end against an in-process ZooKeeper, observing the jobs through their
 * side effects, captured console output, and JobEndpoint over MockMvc. Four annotated beans are
 * declared. tickJob and failJob fire every second, pairJob yields two jobs from one @Jobs, and
 * offJob's registerAble resolves to false. The chained properties route pairJob-0's cron,
 * registerAble and shard count through placeholders. All tests share one context and its live
 * schedules, so disableEnableAndTriggerAct re-enables tickJob before it finishes.
 */
package com.fennotix.mirror.basic.job;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennotix.mirror.basic.job.annotation.EnableJobConfig;
import com.fennotix.mirror.basic.job.annotation.Job;
import com.fennotix.mirror.basic.job.annotation.JobType;
import com.fennotix.mirror.basic.job.annotation.Jobs;
import com.fennotix.mirror.basic.job.web.JobEndpoint;
import com.fennotix.mirror.basic.log.ActionLoggerImpl;
import com.fennotix.mirror.basic.log.LogHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.shardingsphere.elasticjob.api.ShardingContext;
import org.apache.shardingsphere.elasticjob.simple.job.SimpleJob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * @EnableJobConfig on a real ZooKeeper: annotated jobs are scheduled, logged and administered over HTTP.
 */
@SpringBootTest(classes = JobSchedulingTest.App.class, properties = {
        "elasticjob.reg-center.namespace=job-test",
        "job.test.never=0 0 0 1 1 ? 2099",
        "job.test.cron=${job.test.never}",
        "job.test.on=true",
        "job.test.shards=2",
        "job.test.off=false"})
@AutoConfigureMockMvc
@DirtiesContext
@ExtendWith(OutputCaptureExtension.class)
class JobSchedulingTest {

    // Upper bound for each await. Polling stops as soon as the condition holds, so the full wait
    // is only spent when a test fails.
    private static final Duration WAIT = Duration.ofSeconds(20);

    // Static and created lazily, so repeated calls of zookeeper reuse one server and one connect
    // string.
    private static TestingServer zk;

    private final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TickJob tickJob;

    @Autowired
    private PairJob pairJob;

    @DynamicPropertySource
    static void zookeeper(DynamicPropertyRegistry registry) throws Exception {
        if (zk == null) {
            // Data under target/, the port on loopback only.
            File data = Files.createTempDirectory(Path.of("target"), "zk").toFile();
            // The trailing true starts the server at construction, so its connect string is ready
            // before any bean reads the registry property.
            zk = new TestingServer(new InstanceSpec(data, -1, -1, -1, true, -1, -1, -1,
                    Map.of("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        }
        // Registered as a supplier, so the connect string is read when the property is resolved,
        // after the server above exists.
        registry.add("elasticjob.reg-center.server-lists", zk::getConnectString);
    }

    @Test
    void cronJobRunsInsideItsActionLogAndErrorsReachTheHandlers(CapturedOutput output) {
        // Waiting for at least two runs shows the one-second cron fires repeatedly, not just once
        // at startup.
        await().atMost(WAIT).until(() -> tickJob.actions.size() >= 2);
        // The listener opened a log named after the job, and put it into the MDC.
        assertThat(tickJob.actions).allMatch("tickJob|tickJob"::equals);
        // Level ALL (the @Job default) writes the start line too; each run ends its log.
        await().atMost(WAIT).until(() -> output.getOut().contains("start action=tickJob")
                && output.getOut().contains("end action=tickJob"));

        // failJob is waited for on its own because its runs are separate from tickJob's. The
        // checks below expect both error lines, the end of failJob's action log, and the exception
        // text, so a failing run still closes its log.
        await().atMost(WAIT).until(() -> output.getOut().contains("unexpected exception"));
        assertThat(output.getOut()).contains("Job 'failJob' exception occur in job processing")
                .contains("end action=failJob")
                .contains("java.lang.IllegalStateException: fail-job boom");
    }

    @Test
    void listShowsEachRegisteredJob() throws Exception {
        // One tickJob run means scheduling has happened, so the list reflects every job that was
        // registered.
        await().atMost(WAIT).until(() -> !tickJob.actions.isEmpty());
        Map<String, JsonNode> jobs = jobs();

        // @Jobs gives <bean>-<index>; offJob's registerAble resolves to false.
        assertThat(jobs).containsOnlyKeys("tickJob", "failJob", "pairJob-0", "pairJob-1");
        // tickJob's literal cron comes back unchanged.
        assertThat(jobs.get("tickJob").get("cron").asText()).isEqualTo("0/1 * * * * ?");
        assertThat(jobs.get("tickJob").get("instance_count").asInt()).isEqualTo(1);
        // pairJob-0's cron passed through two placeholders, job.test.cron and then job.test.never.
        // Its shard count is 2 from job.test.shards, while pairJob-1 sets no count and lists 1.
        assertThat(jobs.get("pairJob-0").get("cron").asText()).isEqualTo("0 0 0 1 1 ? 2099");
        assertThat(jobs.get("pairJob-0").get("sharding_total_count").asInt()).isEqualTo(2);
        assertThat(jobs.get("pairJob-1").get("sharding_total_count").asInt()).isEqualTo(1);
        // job_running is compared as text. With a 2099 cron, pairJob-0 is idle when listed.
        assertThat(jobs.get("pairJob-0").get("job_running").asText()).isEqualTo("false");
        // Every listed job reports some status, whatever state another test left it in.
        assertThat(jobs.values()).allMatch(job -> job.hasNonNull("status"));
    }

    @Test
    void disableEnableAndTriggerAct() throws Exception {
        // Success is read from result_code in the JSON body; the HTTP status is not checked.
        assertThat(call(put("/basic/job/disable"), "{\"job_name\":\"tickJob\"}").get("result_code").asText()).isEqualTo("200");
        assertThat(jobs().get("tickJob").get("status").asText()).isEqualTo("DISABLED");

        assertThat(call(put("/basic/job/enable"), "{\"job_name\":\"tickJob\"}").get("result_code").asText()).isEqualTo("200");
        // OK is awaited, while DISABLED was asserted at once, so the test allows the re-enabled
        // status time to show.
        await().atMost(WAIT).until(() -> "OK".equals(jobs().get("tickJob").get("status").asText()));

        // pairJob-1 never fires on its cron: only the trigger runs it.
        assertThat(call(put("/basic/job/trigger"), "{\"job_name\":\"pairJob-1\"}").get("result_code").asText()).isEqualTo("200");
        // pairJob-0 runs the same bean under its own job name, so its absence from ran shows the
        // trigger reached only the named job.
        await().atMost(WAIT).until(() -> pairJob.ran.contains("pairJob-1"));
        assertThat(pairJob.ran).doesNotContain("pairJob-0");

        // A body without job_name still gets a JSON answer: result_code 500, with the null name in
        // the message.
        JsonNode failed = call(put("/basic/job/trigger"), "{}");
        assertThat(failed.get("result_code").asText()).isEqualTo("500");
        assertThat(failed.get("msg").asText()).isEqualTo("trigger job:null error.");
    }

    @Test
    void preStopClosesEveryAutoCloseableJob() throws Exception {
        JsonNode response = call(put("/basic/job/pre/stop"), "{}");

        // Asserted right after the call returns, so pre/stop has closed the jobs before it
        // answers.
        assertThat(tickJob.closed).isTrue();
        // failJob's close fails: reported, and the other jobs are still closed.
        assertThat(response.get("result_code").asText()).isEqualTo("500");
        // getName gives the nested binary name, JobSchedulingTest$FailJob under its package.
        assertThat(response.get("msg").asText()).isEqualTo("close job:" + FailJob.class.getName() + " error.");
    }

    // Keys the list by job_name; a duplicate name would keep only the last entry.
    private Map<String, JsonNode> jobs() throws Exception {
        Map<String, JsonNode> jobs = new HashMap<>();
        call(get("/basic/job/list"), null).get("job_info_list").forEach(job -> jobs.put(job.get("job_name").asText(), job));
        return jobs;
    }

    private JsonNode call(MockHttpServletRequestBuilder request, String body) throws Exception {
        // Only requests that carry a body get a JSON content type; the list GET goes out bare.
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(body);
        }
        // Every response is parsed as JSON whatever its HTTP status, so error answers are checked
        // through their body fields.
        return mapper.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    // Auto-configuration supplies the registry center and MockMvc, @EnableJobConfig handles the
    // annotated beans, and @Import adds JobEndpoint so its paths answer.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableJobConfig
    @Import(JobEndpoint.class)
    static class App {

        @Bean
        TickJob tickJob() {
            return new TickJob();
        }

        @Bean
        FailJob failJob() {
            return new FailJob();
        }

        @Bean
        PairJob pairJob() {
            return new PairJob();
        }

        /**
         * Declared as a bean, so its registerAble placeholder is resolved to false and
         * listShowsEachRegisteredJob can check that it is left out.
         */
        @Bean
        OffJob offJob() {
            return new OffJob();
        }
    }

    @Job(cron = "0/1 * * * * ?", registerAble = "true")
    static class TickJob implements SimpleJob, AutoCloseable {

        /**
         * Each entry joins the current action log's action and the MDC action with a bar. It is
         * copy-on-write because scheduler threads add while the test reads.
         */
        final List<String> actions = new CopyOnWriteArrayList<>();

        /**
         * volatile because close and the assertion may run on different threads.
         */
        volatile boolean closed;

        @Override
        public void execute(ShardingContext shardingContext) {
            actions.add(ActionLoggerImpl.get().currentActionLog().getAction() + "|" + MDC.get(LogHelper.MDC_ACTION));
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Job(cron = "0/1 * * * * ?", registerAble = "true")
    static class FailJob implements SimpleJob, AutoCloseable {

        @Override
        public void execute(ShardingContext shardingContext) {
            // Every run throws, which produces the error lines the first test waits for.
            throw new IllegalStateException("fail-job boom");
        }

        @Override
        public void close() {
            throw new IllegalStateException("cannot close");
        }
    }

    // Two entries give two jobs, pairJob-0 and pairJob-1, both running this bean's execute. The
    // first takes its cron, registerAble and shard count from placeholders; the second uses
    // literal values.
    @Jobs(jobType = JobType.SIMPLE_JOB, JOBS = {
            @Job(cron = "${job.test.cron}", registerAble = "${job.test.on}", shardingTotalCountEl = "${job.test.shards}"),
            @Job(cron = "0 0 0 1 1 ? 2099", registerAble = "true")})
    static class PairJob implements SimpleJob {

        // Job names this bean ran under. It is a set because pairJob-0's two shards would add the
        // same name twice.
        final Set<String> ran = ConcurrentHashMap.newKeySet();

        @Override
        public void execute(ShardingContext shardingContext) {
            ran.add(shardingContext.getJobName());
        }
    }

    @Job(cron = "0/1 * * * * ?", registerAble = "${job.test.off}")
    static class OffJob implements SimpleJob {

        @Override
        public void execute(ShardingContext shardingContext) {
        }
    }
}
