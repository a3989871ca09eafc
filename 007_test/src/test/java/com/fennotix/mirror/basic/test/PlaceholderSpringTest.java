/*
 * Checks that a SpringTest context runs with the testunit profile and keeps a placeholder it
 * cannot resolve as literal text instead of failing injection.
 */
package com.fennotix.mirror.basic.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.core.env.Environment;

public class PlaceholderSpringTest extends SpringTest {

    /**
     * demo.greeting resolves to hello, while demo.missing has no value and is kept as written.
     */
    @Value("${demo.greeting} ${demo.missing}")
    private String text;

    @Autowired
    private Environment environment;

    @Test
    public void unresolvablePlaceholderStaysText() {
        // The testunit profile must be the only active profile.
        assertArrayEquals(new String[] {"testunit"}, environment.getActiveProfiles());
        // demo.greeting comes from application-testunit.properties.
        assertEquals("hello ${demo.missing}", text);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }
}
