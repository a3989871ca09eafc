/*
 * Delayed-run counterpart of TaskExecutor. Each schedule call turns the task into a Spring bean,
 * usually wraps it in TaskProxy, and hands it once to the ScheduledExecutorService. The
 * constructor accepts only a ScheduledExecutorService, so the casts on executorService hold while
 * it is set. After shutdown, each call throws RejectedExecutionException.
 */
package com.fennotix.mirror.basic.jub.concurrent.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TaskScheduleExecutor extends TaskBaseExecutor {

    public TaskScheduleExecutor(ScheduledExecutorService executorService) {
        super(executorService);
    }

    /**
     * Reuses the caller's log context, and failures reach the Future without calling the error
     * handler.
     */
    public <T> Future<T> schedule(Callable<T> task, long delay, TimeUnit unit) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }

        Callable<T> taskBean = initializeBean(task);
        return ((ScheduledExecutorService) executorService).schedule(
                new TaskProxy<T>(taskBean, errorHandler, false),
                delay,
                unit
        );
    }

    public <T> Future<T> scheduleSeparately(Callable<T> task, long delay, TimeUnit unit) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }

        Callable<T> taskBean = initializeBean(task);
        return ((ScheduledExecutorService) executorService).schedule(
                new TaskProxy<T>(taskBean, errorHandler, true),
                delay,
                unit
        );
    }

    /**
     * With logAble true, this behaves like the three-argument scheduleSeparately.
     */
    public <T> Future<T> scheduleSeparately(Callable<T> task,boolean logAble, long delay, TimeUnit unit) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }
        Callable<T> taskBean = initializeBean(task);
        if(logAble){
            return ((ScheduledExecutorService) executorService).schedule(new TaskProxy<T>(taskBean, errorHandler, true),
                    delay,
                    unit
            );
        }
        // Without logAble, the plain bean is scheduled, skipping all MDC and log-session setup.
        return ((ScheduledExecutorService) executorService).schedule(taskBean,delay,unit);
    }
}
