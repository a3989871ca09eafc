/*
 * Sets up Spring async execution for AsyncBusiness methods. A single fixed-size, named thread pool
 * is wrapped by two ConcurrentTaskExecutors whose task decorators get the ErrorHandler and a log
 * level (ALL or ACTION), and the ALL one is the default async executor. Uncaught errors from async
 * void methods go to a handler built from the same ErrorHandler and a handler supplied by the
 * subclass. Subclasses supply the thread name prefix and that handler and may change the pool
 * size; the class also registers the post-processor that renames actions on annotated methods.
 */
package com.fennotix.mirror.basic.jub.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.fennotix.mirror.basic.jub.concurrent.annotation.AsyncBusiness;
import com.fennotix.mirror.basic.jub.concurrent.handler.AsyncListenerExceptionHandler;
import com.fennotix.mirror.basic.jub.concurrent.log.LogAwareDecorator;
import com.fennotix.mirror.basic.log.LogLevelEnum;
import com.fennotix.mirror.basic.log.handler.ErrorHandler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Resource;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

@EnableAsync(annotation = AsyncBusiness.class)
public abstract class DefaultAsyncConfig implements AsyncConfigurer {

    /**
     * 异步操作线程数
     */
    private static final int THREAD_SIZE = 20;

    @Resource
    protected ErrorHandler errorHandler;

    @Bean(name = "defaultAsyncTaskExecutor", destroyMethod = "shutdown")
    public Executor defaultTaskExecutor() {
        // Pool size comes from taskExecutorThreadSize (20 unless overridden); threads are numbered
        // from 0, so prefix "app" gives "app-async-exec-0", "app-async-exec-1" and so on.
        return Executors.newFixedThreadPool(taskExecutorThreadSize(),
                new ThreadFactoryBuilder()
                        .setNameFormat(prefixExecutorName() + "-async-exec-%d")
                        .build());
    }

    @Bean(name = AsyncConstants.TRACE_LOG_TASK_EXECUTOR)
    public Executor traceLogAsyncExecutor() {
        ConcurrentTaskExecutor executor = new ConcurrentTaskExecutor(defaultTaskExecutor());
        executor.setTaskDecorator(new LogAwareDecorator(errorHandler, LogLevelEnum.ALL));
        return executor;
    }

    @Bean(name = AsyncConstants.ACTION_LOG_TASK_EXECUTOR)
    public Executor actionLogAsyncExecutor() {
        ConcurrentTaskExecutor executor = new ConcurrentTaskExecutor(defaultTaskExecutor());
        executor.setTaskDecorator(new LogAwareDecorator(errorHandler, LogLevelEnum.ACTION));
        return executor;
    }

    @Bean
    public LogAsyncAnnotationBeanPostProcessor logAsyncAnnotationBeanPostProcessor() {
        return new LogAsyncAnnotationBeanPostProcessor();
    }

    @Override
    public Executor getAsyncExecutor() {
        return traceLogAsyncExecutor();
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return new AsyncListenerExceptionHandler(errorHandler, getCusAsyncExceptionHandler());
    }

    protected abstract String prefixExecutorName();

    protected abstract AsyncListenerExceptionHandler.AsyncExceptionHandler getCusAsyncExceptionHandler();

    protected int taskExecutorThreadSize() {
        return THREAD_SIZE;
    }

}
