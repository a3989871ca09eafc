package com.fennotix.mirror.basic.log;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * Keeps the current action log of each thread. A thread started by a logging thread inherits its log,
 * and a TtlRunnable carries the submitter's log into a pooled thread for the task's run.
 */
public class ActionLoggerImpl {

    private static final ActionLoggerImpl INSTANCE = new ActionLoggerImpl();

    private final ThreadLocal<ActionLog> current = new TransmittableThreadLocal<>();

    private ActionLoggerImpl() {
    }

    public static ActionLoggerImpl get() {
        return INSTANCE;
    }

    /**
     * Null when no log is open on this thread.
     */
    public ActionLog currentActionLog() {
        return current.get();
    }

    void setCurrent(ActionLog actionLog) {
        if (actionLog == null) {
            current.remove();
        } else {
            current.set(actionLog);
        }
    }
}
