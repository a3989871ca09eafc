package com.fennotix.mirror.basic.log;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Opens and closes action logs and keeps their values in the MDC.
 */
public final class LogHelper {

    public static final String MDC_REQUEST_ID = "MDC_REQUEST_ID";
    public static final String MDC_ACTION = "MDC_ACTION";
    public static final String MDC_BUSINESS_CONTEXT = "MDC_BUSINESS_CONTEXT";

    private static final Logger log = LoggerFactory.getLogger(LogHelper.class);

    private LogHelper() {
    }

    /**
     * Starts a new action log for the current thread, replacing any open one.
     */
    public static void initLog(LogLevelEnum level, String requestId, String clientIp, String type, String action) {
        start(level, new ActionLog(requestId, clientIp, type, action, null));
    }

    /**
     * Starts a child of the current log: it keeps the parent's request id and action.
     */
    public static void initSubLog(LogLevelEnum level, String action) {
        ActionLog parent = ActionLoggerImpl.get().currentActionLog();
        String requestId = parent != null ? parent.getRequestId() : UUID.randomUUID().toString();
        String parentAction = parent != null ? parent.getAction() : action;
        start(level, new ActionLog(requestId, "", action, parentAction, parent));
    }

    /**
     * Ends the current log and writes its action line; its parent, if any, becomes current again.
     */
    public static void endLog(LogLevelEnum level) {
        ActionLog actionLog = ActionLoggerImpl.get().currentActionLog();
        if (actionLog == null) {
            log.debug("no action log to end");
            return;
        }
        log.info("end {}", actionLog);
        ActionLog parent = actionLog.getParent();
        ActionLoggerImpl.get().setCurrent(parent);
        if (parent != null) {
            putMDC(parent);
        } else {
            MDC.remove(MDC_REQUEST_ID);
            MDC.remove(MDC_ACTION);
        }
    }

    private static void start(LogLevelEnum level, ActionLog actionLog) {
        ActionLoggerImpl.get().setCurrent(actionLog);
        putMDC(actionLog);
        if (level == LogLevelEnum.ALL) {
            log.info("start {}", actionLog);
        }
    }

    private static void putMDC(ActionLog actionLog) {
        MDC.put(MDC_REQUEST_ID, actionLog.getRequestId());
        MDC.put(MDC_ACTION, actionLog.getAction());
    }
}
