/*
 * Tests that mapping a directory entry at login creates or takes over the local user, copies
 * names, email and roles from the entry, and refuses suspended users, clashing emails and missing
 * names. Each test builds an entry with directoryEntry, passes it through logIn to the mapper, and
 * then reads the stored user back through the base class's userService. Logins, role codes and
 * right codes all come from unique, so tests do not see each other's rows.
 */
package io.oblevik.common.security.activedirectory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.MppUserDetails;
import io.oblevik.common.security.UserDetailsAdditionalHolder;
import io.oblevik.common.security.activedirectory.exception.EmptyFirstOrLastNameException;
import io.oblevik.common.security.activedirectory.exception.InactiveUserException;
import io.oblevik.common.security.activedirectory.exception.NotUniqueEmailException;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemUser;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;

class ActiveDirectoryTest extends DatabaseTest {

    @Autowired
    private UsersCacheManager cache;
    @Autowired
    private ActiveDirectoryUserDetailsValidator validator;

    @Autowired
    private ActiveDirectoryUserDetailsMapper mapper;

    /**
     * Builds an entry whose distinguished name embeds the login. First and last names are fixed, a
     * null email goes straight into the mail attribute, and each group string becomes one memberOf
     * value.
     */
    private static DirContextAdapter directoryEntry(String login, String email, String... groups) {
        DirContextAdapter entry = new DirContextAdapter("cn=" + login + ",ou=users,dc=example,dc=com");
        entry.setAttributeValue("givenName", "Ada");
        entry.setAttributeValue("sn", "Lovelace");
        entry.setAttributeValue("mail", email);
        entry.setAttributeValues("memberOf", groups);
        return entry;
    }

    private MppUserDetails logIn(DirContextAdapter entry, String username) {
        // An empty authority list is passed, so every authority on the result comes from the
        // mapper's own role lookup.
        return mapper.mapUserFromContext(entry, username, List.of());
    }

    @Test
    void createsTheLocalUserFromTheDirectory() {
        String right = unique("AD_RIGHT_");
        String role = role(unique("AD_ROLE_"), right(right)).getCode();
        String login = unique("adnew");
        // The second group names no existing role and the login is upper-cased. The assertions
        // expect the unknown group to be dropped, the role code to be taken from the CN part, and
        // the user to be found under the original login.
        MppUserDetails details = logIn(directoryEntry(login, null, "CN=" + role + ",OU=Groups,DC=example", "CN=UNKNOWN,OU=Groups"),
                login.toUpperCase());

        SystemUser stored = userService.getUserByLogin(login);
        assertThat(stored.isExternallyManaged()).isTrue();
        // With no mail attribute, the expected email is derived from the login followed by the
        // local domain.
        assertThat(stored.getEmail()).isEqualTo(login + "@local.com");
        assertThat(stored.getFirstName()).isEqualTo("Ada");
        assertThat(stored.getRoleCodes()).containsExactly(role);
        // Authorities hold the rights of the role, not the role code.
        assertThat(details.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactly(right);
    }

    @Test
    void aNewGroupGivesItsRightsAtTheSameLogin() {
        String skipperRight = unique("SKIP_RIGHT_");
        String deckhandRight = unique("DECK_RIGHT_");
        String skipper = role(unique("SKIPPER_"), right(skipperRight)).getCode();
        String deckhand = role(unique("DECKHAND_"), right(deckhandRight)).getCode();
        String login = unique("adgroup");
        // The first login carries only the deckhand group.
        logIn(directoryEntry(login, null, "CN=" + deckhand + ",OU=Groups"), login);

        // The second login adds the skipper group. Both roles and both rights are expected, and
        // the cache must report the new right at once.
        MppUserDetails details = logIn(directoryEntry(login, null, "CN=" + skipper + ",OU=Groups", "CN=" + deckhand + ",OU=Groups"), login);

        assertThat(userService.getUserByLogin(login).getRoleCodes()).containsExactlyInAnyOrder(skipper, deckhand);
        assertThat(details.getAuthorities()).extracting(GrantedAuthority::getAuthority)
                .containsExactlyInAnyOrder(skipperRight, deckhandRight);
        assertThat(cache.hasRight(login, skipperRight)).isTrue();
    }

    @Test
    void takesOverAnActiveLocalAccountAndUpdatesItsData() {
        SystemUser local = user(unique("adlocal"), role(unique("LOCAL_ROLE_")));
        // The entry lists no groups, so the local role is expected to be cleared. The unchanged id
        // and create date show the row was updated in place, not replaced.
        logIn(directoryEntry(local.getLogin(), "new-" + local.getEmail()), local.getLogin());

        SystemUser stored = userService.getUserByLogin(local.getLogin());
        assertThat(stored.getId()).isEqualTo(local.getId());
        assertThat(stored.isExternallyManaged()).isTrue();
        assertThat(stored.getEmail()).isEqualTo("new-" + local.getEmail());
        assertThat(stored.getRoles()).isEmpty();
        assertThat(stored.getCreateDate()).isEqualTo(local.getCreateDate());
    }

    @Test
    void refusesAnInactiveLocalUser() {
        SystemUser blocked = user(unique("adblocked"));
        blocked.setStatus(UserStatus.SUSPENDED);
        // The suspension is saved before logging in; the expected message shows the status by its
        // display label.
        userService.modify(blocked);
        assertThatThrownBy(() -> logIn(directoryEntry(blocked.getLogin(), blocked.getEmail()), blocked.getLogin()))
                .isInstanceOf(InactiveUserException.class)
                .hasMessage("Access denied: the account is Blocked.");
    }

    @Test
    void refusesAnotherUsersEmailAndMissingNames() {
        SystemUser owner = user(unique("adowner"));
        String login = unique("adcopy");
        // The email already belongs to another user.
        assertThatThrownBy(() -> logIn(directoryEntry(login, owner.getEmail()), login))
                .isInstanceOf(NotUniqueEmailException.class);

        DirContextAdapter nameless = directoryEntry(login, null);
        // Removing sn leaves the entry with no last name.
        nameless.removeAttributeValue("sn", "Lovelace");
        assertThatThrownBy(() -> logIn(nameless, login)).isInstanceOf(EmptyFirstOrLastNameException.class);
        // Neither refused attempt leaves a stored user behind.
        assertThat(userService.getUserByLogin(login)).isNull();
    }

    @Test
    void refusesAnAccountTheDirectoryReportsInactive() {
        // Only the second flag is false, and the validator is expected to reject the holder with
        // BadCredentialsException.
        assertThatThrownBy(() -> validator.validateUserDetailsHolder(new UserDetailsAdditionalHolder(true, false, true, true)))
                .isInstanceOf(BadCredentialsException.class);
    }
}
