package com.fennotix.mirror.basic.log.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global error handling: warnings are logged briefly, anything else as an error with its stack trace.
 */
public class ErrorHandler {

    private final Logger log = LoggerFactory.getLogger(ErrorHandler.class);

    public void handle(Throwable e) {
        if (isWarningException(e)) {
            log.warn("warning exception: {}", e.toString());
        } else {
            log.error("unexpected exception", e);
        }
    }

    /**
     * By default nothing is a warning; subclasses name the expected exceptions.
     */
    protected boolean isWarningException(Throwable e) {
        return false;
    }
}
