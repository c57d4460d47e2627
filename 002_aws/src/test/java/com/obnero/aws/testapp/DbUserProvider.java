/*
 * Answers the runtime's user questions from the app_user table, building a JdbcTemplate over the
 * injected data source for each query. Roles are stored as one comma-separated text per user.
 */
package com.obnero.aws.testapp;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obnero.aws.runtime.proxy.ApplicationUserIdProvider;
import com.obnero.aws.runtime.proxy.JWTRequestFilter;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * The users of the test application, in the app_user table
 */
public class DbUserProvider implements ApplicationUserIdProvider {

    @Inject
    Provider<AbstractDataSource> dataSourceProvider;

    /**
     * Asks the provider for the data source at every call, not once at injection.
     */
    private JdbcTemplate jdbc() {
        return new JdbcTemplate(dataSourceProvider.get());
    }

    @Override
    public boolean isUserExists(String userName) {
        return jdbc().queryForObject("select count(*) from app_user where user_name = ?", Long.class, userName) > 0;
    }

    @Override
    public long getUserByName(String userName) {
        // Spring's queryForObject throws EmptyResultDataAccessException when no user has the name.
        return jdbc().queryForObject("select id from app_user where user_name = ?", Long.class, userName);
    }

    @Override
    public long provisionUser(JWTRequestFilter.JWTPrincipal p) {
        // user_name is unique, so provisioning a name that already exists fails on the constraint.
        return jdbc().queryForObject("insert into app_user (user_name) values (?) returning id", Long.class, p.getUserName());
    }

    @Override
    public long updateUser(JWTRequestFilter.JWTPrincipal p) {
        return getUserByName(p.getUserName());
    }

    @Override
    public String[] getRolesByUserName(String userName) {
        // Example: "a,,b" gives a and b, while the default empty text, or no row at all, gives an
        // empty array. Parts are not trimmed.
        return jdbc().queryForList("select roles from app_user where user_name = ?", String.class, userName).stream()
                .flatMap(roles -> java.util.Arrays.stream(roles.split(","))).filter(role -> !role.isEmpty())
                .toArray(String[]::new);
    }
}
