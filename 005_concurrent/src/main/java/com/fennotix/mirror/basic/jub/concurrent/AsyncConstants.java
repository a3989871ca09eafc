/*
 * Bean names for async executors; DefaultAsyncConfig registers its trace and action log executors
 * under two of them.
 */
package com.fennotix.mirror.basic.jub.concurrent;

public final class AsyncConstants {
    public static final String LOG_TASK_EXECUTOR = "logTaskExecutor";
    public static final String ACTION_LOG_TASK_EXECUTOR = "actionlogTaskExecutor";
    public static final String TRACE_LOG_TASK_EXECUTOR = "tracelogTaskExecutor";
}
