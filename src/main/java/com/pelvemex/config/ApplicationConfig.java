/*
 * Creates the JDBC plumbing the repositories run on: a DataSource built from the db.url, db.user
 * and db.password settings, and a NamedParameterJdbcTemplate over it that Spring injects with that
 * DataSource bean.
 */
package com.pelvemex.config;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Spring configuration of the PostgreSQL data source and the JDBC template of the repositories.
 * The settings are read from database.properties; a system property of the same name overrides
 * each of them.
 *
 */
@Configuration
@PropertySource("classpath:database.properties")
public class ApplicationConfig {

    @Bean
    public DataSource dataSource(Environment env) {
        // getRequiredProperty throws IllegalStateException when a key is missing, so startup fails
        // rather than connecting with a null URL or credential; DriverManagerDataSource opens a
        // new connection on every request and keeps no pool.
        return new DriverManagerDataSource(env.getRequiredProperty("db.url"), env.getRequiredProperty("db.user"),
                env.getRequiredProperty("db.password"));
    }

    /**
     * Lets the repository SQL use :name parameters instead of positional question marks.
     */
    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }
}
