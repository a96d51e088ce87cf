/*
 * Starts the Spring Boot application with JPA auditing on and component scanning across the whole
 * com.syvono tree, and registers one shared QueryDSL query factory.
 */
package com.syvono.pulinbeili;

import com.querydsl.jpa.impl.JPAQueryFactory;

import javax.persistence.EntityManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * Scanning all of com.syvono also registers the shared client beans that this package autowires.
 */
@EnableJpaAuditing
@SpringBootApplication(scanBasePackages = {
        "com.syvono"
})
public class Boot {
    public static void main(String... args) {
        SpringApplication.run(Boot.class, args);
    }

    // The factory is built over the container's EntityManager, so beans that inject it share the
    // request-bound persistence context.
    @Bean
    public JPAQueryFactory jpaQueryFactory(EntityManager entityManager) {
        return new JPAQueryFactory(entityManager);
    }

}
