/*
 * Runs ZkWorkIdGenerator against an in-process ZooKeeper server. Each generator claims a work id
 * below 2^bits for its application name and keeps it. The claim appears under
 * /snowflake/<app>/index and /snowflake/<app>/active. A generator fails once every id is taken,
 * and after a session loss it registers its active node again, or takes another id if the old one
 * was claimed meanwhile. Each generator has its own Spring context and ZkClient, collected so
 * close can shut them after every test; the server is shared by the class.
 */
package com.fennotix.mirror.basic.db.sharding;

import com.fennotix.mirror.basic.db.sharding.snowflake.WorkId;
import com.fennotix.mirror.basic.db.sharding.snowflake.zookepper.ZkWorkIdGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.ZkConnection;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ZkWorkIdGeneratorTest {

    private static TestingServer server;

    private final List<ZkClient> clients = new ArrayList<>();
    private final List<AnnotationConfigApplicationContext> contexts = new ArrayList<>();

    @BeforeAll
    static void startZooKeeper() throws Exception {
        // Keeps ZooKeeper's admin HTTP server from starting alongside the test server.
        System.setProperty("zookeeper.admin.enableServer", "false");
        // A null directory and -1 values let Curator choose a temporary directory, free ports and
        // defaults; the server binds to loopback and starts at once.
        server = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                Map.of("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
    }

    @AfterAll
    static void stopZooKeeper() throws Exception {
        server.close();
    }

    @AfterEach
    void close() {
        contexts.forEach(AnnotationConfigApplicationContext::close);
        clients.forEach(ZkClient::close);
    }

    /**
     * A generator bean as an application declares it, with its own ZooKeeper session.
     */
    private ZkWorkIdGenerator generator(String application, int bits, ZkConnection connection) {
        ZkClient client = new ZkClient(connection, 10000);
        clients.add(client);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The application name picks the path namespace, as in /snowflake/orders.
        TestPropertyValues.of("spring.application.name=" + application).applyTo(context);
        context.registerBean(ZkWorkIdGenerator.class, () -> new ZkWorkIdGenerator(client, bits, "node"));
        context.refresh();
        contexts.add(context);
        return context.getBean(ZkWorkIdGenerator.class);
    }

    private ZkWorkIdGenerator generator(String application, int bits) {
        return generator(application, bits, new ZkConnection(server.getConnectString()));
    }

    @Test
    void generatorsOfOneApplicationGetDifferentIdsWithinBitsAndKeepThem() {
        ZkWorkIdGenerator first = generator("orders", 3);
        ZkWorkIdGenerator second = generator("orders", 3);

        WorkId firstId = first.genWorkId();
        WorkId secondId = second.genWorkId();

        // With 3 bits the ids fall in 0 to 7.
        assertThat(firstId.getValue()).isNotEqualTo(secondId.getValue()).isBetween(0L, 7L);
        assertThat(secondId.getValue()).isBetween(0L, 7L);
        // A second call returns the cached object itself.
        assertThat(first.genWorkId()).isSameAs(firstId);
        // Active nodes are named by WorkId.toString.
        assertThat(clients.get(0).getChildren("/snowflake/orders/index")).hasSize(2);
        assertThat(clients.get(0).getChildren("/snowflake/orders/active"))
                .containsExactlyInAnyOrder(firstId.toString(), secondId.toString());
    }

    @Test
    void generatorFailsWhenEveryIdIsTaken() {
        // With 1 bit only ids 0 and 1 exist, so the third generator finds none.
        generator("full", 1).genWorkId();
        generator("full", 1).genWorkId();
        ZkWorkIdGenerator third = generator("full", 1);

        assertThatThrownBy(third::genWorkId).isInstanceOf(IllegalArgumentException.class).hasMessageContaining("times over");
    }

    @Test
    void activeNodeIsRegisteredAgainAfterNewSession() throws Exception {
        ZkConnection connection = new ZkConnection(server.getConnectString());
        ZkWorkIdGenerator generator = generator("billing", 4, connection);
        String active = "/snowflake/billing/active/" + generator.genWorkId();
        // Expires the session that owns the active ephemeral node.
        long oldSession = expire(connection);

        ZkClient client = clients.get(0);
        Stat stat = new Stat();
        long deadline = System.currentTimeMillis() + 15000;
        // Polls for up to 15 s until the node exists again, is readable and is owned by a session
        // other than the expired one; readData fills stat.
        while (System.currentTimeMillis() < deadline
                && (!client.exists(active) || client.readData(active, stat) == null || stat.getEphemeralOwner() == oldSession)) {
            Thread.sleep(50);
        }
        // The new owner is the connection's current session.
        assertThat(stat.getEphemeralOwner()).isNotEqualTo(oldSession).isEqualTo(connection.getZookeeper().getSessionId());
        // The same id is kept after registering again.
        assertThat(generator.genWorkId().toString()).isEqualTo(active.substring(active.lastIndexOf('/') + 1));
    }

    @Test
    void idTakenByAnotherInstanceWhileTheSessionWasLostIsGivenUp() throws Exception {
        ZkConnection connection = new ZkConnection(server.getConnectString());
        ZkWorkIdGenerator generator = generator("payments", 4, connection);
        WorkId lost = generator.genWorkId();
        String active = "/snowflake/payments/active/" + lost;
        // another instance claims the id before this one registers it again
        ZkClient other = new ZkClient(server.getConnectString(), 10000);
        clients.add(other);
        // Replaces the node with one owned by the other client's session, so this generator cannot
        // register it again.
        other.delete(active);
        other.createEphemeral(active, "other");
        expire(connection);

        long deadline = System.currentTimeMillis() + 15000;
        // Compares object identity, because giving up the id replaces the cached WorkId.
        while (System.currentTimeMillis() < deadline && generator.genWorkId() == lost) {
            Thread.sleep(50);
        }
        WorkId claimed = generator.genWorkId();
        assertThat(claimed.getValue()).isNotEqualTo(lost.getValue());
        // Both ids are active: the lost one under the other client, the new one under this
        // generator.
        assertThat(other.getChildren("/snowflake/payments/active")).containsExactlyInAnyOrder(lost.toString(), claimed.toString());
    }

    /**
     * Closing a second handle on the same session expires it for the generator's client; returns that session.
     */
    private static long expire(ZkConnection connection) throws Exception {
        ZooKeeper zk = connection.getZookeeper();
        long oldSession = zk.getSessionId();
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper killer = new ZooKeeper(server.getConnectString(), 10000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        }, oldSession, zk.getSessionPasswd());
        // close runs only after the second handle has joined the session.
        assertThat(connected.await(10, TimeUnit.SECONDS)).isTrue();
        killer.close();
        return oldSession;
    }

    @Test
    void workIdRefusesNegative() {
        // Zero is accepted and -1 is refused.
        assertThat(new WorkId(0).getValue()).isZero();
        assertThatThrownBy(() -> new WorkId(-1)).isInstanceOf(IllegalArgumentException.class);
    }

}
