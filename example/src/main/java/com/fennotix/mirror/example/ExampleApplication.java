package com.fennotix.mirror.example;

import com.fennotix.mirror.basic.job.annotation.EnableJobConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * Hosts the libraries: the scan of com.fennotix.mirror picks up their components, @EnableJobConfig schedules @Job beans.
 */
@SpringBootApplication(scanBasePackages = "com.fennotix.mirror")
@EnableJobConfig
@EnableFeignClients
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
