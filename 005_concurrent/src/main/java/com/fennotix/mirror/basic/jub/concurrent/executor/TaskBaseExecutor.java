/*
 * Shared base for executors that wrap an ExecutorService. Before submission, each task is prepared
 * as a Spring bean, and the class exposes pool statistics and shutdown. executorService is the
 * only lifecycle state: either shutdown method nulls it, after which isRunning is false and
 * subclasses reject new work. The statistics getters assume the service is a ThreadPoolExecutor
 * and is still set.
 */
package com.fennotix.mirror.basic.jub.concurrent.executor;

import com.fennotix.mirror.basic.log.handler.ErrorHandler;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Resource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * 定义好通用的接口
 */
public abstract class TaskBaseExecutor {

    protected ExecutorService executorService;

    @Resource
    protected ApplicationContext applicationContext;

    @Resource
    protected ErrorHandler errorHandler;

    public TaskBaseExecutor(ExecutorService executorService) {
        this.executorService = executorService;
    }

    protected <T> T initializeBean(T bean) {
        // Objects that implement InitializingBean are taken as already managed and returned
        // untouched. Any other object gets its fields injected and its init callbacks run, under
        // its class name as bean name. The returned instance, which may be a proxy, is the one to
        // submit.
        if (mayInSpringContext(bean)) {
            return bean;
        }

        AutowireCapableBeanFactory beanFactory = applicationContext.getAutowireCapableBeanFactory();
        // 属性注入
        beanFactory.autowireBean(bean);
        // 初始化bean
        return (T) beanFactory.initializeBean(bean, bean.getClass().getName());
    }

    private boolean mayInSpringContext(Object bean) {
        return bean instanceof InitializingBean;
    }

    public long getActiveCount() {
        return ((ThreadPoolExecutor) executorService).getActiveCount();
    }

    public long getPoolSize() {
        return ((ThreadPoolExecutor) executorService).getPoolSize();
    }

    public long getTaskCount() {
        return ((ThreadPoolExecutor) executorService).getTaskCount();
    }

    public long getQueueSize() {
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
        return queue == null ? 0 : queue.size();
    }

    public long getCompletedTaskCount() {
        return ((ThreadPoolExecutor) executorService).getCompletedTaskCount();
    }

    /**
     * 温柔的关闭
     */
    public void shutdown() {
        if (executorService != null) {
            executorService.shutdown();
            // Dropping the reference makes isRunning false at once, even while running tasks are
            // still finishing.
            executorService = null;
        }
    }

    /**
     * 对于系统监测到状态不良好的，强行关闭
     */
    public void shutdownNow() {
        if (executorService != null) {
            // shutdownNow returns the queued tasks that never started. Those that are Futures,
            // such as the FutureTasks made by submit, are cancelled so that callers waiting on
            // them get a CancellationException instead of blocking.
            List<Runnable> runnables = executorService.shutdownNow();
            for (Runnable runnable : runnables) {
                if (runnable instanceof Future) {
                    ((Future) runnable).cancel(true);
                }
            }
            executorService = null;
        }
    }

    public boolean isRunning() {
        return executorService != null && !executorService.isShutdown();
    }
}
