/*
 * Registers, ahead of other auto-configuration, a test placeholder configurer that tolerates
 * unresolvable placeholders.
 */
package com.fennotix.mirror.basic.test;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class TestPropertyPlaceholderAutoConfiguration {

    @Bean
    public static TestPropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        TestPropertySourcesPlaceholderConfigurer pc = new TestPropertySourcesPlaceholderConfigurer();
        // Unresolvable placeholders are then kept as literal text instead of failing startup.
        pc.setIgnoreUnresolvablePlaceholders(true);
        return pc;
    }
}
