/*
 * Supplies DefaultAsyncConfig with an executor name prefix and a handler for failed async work;
 * the handler only logs the failure and does not rethrow it.
 */
package com.fennotix.mirror.example.config;

import com.fennotix.mirror.basic.jub.concurrent.DefaultAsyncConfig;
import com.fennotix.mirror.basic.jub.concurrent.handler.AsyncListenerExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

/**
 * @AsyncBusiness methods run on the example-async-exec-N threads.
 */
@Configuration
public class AsyncConfig extends DefaultAsyncConfig {

    private static final Logger log = LoggerFactory.getLogger(AsyncConfig.class);

    @Override
    protected String prefixExecutorName() {
        return "example";
    }

    @Override
    protected AsyncListenerExceptionHandler.AsyncExceptionHandler getCusAsyncExceptionHandler() {
        // Only throwable.getMessage() is logged, as a plain string argument, so no stack trace is
        // written, and a null message prints as null.
        return (throwable, methodName, businessName) -> log.warn("{} ({}) failed: {}", businessName, methodName, throwable.getMessage());
    }
}
