/*
 * Unchecked wrapper that TaskExecutor throws when a batch is interrupted or one of its tasks
 * fails.
 */
package com.fennotix.mirror.basic.jub.concurrent.executor;

public class TaskExecutionException extends RuntimeException {
    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
