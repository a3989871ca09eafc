/*
 * Runs Callables on the wrapped ExecutorService, either one at a time or as a batch, after turning
 * each into a Spring bean. Single submissions return the Future at once. Batch calls go through
 * doExecute, which blocks in invokeAll until every task ends and then returns results in input
 * order. Tasks are wrapped in TaskProxy unless logAble is false. The separate flag decides whether
 * each task gets its own log context and error handling or reuses the caller's MDC.
 */
package com.fennotix.mirror.basic.jub.concurrent.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class TaskExecutor extends TaskBaseExecutor {

    public TaskExecutor(ExecutorService executorService) {
        super(executorService);
    }

    /**
     * 固定线程数的线程池
     *
     * @param threadPoolSize 线程数
     */
    public static TaskExecutor fixedSizeExecutor(final int threadPoolSize) {
        // threadPoolSize must be positive, as Executors.newFixedThreadPool requires.
        return new TaskExecutor(Executors.newFixedThreadPool(threadPoolSize));
    }

    /**
     * 弹性扩张的线程池
     */
    public static TaskExecutor unlimitedExecutor() {
        // Starts a new thread whenever none is idle, with no upper bound.
        return new TaskExecutor(Executors.newCachedThreadPool());
    }


    /**
     * With logSeparate false, the task reuses the caller's log context, and failures are rethrown
     * through the Future without calling errorHandler.
     */
    public <T> Future<T> execute(Callable<T> task) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }

        Callable<T> taskBean = initializeBean(task);
        return executorService.submit(
                new TaskProxy<T>(
                        taskBean,
                        errorHandler,
                        false)
        );
    }

    /**
     * Gives the task its own log session and sends any failure to errorHandler before it reaches
     * the Future.
     */
    public <T> Future<T> executeSeparately(Callable<T> task) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }

        Callable<T> taskBean = initializeBean(task);
        return executorService.submit(
                new TaskProxy<T>(
                        taskBean,
                        errorHandler,
                        true)
        );
    }

    public <T> Future<T> executeSeparately(Callable<T> task,boolean logAble) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }

        Callable<T> taskBean = initializeBean(task);
        if(logAble){
            return executorService.submit(
                    new TaskProxy<T>(
                            taskBean,
                            errorHandler,
                            true)
            );
        }
        // With logAble false, the bean is submitted bare, so no MDC setup, log session or error
        // handling takes place.
        return executorService.submit(taskBean);
    }

    /**
     * 单独线程跑一个list
     */
    public <T> List<T> executeAllSeparately(List<? extends Callable<T>> taskList) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }
        return doExecute(taskList, true, true);
    }

    /**
     * 单独线程跑一个list
     */
    public <T> List<T> executeAllSeparately(List<? extends Callable<T>> taskList,boolean logAble) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }
        return doExecute(taskList, true, logAble);
    }

    public <T> List<T> executeAll(List<? extends Callable<T>> taskList) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }
        return doExecute(taskList, false, true);
    }


    /**
     * With logAble false, logSeparate has no effect. Example: for three tasks where the second
     * throws, get on its future raises ExecutionException, which becomes a TaskExecutionException.
     * The result already read from the first task is discarded.
     */
    public <T> List<T> doExecute(List<? extends Callable<T>> taskList, boolean logSeparate, boolean logAble) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }

        try {
            List<Callable<T>> proxyTasks = createProxyTasks(taskList, logSeparate, logAble);

            // invokeAll returns only after every task has completed, so each future read below is
            // already done.
            List<Future<T>> futures = executorService.invokeAll(proxyTasks);
            List<T> results = new ArrayList<>(futures.size());

            for (Future<T> future : futures) {
                if (isRunning()) {
                    results.add(future.get());
                } else if (future.isDone()) {
                    results.add(future.get());
                } else {
                    future.cancel(true);
                }
            }
            return results;
        } catch (InterruptedException | ExecutionException e) {
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown,
            // so callers further up can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new TaskExecutionException(e);
        }
    }

    private <T> List<Callable<T>> createProxyTasks(List<? extends Callable<T>> tasks, boolean logSeparate,boolean logAble) {
        if (!isRunning()) {
            throw new RejectedExecutionException();
        }

        List<Callable<T>> proxyTasks = new ArrayList<>(tasks.size());

        for (Callable<T> task : tasks) {
            // Each task becomes a bean before wrapping, so the proxy's delegate is the initialized
            // instance.
            Callable<T> taskBean = initializeBean(task);
            if(logAble){
                proxyTasks.add(new TaskProxy<>(taskBean, errorHandler, logSeparate));
            }else{
                proxyTasks.add(taskBean);
            }
        }
        return proxyTasks;
    }
}
