/*
 * Uses TaskExecutor and TaskScheduleExecutor as Spring beans to check what a task sees on the
 * worker and where its failures go. Before each test, the recorded errors are cleared and
 * LogHelper opens a log with request id req-1 and action Web-OrderController-create. After each
 * test, that log is ended and MDC is cleared. Plain execute is expected to carry the caller's MDC
 * and to fill the @Autowired and @Resource fields of a task that is not a bean. The separate
 * variants run under a sub-task action and report failures to the RecordingErrorHandler bean
 * unless logAble is false. Other tests cover result order in batch runs, delayed scheduling, pool
 * metrics and rejection after shutdown.
 */
package com.fennotix.mirror.basic.jub.concurrent.executor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.jub.concurrent.RecordingErrorHandler;
import com.fennotix.mirror.basic.log.ActionLoggerImpl;
import com.fennotix.mirror.basic.log.LogHelper;
import com.fennotix.mirror.basic.log.LogLevelEnum;
import com.fennotix.mirror.basic.log.handler.ErrorHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(TaskExecutorSpringTest.Config.class)
class TaskExecutorSpringTest {

    /**
     * Each executor is its own bean. Shutting down closingExecutor therefore leaves the others
     * usable for the rest of the tests, which share this cached context.
     */
    @Configuration
    static class Config {
        @Bean
        RecordingErrorHandler errorHandler() {
            return new RecordingErrorHandler();
        }

        @Bean
        TaskExecutor fixedExecutor() {
            // The metrics test relies on this size: two tasks run and a third has to queue.
            return TaskExecutor.fixedSizeExecutor(2);
        }

        @Bean
        TaskExecutor unlimitedExecutor() {
            return TaskExecutor.unlimitedExecutor();
        }

        @Bean
        TaskExecutor closingExecutor() {
            return TaskExecutor.fixedSizeExecutor(1);
        }

        @Bean
        TaskScheduleExecutor scheduleExecutor() {
            // A one-thread scheduled pool, enough for the single delayed task each call waits on.
            return new TaskScheduleExecutor(Executors.newScheduledThreadPool(1));
        }
    }

    /** A task that is no bean: its fields are filled when it is submitted. */
    static class GreetTask implements Callable<String> {
        @Autowired
        TaskScheduleExecutor scheduler;
        @Resource
        ErrorHandler errorHandler;

        @Override
        public String call() {
            // Gives true+true only if submission filled both the @Autowired field and the
            // @Resource field.
            return (scheduler != null) + "+" + (errorHandler != null);
        }
    }

    /** Taken for a bean already set up: left as it is. */
    static class ReadyTask extends GreetTask implements InitializingBean {
        @Override
        public void afterPropertiesSet() {
        }

        @Override
        public String call() {
            // Expected to print null, because this task's fields are left unset when it is
            // submitted.
            return String.valueOf(scheduler);
        }
    }

    /** Reports the log the task runs under. */
    static class NamedTask implements Callable<String>, ITaskCallableExtra {
        @Override
        public String call() {
            // Under executeSeparately this gives Web-OrderController-create-notify|req-1: the
            // parent action joined to getName() with a hyphen, plus the caller's request id.
            return ActionLoggerImpl.get().currentActionLog().getAction() + "|" + MDC.get(LogHelper.MDC_REQUEST_ID);
        }

        @Override
        public String getName() {
            return "notify";
        }
    }

    @Autowired
    RecordingErrorHandler errorHandler;
    @Autowired
    TaskExecutor fixedExecutor;
    @Autowired
    TaskExecutor unlimitedExecutor;
    @Autowired
    TaskExecutor closingExecutor;
    @Autowired
    TaskScheduleExecutor scheduleExecutor;

    @BeforeEach
    void openRequestLog() {
        // The handler bean lives across tests in the shared context, so reports from earlier tests
        // are removed here.
        errorHandler.handled.clear();
        // Opens the request log on the test thread; the tests then expect req-1 under
        // LogHelper.MDC_REQUEST_ID on worker threads too.
        LogHelper.initLog(LogLevelEnum.ALL, "req-1", "", "WEB", "Web-OrderController-create");
    }

    @AfterEach
    void endRequestLog() {
        LogHelper.endLog(LogLevelEnum.ALL);
        // Clears any MDC entries left on the test thread so that the next test starts only from
        // its own setup.
        MDC.clear();
    }

    private static Callable<String> failing(String message) {
        return () -> {
            throw new IllegalStateException(message);
        };
    }

    /**
     * Different delays make completion order differ from list order, which the batch test relies
     * on.
     */
    private static Callable<String> sleeping(String value, long millis) {
        return () -> {
            Thread.sleep(millis);
            return value;
        };
    }

    @Test
    void executeKeepsCallerMdcAndFillsTaskFields() throws Exception {
        // The lambda runs on a pool thread yet reads req-1, showing that the caller's MDC
        // travelled with the task.
        assertThat(fixedExecutor.execute(() -> MDC.get(LogHelper.MDC_REQUEST_ID)).get()).isEqualTo("req-1");
        assertThat(unlimitedExecutor.execute(new GreetTask()).get()).isEqualTo("true+true");
        // ReadyTask is taken as already set up, so its scheduler stays null.
        assertThat(fixedExecutor.execute(new ReadyTask()).get()).isEqualTo("null");

        // not separate: the failure only reaches the future
        assertThatThrownBy(() -> fixedExecutor.execute(failing("plain")).get())
                .hasCauseInstanceOf(IllegalStateException.class);
        // Plain execute never reports to the error handler, even when the task fails.
        assertThat(errorHandler.handled).isEmpty();
    }

    @Test
    void executeSeparatelyRunsUnderItsOwnSubTaskLog() throws Exception {
        assertThat(fixedExecutor.executeSeparately(new NamedTask()).get())
                .isEqualTo("Web-OrderController-create-notify|req-1");
        // The boolean overload with true still fills the fields of a task created with new.
        assertThat(unlimitedExecutor.executeSeparately(new GreetTask(), true).get()).isEqualTo("true+true");

        assertThatThrownBy(() -> fixedExecutor.executeSeparately(failing("separate")).get())
                .isInstanceOf(ExecutionException.class)
                .hasRootCauseMessage("separate");
        // Exactly one report, carrying the failing task's own message.
        assertThat(errorHandler.handled).singleElement()
                .extracting(Throwable::getMessage).isEqualTo("separate");

        // logAble = false: no proxy, so no report
        assertThatThrownBy(() -> fixedExecutor.executeSeparately(failing("quiet"), false).get())
                .hasRootCauseMessage("quiet");
        // Still 1, so the quiet failure was not reported.
        assertThat(errorHandler.handled).hasSize(1);
    }

    @Test
    void executeAllKeepsInputOrderAndWrapsFailures() {
        // a ends last at 80 ms, b ends first and c ends in between. Results must still read a, b,
        // c, so order follows the list, not completion.
        List<Callable<String>> tasks = Arrays.asList(sleeping("a", 80), sleeping("b", 0), sleeping("c", 30));
        assertThat(unlimitedExecutor.executeAll(tasks)).containsExactly("a", "b", "c");
        // With only two threads c waits in the queue, and the order is still kept.
        assertThat(fixedExecutor.executeAllSeparately(tasks)).containsExactly("a", "b", "c");
        assertThat(fixedExecutor.executeAllSeparately(tasks, false)).containsExactly("a", "b", "c");

        // This lambda has no getName, and the test expects the sub-task action to end in sub-task.
        Callable<String> unnamed = () -> ActionLoggerImpl.get().currentActionLog().getAction();
        assertThat(fixedExecutor.executeAllSeparately(Arrays.asList(new NamedTask(), unnamed)))
                .containsExactly("Web-OrderController-create-notify|req-1", "Web-OrderController-create-sub-task");

        List<Callable<String>> withFailure = Arrays.asList(sleeping("a", 0), failing("second"));
        // The task's exception arrives as the root cause of a TaskExecutionException rather than
        // through a Future.
        assertThatThrownBy(() -> fixedExecutor.executeAll(withFailure))
                .isInstanceOf(TaskExecutionException.class)
                .hasRootCauseMessage("second");
        // executeAll reports nothing. The separate run below reports its one failure, which brings
        // the count to 1.
        assertThat(errorHandler.handled).isEmpty();
        assertThatThrownBy(() -> fixedExecutor.executeAllSeparately(withFailure))
                .isInstanceOf(TaskExecutionException.class);
        assertThat(errorHandler.handled).hasSize(1);
    }

    @Test
    void scheduleRunsAfterTheDelay() throws Exception {
        long start = System.nanoTime();
        assertThat(scheduleExecutor.schedule(new GreetTask(), 50, TimeUnit.MILLISECONDS).get()).isEqualTo("true+true");
        // Elapsed time measured with nanoTime must be at least the requested 50 ms delay.
        assertThat(System.nanoTime() - start).isGreaterThanOrEqualTo(TimeUnit.MILLISECONDS.toNanos(50));

        assertThat(scheduleExecutor.scheduleSeparately(new NamedTask(), 10, TimeUnit.MILLISECONDS).get())
                .isEqualTo("Web-OrderController-create-notify|req-1");
        assertThatThrownBy(() -> scheduleExecutor.scheduleSeparately(failing("late"), 1, TimeUnit.MILLISECONDS).get())
                .hasRootCauseMessage("late");
        assertThatThrownBy(() -> scheduleExecutor.scheduleSeparately(failing("late"), false, 1, TimeUnit.MILLISECONDS)
                .get()).hasRootCauseMessage("late");
        // Only the first late failure was reported; the run with logAble false adds nothing.
        assertThat(errorHandler.handled).hasSize(1);
    }

    @Test
    void metricsReadThePool() throws Exception {
        // Counts to two because only two threads can start at once. The third task stays queued
        // until release.
        CountDownLatch started = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        Callable<String> blocking = () -> {
            started.countDown();
            release.await();
            return "done";
        };
        Future<String> first = fixedExecutor.execute(blocking);
        Future<String> second = fixedExecutor.execute(blocking);
        Future<String> queued = fixedExecutor.execute(blocking);
        assertThat(started.await(5, TimeUnit.SECONDS)).isTrue();

        assertThat(fixedExecutor.getPoolSize()).isEqualTo(2);
        assertThat(fixedExecutor.getActiveCount()).isEqualTo(2);
        assertThat(fixedExecutor.getQueueSize()).isEqualTo(1);
        // Earlier tests may already have completed tasks on this pool, so the check is relative:
        // three tasks are taken but not finished, two running and one queued.
        assertThat(fixedExecutor.getTaskCount()).isEqualTo(fixedExecutor.getCompletedTaskCount() + 3);

        release.countDown();
        assertThat(Arrays.asList(first.get(), second.get(), queued.get())).containsOnly("done");
    }

    @Test
    void afterShutdownSubmissionsAreRejected() throws Exception {
        assertThat(closingExecutor.execute(() -> "ok").get()).isEqualTo("ok");
        closingExecutor.shutdown();

        // Once shut down, the pool refuses new work at submission instead of returning a Future.
        assertThatThrownBy(() -> closingExecutor.execute(() -> "late"))
                .isInstanceOf(RejectedExecutionException.class);
    }
}
