/*
 * Thread pool that carries the submitting thread's SessionContext into the worker thread that runs
 * each task. execute and submit read the caller's context, and the static wrap methods set it on
 * the worker just before the task runs. ContextAsyncTaskExecutor uses the same wrap helpers. The
 * Runnable form logs and swallows exceptions, while the Callable form lets them reach the Future.
 */
package com.fennotix.mirror.basic.jub.concurrent.executor;

import com.fennotix.mirror.basic.common.context.SessionContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 专注下上下文的传递
 */
public class ContextThreadPoolExecutor extends ThreadPoolExecutor {
    private static final Logger log = LoggerFactory.getLogger(ContextThreadPoolExecutor.class);

    /**
     * 不带队列的线程池
     *
     * @param corePoolSize    核心线程数
     * @param maximumPoolSize 最大线程数
     * @param keepAliveTime   存活时间
     * @param unit            存活时间单位
     */
    public ContextThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                     String poolName) {
        // A SynchronousQueue holds no tasks, so a submission runs only if a thread is free or one
        // can be started up to maximumPoolSize. Otherwise the pool's default rejection handler
        // applies.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                new SynchronousQueue<>(), new NamedThreadFactory(poolName));
    }

    /**
     * 有队列的线程池
     *
     * @param workQueue 任务队列
     */
    public ContextThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                     BlockingQueue<Runnable> workQueue, String poolName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new NamedThreadFactory(poolName));
    }


    /**
     * 通过wrap的方法，将当前线程的上下文传入runnable中；当runnable运行时先重置下线程上下文
     */
    public static Runnable wrap(final Runnable runnable, SessionContext requestContext) {
        return () -> {
            // Exceptions from the task are logged and swallowed here, so they never reach the
            // thread's uncaught handler. Errors are not caught and still propagate.
            try {
                SessionContext.set(requestContext);
                runnable.run();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        };
    }

    public static Callable wrap(final Callable task, SessionContext requestContext) {
        return () -> {
            // There is no catch here, so an exception from task.call propagates to whatever runs
            // the Callable, such as the FutureTask behind submit.
            SessionContext.set(requestContext);
            return task.call();
        };
    }

    @Override
    public void execute(Runnable command) {
        // The context is read on the submitting thread before the hand-off, because inside the
        // lambda the worker's own context would be read.
        SessionContext requestContext = SessionContext.getContext();
        super.execute(wrap(command, requestContext));
    }


    /**
     * Goes through the Callable form, so a failure of the task reaches the returned Future.
     */
    @Override
    public Future<?> submit(Runnable command) {
        SessionContext requestContext = SessionContext.getContext();
        return super.submit(wrap(Executors.callable(command), requestContext));
    }
}
