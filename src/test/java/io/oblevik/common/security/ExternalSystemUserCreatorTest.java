/*
 * Checks AbstractExternalSystemUserCreator through a subclass that reads the first name, last
 * name, email and comma-separated role codes from a claims map. createOrUpdate must create an
 * active, externally managed user, and later replace that user's roles when the login comes in a
 * different case. It must refuse a suspended user, a missing first name and an email held by
 * another user, storing nothing. The users, roles and services come from DatabaseTest, and
 * unique(...) keeps the names apart between tests.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.activedirectory.exception.InactiveUserException;
import io.oblevik.common.security.activedirectory.exception.NotUniqueEmailException;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemUser;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ExternalSystemUserCreatorTest extends DatabaseTest {

    /**
     * A caller's creator, reading the identity provider's claims from a map.
     */
    static class ClaimsUserCreator extends AbstractExternalSystemUserCreator<Map<String, String>> {

        ClaimsUserCreator(SystemUserValidator validator, UserManagementService users, SystemRoleManagementService roles) {
            super(validator, users, roles);
        }

        @Override
        protected String[] getRoles(Map<String, String> claims) {
            // With no "roles" key the result is null. An empty roles string gives one empty code.
            return claims.containsKey("roles") ? claims.get("roles").split(",") : null;
        }

        @Override
        protected String getFirstName(Map<String, String> claims) {
            return claims.get("given_name");
        }

        @Override
        protected String getLastName(Map<String, String> claims) {
            return claims.get("family_name");
        }

        @Override
        protected String getEmail(Map<String, String> claims) {
            return claims.get("email");
        }

        /**
         * Returning true marks the roles as coming from the claims, which is why a later call
         * replaces the stored roles instead of keeping them.
         */
        @Override
        protected boolean isExternalRolesOrigin() {
            return true;
        }
    }

    @Autowired
    private SystemUserValidator validator;

    private ClaimsUserCreator creator;

    @BeforeEach
    void createCreator() {
        // The creator is built by hand from the injected validator and the base class's services,
        // not as a Spring bean.
        creator = new ClaimsUserCreator(validator, userService, roleService);
    }

    private static Map<String, String> claims(String login, String roles) {
        // The email is built from the login, so every test user gets a distinct one.
        return Map.of("given_name", "Grace", "family_name", "Hopper", "email", login + "@idp.example", "roles", roles);
    }

    @Test
    void createsThenUpdatesTheUser() {
        String role = role(unique("IDP_ROLE_")).getCode();
        String login = unique("idp");
        // "UNKNOWN" matches no role and is expected to be dropped, which leaves only the real
        // role.
        SystemUser created = creator.createOrUpdate(login, claims(login, role + ",UNKNOWN"));
        SystemUser stored = userService.getUserByLogin(login);
        assertThat(stored.getId()).isEqualTo(created.getId());
        assertThat(stored.getStatus()).isEqualTo(UserStatus.ACTIVE);
        assertThat(stored.isExternallyManaged()).isTrue();
        assertThat(stored.getRoleCodes()).containsExactly(role);

        String other = role(unique("IDP_OTHER_")).getCode();
        // The upper-case login must find the same user, and the new role replaces the old one.
        creator.createOrUpdate(login.toUpperCase(), claims(login, other));
        assertThat(userService.getUser(created.getId()).getRoleCodes()).containsExactly(other);
    }

    @Test
    void refusesInactiveUsersMissingAttributesAndTakenEmails() {
        SystemUser blocked = user(unique("idpblocked"));
        blocked.setStatus(UserStatus.SUSPENDED);
        userService.modify(blocked);
        // An empty roles claim; the suspended status alone must cause the refusal.
        assertThatThrownBy(() -> creator.createOrUpdate(blocked.getLogin(), claims(blocked.getLogin(), "")))
                .isInstanceOf(InactiveUserException.class);

        String login = unique("idpnameless");
        assertThatThrownBy(() -> creator.createOrUpdate(login, Map.of("family_name", "Hopper", "email", login + "@idp.example")))
                .isInstanceOf(SystemUserAttributeNotFoundException.class)
                .hasMessage("The identity provider sent no firstname attribute.");

        SystemUser owner = user(unique("idpowner"));
        // The email belongs to an existing user, so creation is refused, and the next line checks
        // that no user was stored under the login.
        assertThatThrownBy(() -> creator.createOrUpdate(login, Map.of("given_name", "Grace", "family_name", "Hopper", "email", owner.getEmail())))
                .isInstanceOf(NotUniqueEmailException.class);
        assertThat(userService.getUserByLogin(login)).isNull();
    }
}
