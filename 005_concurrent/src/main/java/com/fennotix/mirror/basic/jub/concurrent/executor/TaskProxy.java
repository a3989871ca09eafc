/*
 * Callable wrapper that sets up logging context on the worker thread before running the delegate
 * task, and tears it down afterwards when logSeparate is set. With logSeparate, the task gets its
 * own business context and log session built from the parent's request id and action. Its failures
 * also go to the error handler, and the MDC is cleared at the end. Without it, initMDC from the
 * parent class prepares the MDC and nothing is cleared. Either way, any exception is rethrown
 * unchanged. compareTo defers to the delegates' own ordering.
 */
package com.fennotix.mirror.basic.jub.concurrent.executor;

import com.fennotix.mirror.basic.log.LogHelper;
import com.fennotix.mirror.basic.log.LogLevelEnum;
import com.fennotix.mirror.basic.log.handler.ErrorHandler;
import com.fennotix.mirror.basic.log.proxy.LogProxyCallable;

import java.util.concurrent.Callable;

import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@EqualsAndHashCode(callSuper = false)
public class TaskProxy<T> extends LogProxyCallable<T> implements Comparable<TaskProxy<T>> {
    private final Logger logger = LoggerFactory.getLogger(TaskProxy.class);

    protected static final String SUB_TASK = "sub-task";

    private final ErrorHandler errorHandler;
    private final boolean logSeparate;

    public TaskProxy(Callable<T> delegate, ErrorHandler errorHandler, boolean logSeparate) {
        super(delegate);
        this.errorHandler = errorHandler;
        this.logSeparate = logSeparate;
    }

    @Override
    public T call() throws Exception {
        if (logSeparate) {
            MDC.put(LogHelper.MDC_BUSINESS_CONTEXT, getParentBusinessContext());

            String taskName = SUB_TASK;
            if(delegate instanceof ITaskCallableExtra){
                taskName = ((ITaskCallableExtra) delegate).getName();
            }

            // The log name joins the parent action and the task name. For example, action "order"
            // with the default name gives "order-sub-task".
            LogHelper.initLog(LogLevelEnum.ALL, getParentRequestId(), "", SUB_TASK, getParentAction() + "-" + taskName);
        } else {
            // MDC 线程隔离,需要重新配置上,不然会使用主线程的
            initMDC();
        }

        try {
            logger.debug("start task, task={}, currentThread={}", delegate, Thread.currentThread().getId());
            return delegate.call();
        } catch (Throwable e) {
            if (logSeparate) {
                errorHandler.handle(e);
            }
            throw e;
        } finally {
            logger.debug("end task, task={}, currentThread={}", delegate, Thread.currentThread().getId());
            if (logSeparate) {
                LogHelper.endLog(LogLevelEnum.ALL);
                //主要是主线程的threadLocal 会通过InheritableThreadLocal传递给子线程; 所以子线程需要主动清掉对应值,防止线程池复用 混乱
                MDC.clear();
            }
        }
    }

    @Override
    public int compareTo(TaskProxy<T> o) {
        // Unrelated or non-comparable delegates compare as 0 and tie in any ordering. A null
        // argument gives -1, so this proxy sorts before it.
        if (this == o) {
            return 0;
        }
        if (o == null) {
            return -1;
        }
        // Both delegates must be of exactly the same class before one's compareTo is applied to
        // the other, which avoids ClassCastException between different task types.
        if (delegate != null &&
                o.delegate != null &&
                delegate.getClass() == o.delegate.getClass() &&
                delegate instanceof Comparable) {
            return ((Comparable) delegate).compareTo(o.delegate);
        }
        return 0;
    }

}
