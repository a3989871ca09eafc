/*
 * Checks the context-carrying executors: a task sees the SessionContext user id of whoever
 * submitted it, even when it runs on a reused worker thread. login starts a context with a user
 * id, and who reports that id together with the running thread's name. A result such as
 * 7@ctx-pool-1 therefore shows both that the context was passed on and how the pool names its
 * threads. Each test builds its own pool and stops it. Further cases cover failures reaching the
 * Future or the callback, rejection when there is no queue, and use as a Spring bean.
 */
package com.fennotix.mirror.basic.jub.concurrent.executor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.common.context.SessionContext;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ContextExecutorsTest {

    /** The user id the task sees, and the thread it runs on. */
    private static final Callable<String> WHO = ContextExecutorsTest::who;

    private static String who() {
        // Runs on the worker, so the id shown is whatever context the executor set there, not the
        // test thread's.
        return SessionContext.getContext().getUserId() + "@" + Thread.currentThread().getName();
    }

    @AfterEach
    void clean() {
        // Drops the context set by login so no test starts with another test's user id.
        SessionContext.clean();
    }

    private static void login(long userId) {
        // Tasks submitted after this call are expected to carry this id.
        SessionContext.newInstance().setUserId(userId);
    }

    @Test
    void threadPoolExecutorRunsEachTaskWithTheSubmittersContext() throws Exception {
        // One thread at most, so every task here runs on ctx-pool-1; the thread name prefix comes
        // from the last argument.
        ContextThreadPoolExecutor pool = new ContextThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), "ctx-pool");
        try {
            login(7L);
            assertThat(pool.submit(WHO).get()).isEqualTo("7@ctx-pool-1");

            // same worker thread, but the context of this submission
            login(8L);
            AtomicReference<String> seen = new AtomicReference<>();
            // Runnable form: the value comes back through the AtomicReference, and get() waits for
            // the task before it is read.
            pool.submit(() -> seen.set(who())).get();
            assertThat(seen.get()).isEqualTo("8@ctx-pool-1");

            // a failing runnable fails its Future
            assertThatThrownBy(() -> pool.submit((Runnable) () -> {
                throw new IllegalStateException("task failed");
            }).get()).isInstanceOf(ExecutionException.class).hasRootCauseMessage("task failed");
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void queueLessPoolRejectsWhenEveryThreadIsBusy() throws Exception {
        // Built without a queue argument. The test expects a SynchronousQueue, which holds no
        // tasks, so a second task has nowhere to wait while the one thread is busy.
        ContextThreadPoolExecutor pool = new ContextThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, "no-queue");
        CountDownLatch release = new CountDownLatch(1);
        try {
            assertThat(pool.getQueue()).isInstanceOf(SynchronousQueue.class);
            pool.execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
            });
            assertThatThrownBy(() -> pool.execute(() -> { }))
                    .isInstanceOf(RejectedExecutionException.class);
        } finally {
            // Releases the blocked task first so that the worker can finish and the shutdown can
            // complete.
            release.countDown();
            pool.shutdown();
        }
    }

    @Test
    void asyncTaskExecutorAsSpringBeanKeepsPoolNameAndPassesContext() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Registered through a supplier so the context holds this very instance. The test then
            // checks that the pool name survives as order-1.
            context.registerBean("orderExecutor", ContextAsyncTaskExecutor.class,
                    () -> new ContextAsyncTaskExecutor(1, 1, 60, "order"));
            context.refresh();
            ContextAsyncTaskExecutor executor = context.getBean(ContextAsyncTaskExecutor.class);

            login(5L);
            assertThat(executor.submit(WHO).get()).isEqualTo("5@order-1");
            login(9L);
            CountDownLatch done = new CountDownLatch(1);
            AtomicReference<String> seen = new AtomicReference<>();
            // execute returns nothing, so the latch is the only signal that the task has run.
            executor.execute(() -> {
                seen.set(who());
                done.countDown();
            });
            assertThat(done.await(5, TimeUnit.SECONDS)).isTrue();
            assertThat(seen.get()).isEqualTo("9@order-1");

            // a failing runnable reaches the failure callback, not the success one
            CompletableFuture<Throwable> failure = new CompletableFuture<>();
            // If the success callback ran instead, failure would complete with null and the
            // hasMessage check would fail.
            executor.submitListenable((Runnable) () -> {
                throw new IllegalStateException("task failed");
            }).addCallback(result -> failure.complete(null), failure::complete);
            assertThat(failure.get(5, TimeUnit.SECONDS)).hasMessage("task failed");
            assertThatThrownBy(() -> executor.submit((Runnable) () -> {
                throw new IllegalStateException("task failed");
            }).get()).isInstanceOf(ExecutionException.class);
        }
    }

    @Test
    void asyncTaskExecutorMadeWithNewShutsDownItsPool() throws Exception {
        // Created with new, outside any Spring context, so only the explicit shutdown below stops
        // its pool.
        ContextAsyncTaskExecutor executor = new ContextAsyncTaskExecutor(1, 1, 60, "plain");
        login(4L);
        AtomicReference<Thread> worker = new AtomicReference<>();
        assertThat(executor.submit(() -> {
            worker.set(Thread.currentThread());
            return who();
        }).get()).isEqualTo("4@plain-1");

        executor.shutdown();
        // Waits up to 5 s for the captured worker to end after shutdown; a thread still alive
        // would mean the pool kept running.
        worker.get().join(5000);
        assertThat(worker.get().isAlive()).isFalse();
    }
}
