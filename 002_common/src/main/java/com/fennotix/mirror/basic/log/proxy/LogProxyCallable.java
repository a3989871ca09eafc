/*
 * Base for tasks that snapshot the submitting thread's MDC map and current action log when
 * constructed, so subclasses can restore them inside call() on the worker thread.
 */
package com.fennotix.mirror.basic.log.proxy;

import com.fennotix.mirror.basic.log.ActionLog;
import com.fennotix.mirror.basic.log.ActionLoggerImpl;
import com.fennotix.mirror.basic.log.LogHelper;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

/**
 * Carries the submitting thread's log context into the thread that runs the task.
 */
public abstract class LogProxyCallable<T> implements Callable<T> {

    protected Callable<T> delegate;

    /**
     * Field initializers run in the constructor, so both snapshots come from the thread that
     * creates the task; the MDC copy may be null.
     */
    private final Map<String, String> parentMDC = MDC.getCopyOfContextMap();
    private final ActionLog parentActionLog = ActionLoggerImpl.get().currentActionLog();

    protected LogProxyCallable(Callable<T> delegate) {
        this.delegate = delegate;
    }

    protected String getParentBusinessContext() {
        return parentMDC == null ? null : parentMDC.get(LogHelper.MDC_BUSINESS_CONTEXT);
    }

    protected String getParentRequestId() {
        return parentMDC == null ? null : parentMDC.get(LogHelper.MDC_REQUEST_ID);
    }

    /**
     * Prefers the action log; the MDC copy is used only when no log was open.
     */
    protected String getParentAction() {
        return parentActionLog != null ? parentActionLog.getAction()
                : parentMDC == null ? null : parentMDC.get(LogHelper.MDC_ACTION);
    }

    /**
     * Puts the submitting thread's MDC values on the current thread.
     */
    protected void initMDC() {
        // Clears first so values left by an earlier task on a pooled thread do not survive when
        // the parent had no MDC.
        MDC.clear();
        if (parentMDC != null) {
            MDC.setContextMap(parentMDC);
        }
    }
}
