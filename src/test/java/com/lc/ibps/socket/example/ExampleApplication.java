package com.lc.ibps.socket.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * The example host: a Spring Boot application that loads the module, as a real host would, and
 * hands it ServerProperties and an IWebSocketService (ExampleWebSocketService).
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps.socket")
@EnableConfigurationProperties(ServerProperties.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
