/*
 * Checks that a BackupOfEventBus on its backupExecutor makes a poster wait when the pool is full,
 * rather than rejecting the event, and still delivers every event in order on the single worker.
 * The Listener holds the worker on the first event until the test counts down its latch. This
 * leaves the second event queued and gives the third post nowhere to go. After release, all three
 * events arrive on thread backup-1, and the bus refuses unregister.
 */
package com.fennotix.mirror.basic.jub.concurrent.eventbus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.jub.concurrent.executor.NamedThreadFactory;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BackupOfEventBusTest {

    /**
     * Records each event with the name of the thread that handled it. The list is copy-on-write
     * because the worker writes to it while the test thread reads it.
     */
    public static class Listener {
        final List<String> seen = new CopyOnWriteArrayList<>();
        final CountDownLatch release = new CountDownLatch(1);

        @Subscribe
        public void on(String event) throws InterruptedException {
            if (event.equals("first")) {
                // Keeps the only worker busy until the test releases it, so later events must
                // queue behind it.
                release.await();
            }
            seen.add(event + "@" + Thread.currentThread().getName());
        }
    }

    @Test
    void fullQueueMakesThePosterWaitAndEveryEventIsDelivered() throws Exception {
        // The test expects these arguments to leave room for one running task and one queued task,
        // since the third post must wait.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackupOfEventBus.backupExecutor(1, 1,
                new NamedThreadFactory("backup"));
        BackupOfEventBus bus = new BackupOfEventBus("orders", executor);
        Listener listener = new Listener();
        bus.register(listener);
        try {
            bus.post("first");
            bus.post("second");
            // Posted from its own thread because this post is expected to block, and posting from
            // the test thread would hang the test.
            Thread poster = new Thread(() -> bus.post("third"));
            poster.start();

            // one running, one queued: the third post waits instead of being rejected
            long deadline = System.currentTimeMillis() + 5000;
            // Polls for up to 5 s for the poster to park. WAITING, as opposed to TIMED_WAITING,
            // means it blocks with no timeout.
            while (poster.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            assertThat(poster.getState()).isEqualTo(Thread.State.WAITING);
            assertThat(executor.getQueue()).hasSize(1);

            // Lets first finish. Then second runs, its queue slot opens, and the poster's third
            // event is accepted.
            listener.release.countDown();
            poster.join(5000);
            // Shutdown followed by awaitTermination ensures all three handlers have finished
            // before the list is read.
            executor.shutdown();
            assertThat(executor.awaitTermination(5, TimeUnit.SECONDS)).isTrue();
            assertThat(listener.seen).containsExactly("first@backup-1", "second@backup-1", "third@backup-1");
        } finally {
            // Counted down again in case an assertion failed before the release. A countDown on a
            // latch already at zero does nothing.
            listener.release.countDown();
            executor.shutdownNow();
        }

        assertThatThrownBy(() -> bus.unregister(listener)).isInstanceOf(UnsupportedOperationException.class);
    }
}
