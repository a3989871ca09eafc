/*
 * Abstract JUnit 4 base class: each subclass runs inside a Spring Boot test context with the
 * testunit profile active and the placeholder configuration imported.
 */
package com.fennotix.mirror.basic.test;

import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@SpringBootTest
@RunWith(SpringJUnit4ClassRunner.class)
// 指定当前配置文件
@ActiveProfiles("testunit")
@Import(TestPropertyPlaceholderAutoConfiguration.class)
public abstract class SpringTest {
}
