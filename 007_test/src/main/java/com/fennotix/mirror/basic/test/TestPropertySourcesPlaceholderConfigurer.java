package com.fennotix.mirror.basic.test;

import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * The placeholder configurer of SpringTest contexts; being one, it stands in for Spring Boot's
 * own, which would fail on unresolvable placeholders.
 */
public class TestPropertySourcesPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer {
}
