/*
 * Checks the async setup an application gets by extending DefaultAsyncConfig. @AsyncBusiness
 * methods run on executor threads named with the app prefix, inside a sub action log derived from
 * the caller's action and the method. Failures of void methods go to the ErrorHandler bean and,
 * unless sendError is false, to the custom AsyncExceptionHandler. Each test first opens a request
 * log on the test thread, with request id req-9 and action Web-OrderController-create, and ends it
 * afterwards. A Logback ListAppender on LogHelper's logger collects the lines written meanwhile.
 */
package com.fennotix.mirror.basic.jub.concurrent;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.fennotix.mirror.basic.jub.concurrent.annotation.AsyncBusiness;
import com.fennotix.mirror.basic.jub.concurrent.handler.AsyncListenerExceptionHandler;
import com.fennotix.mirror.basic.log.ActionLoggerImpl;
import com.fennotix.mirror.basic.log.LogHelper;
import com.fennotix.mirror.basic.log.LogLevelEnum;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(AsyncConfigTest.AppAsyncConfig.class)
class AsyncConfigTest {

    /** What an application writes. */
    @Configuration
    static class AppAsyncConfig extends DefaultAsyncConfig {
        /**
         * Static, so the handler lambda and the tests share one queue. It is blocking, so a test
         * can wait with poll for a failure raised on another thread.
         */
        static final BlockingQueue<String> NOTIFIED = new LinkedBlockingQueue<>();

        @Override
        protected String prefixExecutorName() {
            // The prefix shows up in thread names as app-async-exec-N, which the tests match.
            return "app";
        }

        @Override
        protected AsyncListenerExceptionHandler.AsyncExceptionHandler getCusAsyncExceptionHandler() {
            // Joins the method, the business name and the message with bars. The method part
            // arrives as the fully qualified class, a hash sign, and the method name.
            return (throwable, methodName, businessName) ->
                    NOTIFIED.add(methodName + "|" + businessName + "|" + throwable.getMessage());
        }

        @Bean
        RecordingErrorHandler errorHandler() {
            return new RecordingErrorHandler();
        }

        @Bean
        OrderService orderService() {
            return new OrderService();
        }
    }

    public static class OrderService {

        /** Thread, action and MDC action the method runs with. */
        static String where() {
            // Reports the thread and log the method body actually runs on, whether that is a pool
            // thread or the caller's thread.
            return Thread.currentThread().getName() + "|" + ActionLoggerImpl.get().currentActionLog().getAction()
                    + "|" + MDC.get(LogHelper.MDC_ACTION);
        }

        @AsyncBusiness
        public Future<String> send() {
            return new AsyncResult<>(where());
        }

        /**
         * Names the action-log executor. Its runs write no ASYNC start line, unlike send.
         */
        @AsyncBusiness(AsyncConstants.ACTION_LOG_TASK_EXECUTOR)
        public Future<String> audit() {
            return new AsyncResult<>(where());
        }

        /**
         * businessName reaches the handler as the middle field of the notification.
         */
        @AsyncBusiness(businessName = "push")
        public void push(String message) {
            throw new IllegalStateException(message);
        }

        /**
         * With sendError false, only the error handler hears of the failure. The test drives the
         * uncaught handler directly with this method.
         */
        @AsyncBusiness(sendError = false)
        public void quiet(String message) {
            throw new IllegalStateException(message);
        }
    }

    @Autowired
    OrderService orderService;
    @Autowired
    RecordingErrorHandler errorHandler;
    @Autowired
    AppAsyncConfig config;

    /**
     * Cast to Logback's Logger so a ListAppender can be attached. Logback's AppenderBase appends
     * while holding the appender's own lock, so asyncStartLines locks logLines to read without
     * overlapping an append.
     */
    private final Logger logHelperLogger = (Logger) LoggerFactory.getLogger(LogHelper.class);
    private final ListAppender<ILoggingEvent> logLines = new ListAppender<>();

    @BeforeEach
    void openRequestLog() {
        // Started before attaching, since Logback drops events sent to an appender that is not
        // started.
        logLines.start();
        logHelperLogger.addAppender(logLines);
        // The handler bean lives as long as the shared context, so it is emptied before each test.
        errorHandler.handled.clear();
        // Opens the caller's log. Its action is what the sub logs' names are built from.
        LogHelper.initLog(LogLevelEnum.ALL, "req-9", "", "WEB", "Web-OrderController-create");
    }

    @AfterEach
    void endRequestLog() {
        LogHelper.endLog(LogLevelEnum.ALL);
        // Clearing the MDC keeps a leftover action from reaching the next test.
        MDC.clear();
        logHelperLogger.detachAppender(logLines);
    }

    /** Start lines of async sub logs: only the trace level (ALL) writes them. */
    private List<String> asyncStartLines() {
        synchronized (logLines) {
            return logLines.list.stream().map(ILoggingEvent::getFormattedMessage)
                    .filter(line -> line.startsWith("start") && line.contains("type=ASYNC"))
                    .collect(Collectors.toList());
        }
    }

    @Test
    void asyncBusinessRunsOnTheTraceLogExecutorUnderARenamedSubLog() throws Exception {
        // Built from the caller's action Web-OrderController-create plus class and method, giving
        // create>OrderService-send. The sub log and the MDC both carry it.
        String renamed = "create>OrderService-send";
        assertThat(orderService.send().get(5, TimeUnit.SECONDS))
                .matches("app-async-exec-\\d+\\|" + renamed + "\\|" + renamed);
        // A single ASYNC start line, carrying the caller's request id req-9, ties the sub log to
        // the request.
        assertThat(asyncStartLines()).singleElement().asString().contains("requestId=req-9");
        // the caller's own log keeps its action
        assertThat(ActionLoggerImpl.get().currentActionLog().getAction()).isEqualTo("Web-OrderController-create");
    }

    @Test
    void valueNamesTheActionLogExecutor() throws Exception {
        // Same renaming on the action-log executor, yet no start line is written there.
        assertThat(orderService.audit().get(5, TimeUnit.SECONDS))
                .startsWith("app-async-exec-").contains("|create>OrderService-audit|");
        assertThat(asyncStartLines()).isEmpty();
    }

    @Test
    void requestThreadsKeepTheirAction() throws Exception {
        // A hand-built proxy with only the interceptor, outside the Spring config, called from a
        // thread named like a servlet request thread. The expected result shows the method ran on
        // that thread under the unchanged action.
        ProxyFactory factory = new ProxyFactory(new OrderService());
        factory.addAdvice(new LogAnnotationAsyncExecutionInterceptor());
        OrderService proxy = (OrderService) factory.getProxy();
        ExecutorService requestThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "http-nio-8080-exec-1"));
        try {
            assertThat(requestThread.submit(() -> {
                // ACTION level, and opened on the request thread, because the test thread's log is
                // not visible there.
                LogHelper.initLog(LogLevelEnum.ACTION, "r", "", "WEB", "Web-OrderController-create");
                return proxy.send().get();
            }).get()).isEqualTo("http-nio-8080-exec-1|Web-OrderController-create|Web-OrderController-create");
        } finally {
            requestThread.shutdownNow();
        }
    }

    @Test
    void voidMethodFailureReachesErrorHandlerAndAsyncExceptionHandler() throws Exception {
        // push is void, so its exception can only surface through the handlers; poll waits up to
        // five seconds for the notification.
        orderService.push("push failed");
        assertThat(AppAsyncConfig.NOTIFIED.poll(5, TimeUnit.SECONDS))
                .isEqualTo(OrderService.class.getName() + "#push|push|push failed");
        assertThat(errorHandler.handled).singleElement()
                .extracting(Throwable::getMessage).isEqualTo("push failed");

        // sendError = false: the error handler only
        IllegalStateException quiet = new IllegalStateException("quiet failed");
        // Calls the uncaught-exception handler directly with the quiet Method, so no async run is
        // involved.
        config.getAsyncUncaughtExceptionHandler()
                .handleUncaughtException(quiet, OrderService.class.getMethod("quiet", String.class), "x");
        assertThat(errorHandler.handled).contains(quiet);
        // Empty because poll above already took push's notification.
        assertThat(AppAsyncConfig.NOTIFIED).isEmpty();
    }
}
