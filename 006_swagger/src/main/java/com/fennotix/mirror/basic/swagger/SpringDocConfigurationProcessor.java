/*
 * Runs before the application context is built and turns off springdoc's API-docs endpoint unless
 * dev or fat is an active profile. It does this through a JVM system property, which the Spring
 * environment reads ahead of application property files.
 */
package com.fennotix.mirror.basic.swagger;

import java.util.Arrays;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 *  只有dev和fat 环境，开启接口文档生成
 */
public class SpringDocConfigurationProcessor implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        if (!isEnableAutoConfig(environment.getActiveProfiles())) {
            // Only ever writes false; when dev or fat is active nothing is set and any configured
            // value stays in effect.
            System.setProperty("springdoc.api-docs.enabled", "false");
        }
    }

    private boolean isEnableAutoConfig(String[] activeProfiles) {
        // With no explicitly active profile, where only the default applies, the docs count as
        // disabled.
        if (activeProfiles == null || activeProfiles.length == 0) {
            return false;
        }

        List<String> profiles = Arrays.asList(activeProfiles);
        return profiles.contains("dev") || profiles.contains("fat");
    }
}
