/*
 * Starts a local ZooKeeper before the Spring context, points the job registry at it, then uses
 * MockMvc to check the job list and the order endpoint with and without session headers.
 */
package com.fennotix.mirror.example;

import com.fennotix.mirror.basic.test.SpringTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The example context on a ZooKeeper from curator-test: its job is listed, its order endpoint checks the session.
 */
@AutoConfigureMockMvc
@DirtiesContext
public class ExampleApplicationTest extends SpringTest {

    /**
     * Static because both the class rule and the static property source use it before any test
     * instance exists.
     */
    private static TestingServer zk;

    /**
     * Class rules wrap the context: ZooKeeper starts before it and stops after @DirtiesContext closes it.
     */
    @ClassRule
    public static final ExternalResource ZOOKEEPER = new ExternalResource() {
        @Override
        protected void before() throws Exception {
            // The data directory is created under target; createTempDirectory fails if target does
            // not exist yet.
            File data = Files.createTempDirectory(Path.of("target"), "zk").toFile();
            // A port of -1 lets curator pick a free port, and the true after the three ports
            // deletes the data directory on close. clientPortAddress binds the server to loopback,
            // and the final true starts it at once.
            zk = new TestingServer(new InstanceSpec(data, -1, -1, -1, true, -1, -1, -1,
                    Map.of("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        }

        @Override
        protected void after() {
            try {
                zk.close();
            } catch (Exception e) {
                // after() cannot throw a checked exception, so a failed close is wrapped and still
                // fails the run.
                throw new IllegalStateException(e);
            }
        }
    };

    @DynamicPropertySource
    static void zookeeper(DynamicPropertyRegistry registry) {
        // A supplier, so the connect string is read only when the context asks for it, after the
        // class rule has started the server.
        registry.add("elasticjob.reg-center.server-lists", () -> zk.getConnectString());
    }

    @Autowired
    private MockMvc mvc;

    @Test
    public void jobIsListedAndOrdersNeedTheSession() throws Exception {
        // Index 0 expects orderCountJob to be the first job listed.
        mvc.perform(get("/basic/job/list"))
                .andExpect(jsonPath("$.job_info_list[0].job_name").value("orderCountJob"))
                .andExpect(jsonPath("$.job_info_list[0].cron").value("0/10 * * * * ?"));

        // Without the tm-user-id and tm-role-perms headers, the session check refuses the call and
        // the body carries result_code 403.
        mvc.perform(post("/example/orders").param("name", "pen").param("amount", "3"))
                .andExpect(jsonPath("$.result_code").value(403));

        // Saved in the request (create_by from tm-user-id), confirmed on the async executor, message in zh_CN.
        mvc.perform(post("/example/orders").param("name", "pen").param("amount", "3")
                        .header("tm-user-id", "7").header("tm-role-perms", "order").header("locale", "zh-CN"))
                .andExpect(jsonPath("$.result_code").value(200))
                .andExpect(jsonPath("$.msg").value("成功"))
                .andExpect(jsonPath("$.data.createBy").value(7))
                .andExpect(jsonPath("$.data.status").value("CONFIRMED"));
    }
}
