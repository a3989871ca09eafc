package com.fennotix.mirror.basic.jub.concurrent.executor;

import com.fennotix.mirror.basic.common.context.SessionContext;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * @Description 专注下上下文的传递
 */
public class ContextAsyncTaskExecutor extends ThreadPoolTaskExecutor {

    /**
     * Rejected submissions throw RejectedExecutionException instead of running in the caller.
     */
    private static final RejectedExecutionHandler defaultHandler = new ThreadPoolExecutor.AbortPolicy();

    /**
     * @param corePoolSize     核心线程数
     * @param maximumPoolSize  最大线程数
     * @param keepAliveSeconds 存活秒数
     * @param poolName         thread pool name
     */
    public ContextAsyncTaskExecutor(int corePoolSize, int maximumPoolSize, int keepAliveSeconds, String poolName) {

        // Pool sizes must be set before initialize, which builds the pool from them.
        super.setCorePoolSize(corePoolSize);
        super.setMaxPoolSize(maximumPoolSize);
        super.setKeepAliveSeconds(keepAliveSeconds);

        // As a Spring bean, afterPropertiesSet rebuilds the pool from this factory.
        NamedThreadFactory threadFactory = new NamedThreadFactory(poolName);
        super.setThreadFactory(threadFactory);

        // Builds the pool right away, so the executor can be used (and shut down) without the Spring
        // lifecycle calling afterPropertiesSet.
        super.setRejectedExecutionHandler(defaultHandler);
        super.initialize();
    }

    /**
     * Every entry point reads the caller's SessionContext at submission time. The worker thread
     * then runs with that snapshot, not with whatever context it held before.
     */
    @Override
    public void execute(Runnable task) {
        SessionContext requestContext = SessionContext.getContext();
        super.execute(ContextThreadPoolExecutor.wrap(task, requestContext));
    }

    @Override
    public void execute(Runnable task, long startTimeout) {
        SessionContext requestContext = SessionContext.getContext();
        super.execute(ContextThreadPoolExecutor.wrap(task, requestContext), startTimeout);
    }

    @Override
    public Future<?> submit(Runnable task) {
        SessionContext requestContext = SessionContext.getContext();
        // the Callable form, so a failure of the task reaches the Future
        return super.submit(ContextThreadPoolExecutor.wrap(Executors.callable(task), requestContext));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        SessionContext requestContext = SessionContext.getContext();
        return super.submit(ContextThreadPoolExecutor.wrap(task, requestContext));
    }

    @Override
    public ListenableFuture<?> submitListenable(Runnable task) {
        SessionContext requestContext = SessionContext.getContext();
        return super.submitListenable(ContextThreadPoolExecutor.wrap(Executors.callable(task), requestContext));
    }

    @Override
    public <T> ListenableFuture<T> submitListenable(Callable<T> task) {
        SessionContext requestContext = SessionContext.getContext();
        return super.submitListenable(ContextThreadPoolExecutor.wrap(task, requestContext));
    }
}
