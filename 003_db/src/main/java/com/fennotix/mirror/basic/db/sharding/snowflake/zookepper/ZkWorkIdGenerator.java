/*
 * Assigns this instance a worker id for snowflake-style ids by coordinating through ZooKeeper
 * under /snowflake/<application name>. init must run first: it builds the index and active paths
 * that genWorkId uses, and it subscribes to session changes. genWorkId takes a sequence number
 * from an ephemeral sequential node, masks it to workIdBits, and claims that id with an ephemeral
 * node under the active path, retrying on collision. The claimed id is cached in a field shared
 * with reRegisterActiveNode, which either restores the claim after a new session or clears the
 * cache.
 */
package com.fennotix.mirror.basic.db.sharding.snowflake.zookepper;

import com.google.common.base.Preconditions;
import com.fennotix.mirror.basic.db.sharding.snowflake.WorkId;
import com.fennotix.mirror.basic.db.sharding.snowflake.WorkIdGenerator;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.Watcher;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public class ZkWorkIdGenerator implements WorkIdGenerator {

    private static final String WORKER_PATH = "/snowflake/";

    private static final String WORKER_ACTIVE = "active";

    private static final String WORKER_INDEX = "index";

    @Value("${spring.application.name}")
    private String applicationName;

    private final ZkClient zkClient;

    /**
     * Written as the data of every node this instance creates.
     */
    private final String instantId;

    private String workerPath;

    private String activePath;

    private final int workIdBits;

    /**
     * Null until genWorkId succeeds; reRegisterActiveNode resets it to null when a new session
     * cannot reclaim the id.
     */
    private WorkId workId = null;

    public ZkWorkIdGenerator(ZkClient zkClient, int workIdBits, String instantId) {
        // A positive width keeps both the mask and the attempt count at least 1.
        Preconditions.checkArgument(workIdBits > 0, "work bits must > 0");
        this.zkClient = zkClient;
        this.workIdBits = workIdBits;
        this.instantId = instantId;
    }

    @PostConstruct
    public void init() {

        // 客户端新建 zk session 时重新注册 active 节点
        zkClient.subscribeStateChanges(new IZkStateListener() {
            @Override
            public void handleStateChanged(Watcher.Event.KeeperState keeperState) throws Exception {

            }

            @Override
            public void handleNewSession() throws Exception {
                reRegisterActiveNode();
            }
        });

        final String zkPath = WORKER_PATH + applicationName;
        this.workerPath = zkPath.concat("/").concat(WORKER_INDEX);
        this.activePath = zkPath.concat("/").concat(WORKER_ACTIVE);

    }

    @Override
    public WorkId genWorkId() {
        // Later calls reuse the cached id without contacting ZooKeeper.
        if (workId != null) {
            return workId;
        }
        // The true flag also creates any missing parent nodes.
        zkClient.createPersistent(workerPath, true);
        zkClient.createPersistent(activePath, true);
        // The loop ends once times drops below 0, so there are up to 2^workIdBits attempts. With 3
        // bits, times starts at 7, giving 8 tries.
        int times = (1 << workIdBits) - 1;
        WorkId workerId;
        boolean createResult;
        do {
            log.info("times: {}", times);
            // Each attempt draws a fresh sequence number, so a collision moves on to the next
            // candidate id.
            final String workerNode = zkClient.createEphemeralSequential(workerPath + "/", instantId);
            log.info("create ephemeral worker node: {}", workerNode);
            workerId = new WorkId(parseWorkId(workerNode, workIdBits));
            try {
                String activeNode = activePath + "/" + workerId;
                // Ephemeral, so the claim disappears with this session; an existing node means
                // another live session holds this id.
                zkClient.createEphemeral(activeNode, instantId);
                log.info("create ephemeral active node: {}", activeNode);
                createResult = true;
            } catch (ZkNodeExistsException e) {
                log.info("active node exists : {}", e.getMessage());
                createResult = false;
            }
            times--;
        } while (!createResult && times >= 0);
        // Every attempt collided with an id that is already active.
        if (!createResult) {
            throw new IllegalArgumentException("work id create error: times over");
        }
        workId = workerId;
        return workerId;
    }

    private long parseWorkId(String workerPath, int bits) {
        // A blank path yields id 0.
        if (StringUtils.isBlank(workerPath)) {
            return 0;
        }
        String[] split = workerPath.split("/");
        String workerStr = split[split.length - 1];
        // Keeps only the low bits of the trailing sequence number. For example,
        // ".../index/0000000013" with 3 bits gives 13 & 7 = 5.
        return Long.parseLong(workerStr) & ((1 << bits) - 1);
    }

    /**
     * Ephemeral nodes die with the old session, so the claim for the cached id is recreated here.
     * When that fails (another instance may hold the id by now), the cached id is dropped and the
     * next genWorkId claims a free one.
     */
    public void reRegisterActiveNode() {
        if (workId == null) {
            return;
        }
        log.info("zk newSession created, reRegisterActiveNode");
        try {
            // Builds the same path form as genWorkId, so the restored claim matches the original
            // one.
            String activeNode = activePath + "/" + workId;
            zkClient.createEphemeral(activeNode, instantId);
            log.info("reRegister active node: {}", activeNode);
        } catch (Exception e) {
            log.error("reRegister active node error", e);
            workId = null;
        }
    }

}
