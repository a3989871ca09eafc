/*
 * Holds process-wide runtime settings (environment, machine ip, application name, stack trace
 * mode) in one eagerly created instance returned by get(); all fields are plain mutable properties
 * with no synchronization.
 */
package com.fennotix.mirror.basic.web.setting;

import org.springframework.boot.autoconfigure.web.ErrorProperties;

/**
 * 运行环境配置
 */
public class RuntimeSettings {
    private static final RuntimeSettings INSTANCE = new RuntimeSettings();

    public static RuntimeSettings get() {
        return INSTANCE;
    }

    /**
     * 环境
     */
    private RuntimeEnvironment environment = RuntimeEnvironment.dev;
    /**
     * 当前运行机器的ip
     */
    private String runtimeIp;
    /**
     * 应用名称
     */
    private String applicationName = System.getProperty("spring.application.name");

    /**
     * 是否输出异常栈 只在整个运行时变的.
     */
    private ErrorProperties.IncludeStacktrace includeStacktrace;


    /**
     * Returns dev until setEnvironment is called.
     */
    public RuntimeEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(RuntimeEnvironment environment) {
        this.environment = environment;
    }


    public String getRuntimeIp() {
        return runtimeIp;
    }

    public void setRuntimeIp(String runtimeIp) {
        this.runtimeIp = runtimeIp;
    }

    /**
     * Initially the spring.application.name system property as read when the class was loaded, or
     * null if it was not set then.
     */
    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Null until set, as no default is assigned.
     */
    public ErrorProperties.IncludeStacktrace getIncludeStacktrace() {
        return includeStacktrace;
    }

    public void setIncludeStacktrace(ErrorProperties.IncludeStacktrace includeStacktrace) {
        this.includeStacktrace = includeStacktrace;
    }
}
