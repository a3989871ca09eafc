/*
 * Holds process-wide exception settings in a single eagerly created instance: a hook consumer that
 * is null until set, and Ant-style URI patterns to exclude.
 */
package com.fennotix.mirror.basic.web.exception.setting;

import java.util.function.Consumer;

/**
 * ExceptionSettings
 */
public final class ExceptionSettings {

    /**
     * This is created at class load, so getInstance never returns null and all callers share these
     * mutable fields.
     */
    private static ExceptionSettings exceptionSettings = new ExceptionSettings();

    private ExceptionSettings() {
    }

    public static ExceptionSettings getInstance() {
        return exceptionSettings;
    }

    /**
     * hook handler
     */
    private Consumer<? super ExceptionBusinessEntity> consumer;

    /**
     * exclude uri handler (ant path match pattern)
     */
    private String[] excludedUris = {"/basic/**"};

    public Consumer<? super ExceptionBusinessEntity> getConsumer() {
        return consumer;
    }

    public void setConsumer(Consumer<? super ExceptionBusinessEntity> consumer) {
        this.consumer = consumer;
    }

    public String[] getExcludedUris() {
        return excludedUris;
    }

    public void setExcludedUris(String[] excludedUris) {
        this.excludedUris = excludedUris;
    }

}
