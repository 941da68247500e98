/*
 * Boots the Spring application and prints the final value of three property keys from its
 * Environment, printing null for any key that no source sets.
 */
package com.syrorex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.env.Environment;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        Environment env = SpringApplication.run(ExampleApplication.class, args).getEnvironment();
        for (String key : new String[] {"greeting", "shop.name", "shop.currency"}) {
            System.out.println(key + "=" + env.getProperty(key));
        }
    }

}
