/*
 * Boots the Spring application, whose component scan covers this package and its subpackages,
 * including the chat controller.
 */
package com.example.ssedemo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SseDebugApplication {

    public static void main(String[] args) {
        SpringApplication.run(SseDebugApplication.class, args);
    }
}
