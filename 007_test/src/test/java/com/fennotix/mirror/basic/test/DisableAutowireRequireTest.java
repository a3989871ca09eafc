/*
 * Checks that with DisableAutowireRequireInitializer, an @Autowired field that no bean can satisfy
 * is left null instead of failing the context. Service is a bean, but no Repository is ever
 * defined.
 */
package com.fennotix.mirror.basic.test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.ContextConfiguration;

@ContextConfiguration(initializers = DisableAutowireRequireInitializer.class)
public class DisableAutowireRequireTest extends SpringTest {

    @Autowired
    private Service service;

    @Test
    public void unsatisfiedDependencyLeftNull() {
        assertNotNull(service);
        // Ordinarily this unsatisfied required dependency would stop the context from starting.
        assertNull(service.repository);
    }

    interface Repository {
    }

    static class Service {
        @Autowired
        Repository repository;
    }

    @SpringBootConfiguration
    static class App {
        @Bean
        Service service() {
            return new Service();
        }
    }
}
