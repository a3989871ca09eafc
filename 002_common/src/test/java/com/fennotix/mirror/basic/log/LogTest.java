/*
 * Exercises the logging helpers through their observable state. LogHelper opens and ends action
 * logs that ActionLoggerImpl exposes as the current log, and mirrors the request id and action
 * into the MDC. A sub log is stacked on its parent and hands control back to it when ended.
 * ErrorHandler picks WARN or ERROR by exception type. LogProxyCallable takes the submitting
 * thread's context when it is built and restores it on a worker thread. All of this state belongs
 * to the running thread, so cleanUp resets it after every test.
 */
package com.fennotix.mirror.basic.log;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.fennotix.mirror.basic.log.handler.ErrorHandler;
import com.fennotix.mirror.basic.log.proxy.LogProxyCallable;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class LogTest {

    @AfterEach
    void cleanUp() {
        // endLog pops one level at a time, as the sub log test shows, so a test that stops midway
        // with a sub log open needs this loop to reach an empty stack.
        while (ActionLoggerImpl.get().currentActionLog() != null) {
            LogHelper.endLog(LogLevelEnum.ALL);
        }
        // MDC values that tests put directly, such as the business context, are removed here as
        // well.
        MDC.clear();
    }

    private static ActionLog current() {
        return ActionLoggerImpl.get().currentActionLog();
    }

    @Test
    void initLogOpensALogInTheMdcAndEndLogRemovesIt() throws Exception {
        // The last argument becomes both the log's action and MDC_ACTION; the request id is stored
        // under LogHelper.MDC_REQUEST_ID.
        LogHelper.initLog(LogLevelEnum.ALL, "req-1", "127.0.0.1", "web", "Web-OrderController-create");
        ActionLog log = current();
        assertThat(log.getAction()).isEqualTo("Web-OrderController-create");
        assertThat(MDC.get("MDC_ACTION")).isEqualTo("Web-OrderController-create");
        assertThat(MDC.get(LogHelper.MDC_REQUEST_ID)).isEqualTo("req-1");
        // Elapsed time counts from initLog, so after a 20 ms sleep it must be at least 20.
        Thread.sleep(20);
        assertThat(log.getElapsedTime()).isGreaterThanOrEqualTo(20L);
        // current() returns the same live object, so a rename made through one reference is seen
        // through the next call.
        log.setAction("renamed");
        assertThat(current().getAction()).isEqualTo("renamed");

        LogHelper.endLog(LogLevelEnum.ALL);
        assertThat(current()).isNull();
        assertThat(MDC.get("MDC_ACTION")).isNull();
    }

    @Test
    void subLogKeepsParentRequestIdAndEndingItRestoresTheParent() {
        LogHelper.initLog(LogLevelEnum.ACTION, "req-2", "", "job", "Job-sync");
        ActionLog parent = current();
        // The sub log is a new object, but it keeps the parent's request id and action; the
        // "ASYNC" argument does not replace the action.
        LogHelper.initSubLog(LogLevelEnum.ACTION, "ASYNC");
        assertThat(current()).isNotSameAs(parent);
        assertThat(MDC.get(LogHelper.MDC_REQUEST_ID)).isEqualTo("req-2");
        assertThat(current().getAction()).isEqualTo("Job-sync");
        assertThat(MDC.get("MDC_ACTION")).isEqualTo("Job-sync");

        LogHelper.endLog(LogLevelEnum.ACTION);
        assertThat(current()).isSameAs(parent);
        assertThat(MDC.get(LogHelper.MDC_REQUEST_ID)).isEqualTo("req-2");
    }

    @Test
    void endLogWithNoLogOpenIsHarmless() {
        // Ending with nothing open throws nothing and leaves no log behind.
        LogHelper.endLog(LogLevelEnum.ALL);
        assertThat(current()).isNull();
    }

    @Test
    void errorHandlerLogsWarningsAtWarnAndOthersAtErrorWithStack() {
        // Captures ErrorHandler's events in memory; turning additivity off keeps them away from
        // the root appenders, and the finally block restores both settings.
        Logger logger = (Logger) LoggerFactory.getLogger(ErrorHandler.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        logger.setAdditive(false);
        try {
            ErrorHandler handler = new ErrorHandler() {
                @Override
                protected boolean isWarningException(Throwable e) {
                    return e instanceof IllegalStateException;
                }
            };
            handler.handle(new IllegalStateException("expected"));
            handler.handle(new RuntimeException("boom"));
            new ErrorHandler().handle(new IllegalStateException("default"));
        } finally {
            logger.detachAppender(appender);
            logger.setAdditive(true);
        }
        // The warning carries its text in the message, while both errors carry the throwable
        // itself.
        assertThat(appender.list).extracting(ILoggingEvent::getLevel).containsExactly(Level.WARN, Level.ERROR, Level.ERROR);
        assertThat(appender.list.get(0).getFormattedMessage()).contains("expected");
        assertThat(appender.list.get(1).getThrowableProxy().getMessage()).isEqualTo("boom");
        assertThat(appender.list.get(2).getThrowableProxy()).isNotNull();
    }

    /**
     * The proxy is built on the submitting thread, so the base constructor captures that thread's
     * context; the delegate reports MDC_ACTION as the worker sees it after initMDC.
     */
    static class Proxy extends LogProxyCallable<String> {
        Proxy() {
            super(() -> MDC.get("MDC_ACTION"));
        }

        @Override
        public String call() throws Exception {
            String captured = getParentRequestId() + "|" + getParentAction() + "|" + getParentBusinessContext();
            // Read before initMDC, this is still the worker's own MDC: the stale value and no
            // action.
            String before = MDC.get("stale") + "|" + MDC.get("MDC_ACTION");
            initMDC();
            // After initMDC the action and business context are present and "stale" is null, so
            // the worker's old MDC is replaced, not merged.
            return captured + "|" + before + "|" + delegate.call() + "|" + MDC.get("MDC_BUSINESS_CONTEXT") + "|" + MDC.get("stale");
        }
    }

    @Test
    void logProxyCallableCarriesTheSubmittersContextToTheWorker() throws Exception {
        // A single thread runs both tasks, so the value put by the first task is still in the MDC
        // when the proxy runs.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // the worker exists before any log is open, and carries a stale MDC value
            pool.submit(() -> MDC.put("stale", "old")).get();
            LogHelper.initLog(LogLevelEnum.ALL, "req-3", "", "web", "Web-Pay-create");
            MDC.put(LogHelper.MDC_BUSINESS_CONTEXT, "order=7");
            Callable<String> proxy = new Proxy();
            // The log is ended and the MDC cleared before submitting, so anything the worker sees
            // must come from what the constructor captured.
            LogHelper.endLog(LogLevelEnum.ALL);
            MDC.clear();

            // Traced as captured "req-3|Web-Pay-create|order=7", before "old|null", delegate
            // "Web-Pay-create", business context "order=7", and stale "null".
            assertThat(pool.submit(proxy).get())
                    .isEqualTo("req-3|Web-Pay-create|order=7|old|null|Web-Pay-create|order=7|null");
        } finally {
            pool.shutdownNow();
        }
    }
}
