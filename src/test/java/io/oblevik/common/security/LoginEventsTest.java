/*
 * Checks that LoginEventService saves login events for a user and lists them back by user id in
 * any order, while a user without events gets an empty list.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.domain.LoginEvent;
import io.oblevik.common.security.dto.SystemUser;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LoginEventsTest extends DatabaseTest {

    @Autowired
    private LoginEventService loginEventService;

    @Test
    void savesAndListsTheEventsOfAUser() {
        SystemUser user = user(unique("evented"));
        // Two different results are saved; their order is not checked.
        loginEventService.saveLoginEvent(user, LoginEvent.Type.BAD_CREDENTIALS);
        loginEventService.saveLoginEvent(user, LoginEvent.Type.SUCCESS);
        assertThat(loginEventService.getLoginEvents(user.getId()))
                .extracting(LoginEvent::getResult)
                .containsExactlyInAnyOrder(LoginEvent.Type.BAD_CREDENTIALS, LoginEvent.Type.SUCCESS);
        // A freshly created user gets an empty list, not null.
        assertThat(loginEventService.getLoginEvents(user(unique("quiet")).getId())).isEmpty();
    }
}
