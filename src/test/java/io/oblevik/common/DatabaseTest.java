/*
 * Base for integration tests that share one Spring context and build their data through the real
 * services. The helpers right, role and user save an object and then read it back by code or
 * login, so tests work with the stored form, including generated ids. newUser only builds an
 * object, for tests that call add themselves. logIn puts a user's details into the security
 * context, and the after-each hook removes them again.
 */
package io.oblevik.common;

import io.oblevik.common.security.MppUserDetails;
import io.oblevik.common.security.OblevikUserDetailsService;
import io.oblevik.common.security.SimpleAuthentication;
import io.oblevik.common.security.SystemRightService;
import io.oblevik.common.security.SystemRoleManagementService;
import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.dao.UserTokenBarrierRepository;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The library started as an application starts it, on H2 with the Liquibase changelog; every
 * test makes its own rights, roles and users under unique names.
 */
@SpringBootTest(classes = TestApplication.class)
public abstract class DatabaseTest {

    /**
     * Static, so numbering continues across every subclass and test in one JVM: unique("role")
     * gives role1, and the next call gives role2.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    @Autowired
    protected SystemRightService rightService;
    @Autowired
    protected SystemRoleManagementService roleService;
    @Autowired
    protected UserManagementService userService;
    @Autowired
    protected OblevikUserDetailsService userDetailsService;
    @Autowired
    protected UserTokenBarrierRepository barrierRepository;

    @AfterEach
    void clearAuthentication() {
        // Clears the thread-bound context that logIn sets, so a later test on the same thread
        // starts unauthenticated.
        SecurityContextHolder.clearContext();
    }

    protected static String unique(String prefix) {
        return prefix + COUNTER.incrementAndGet();
    }

    protected SystemRightDto right(String code) {
        rightService.importRight(new SystemRightDto(code));
        // The right is read back so it carries its stored id rather than the null id of an unsaved
        // one; role() links it in that form.
        return rightService.getRight(code);
    }

    protected SystemRole role(String code, SystemRightDto... rights) {
        SystemRole role = new SystemRole();
        role.setCode(code);
        for (SystemRightDto right : rights) {
            role.addRight(right);
        }
        roleService.add(role);
        // Returns the stored role, with its id, ready to pass to newUser or user.
        return roleService.getRoleByCode(code);
    }

    /**
     * Not saved. Every user built here has password "secret", status ACTIVE and an email derived
     * from its login.
     */
    protected SystemUser newUser(String login, SystemRole... roles) {
        SystemUser user = new SystemUser();
        user.setLogin(login);
        user.setPassword("secret");
        user.setFirstName("First");
        user.setLastName("Last");
        user.setEmail(login + "@example.com");
        user.setStatus(UserStatus.ACTIVE);
        for (SystemRole role : roles) {
            user.addRole(role);
        }
        return user;
    }

    protected SystemUser user(String login, SystemRole... roles) {
        userService.add(newUser(login, roles), true);
        return userService.getUserByLogin(login);
    }

    protected boolean revoked(String login) {
        // A login counts as revoked exactly when a barrier row exists for it; findByLogin gives
        // null when there is none.
        return barrierRepository.findByLogin(login) != null;
    }

    protected MppUserDetails logIn(String login) {
        // Loads the details directly from the user details service, so no password check takes
        // place.
        MppUserDetails details = userDetailsService.loadUserByUsername(login);
        SecurityContextHolder.getContext().setAuthentication(new SimpleAuthentication(details));
        return details;
    }
}
