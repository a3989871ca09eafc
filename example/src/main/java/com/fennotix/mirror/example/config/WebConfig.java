package com.fennotix.mirror.example.config;

import com.fennotix.mirror.basic.web.config.AbstractWebConfig;

import org.springframework.context.annotation.Configuration;

/**
 * Session interceptor, action log, @RequestParamObject, error tracking and the shared JSON converter.
 */
@Configuration
public class WebConfig extends AbstractWebConfig {
}
