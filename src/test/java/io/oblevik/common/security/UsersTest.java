/*
 * Exercises the user management service against the database. It covers adding, finding, updating
 * and modifying users, their roles and preferences, passwords, reset tokens and import. Users,
 * roles and rights come from the base class helpers with unique names. Many steps end with a
 * revocation check, because changes that remove access are expected to revoke a user's tokens and
 * changes that add access are not. The same calls also keep the cached user entry in step with
 * stored preferences.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.domain.PasswordStatus;
import io.oblevik.common.security.domain.ResetPasswordMailType;
import io.oblevik.common.security.domain.ResetPasswordStatus;
import io.oblevik.common.security.domain.ResetPasswordToken;
import io.oblevik.common.security.domain.TokenType;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.dto.SystemUserPreference;
import io.oblevik.common.security.jwt.JwtTokenService;
import io.oblevik.runtime.exception.OblevikIllegalStateException;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UsersTest extends DatabaseTest {

    @Autowired
    private JwtTokenService jwtTokenService;
    @Autowired
    private UserUtils userUtils;

    @Test
    void addsAndFindsUsers() {
        SystemRole role = role(unique("USER_ROLE_"));
        SystemUser added = newUser(unique("Added"), role);
        // Added with true, so the password is encoded. The generated id is written back into the
        // object passed in.
        userService.add(added, true);
        String login = added.getLogin();

        assertThat(added.getId()).isPositive();
        SystemUser found = userService.getUser(added.getId());
        assertThat(found.getLogin()).isEqualTo(login);
        assertThat(found.getRoleCodes()).containsExactly(role.getCode());
        assertThat(userService.isPasswordMatching("secret", found)).isTrue();
        assertThat(userService.getUserByLogin(login).getEmail()).isEqualTo(login + "@example.com");
        // The login lookup that ignores case and the email lookup both find the user from
        // upper-cased input.
        assertThat(userService.getUserByLoginWithIgnoreCase(login.toUpperCase())).get()
                .extracting(SystemUser::getId).isEqualTo(added.getId());
        assertThat(userService.getUserByEmail(login.toUpperCase() + "@EXAMPLE.COM").getId()).isEqualTo(added.getId());
        // The common-data lookup returns the user without roles, even though this user has one.
        assertThat(userService.getUserByLoginCommonData(login)).get().extracting(SystemUser::getRoles)
                .satisfies(roles -> assertThat(roles).isEmpty());
        assertThat(userService.getUsers()).extracting(SystemUser::getLogin).contains(login);
        assertThat(userService.getUsersToFilter()).contains(login);
        assertThat(userService.getUserByLogin(unique("nobody"))).isNull();
    }

    @Test
    void addKeepsAPasswordThatIsNotToBeEncoded() {
        SystemUser kept = newUser(unique("kept"));
        kept.setPassword("{noop}plain");
        // With the flag false the prefixed password is stored unchanged. A null status is stored
        // as ACTIVE, and the user then appears in the filter list.
        kept.setStatus(null);
        userService.add(kept, false);
        SystemUser stored = userService.getUserByLogin(kept.getLogin());
        assertThat(stored.getPassword()).isEqualTo("{noop}plain");
        assertThat(stored.getStatus()).isEqualTo(UserStatus.ACTIVE);
        assertThat(userService.getUsersToFilter()).contains(kept.getLogin());
    }

    @Test
    void updateReplacesFieldsRolesAndPreferences() {
        SystemRole first = role(unique("FIRST_"));
        SystemRole second = role(unique("SECOND_"));
        SystemUser user = user(unique("updated"), first);
        userService.modifyOrCreateSystemUserPreference(user.getLogin(), "THEME", "mono");
        userService.modifyOrCreateSystemUserPreference(user.getLogin(), "LANG", "en");
        userService.modifyOrCreateSystemUserPreference(user.getLogin(), "OLD", "gone");

        user = userService.getUser(user.getId());
        user.setFirstName("Changed");
        // One update call adds a role, drops OLD, changes LANG and adds NEW. The stored
        // preferences then match the edited list exactly.
        user.getRoles().add(second);
        user.getPreferences().removeIf(pref -> pref.getKey().equals("OLD"));
        user.getPreferences().stream().filter(pref -> pref.getKey().equals("LANG")).forEach(pref -> pref.setValue("pl"));
        SystemUserPreference added = new SystemUserPreference();
        added.setKey("NEW");
        added.setValue("fresh");
        user.getPreferences().add(added);
        userService.update(user);

        SystemUser updated = userService.getUser(user.getId());
        assertThat(updated.getFirstName()).isEqualTo("Changed");
        assertThat(updated.getRoleCodes()).containsExactlyInAnyOrder(first.getCode(), second.getCode());
        assertThat(updated.getPreferences()).extracting(pref -> pref.getKey() + "=" + pref.getValue())
                .containsExactlyInAnyOrder("THEME=mono", "LANG=pl", "NEW=fresh");
        // The update only added a role, so no revocation is expected.
        assertThat(revoked(user.getLogin())).isFalse();
    }

    @Test
    void modifyRevokesOnRoleLossBlockAndRename() {
        SystemRole role = role(unique("LOST_"));
        SystemUser loser = user(unique("loser"), role);
        // Each block below changes one thing through modify and checks whether the user was
        // revoked.
        loser.getRoles().clear();
        userService.modify(loser);
        assertThat(userService.getUser(loser.getId()).getRoles()).isEmpty();
        assertThat(revoked(loser.getLogin())).isTrue();

        SystemUser blocked = user(unique("blocked"));
        // Suspending revokes the user and removes them from the filter list.
        blocked.setStatus(UserStatus.SUSPENDED);
        userService.modify(blocked);
        assertThat(userService.getUser(blocked.getId()).getStatus()).isEqualTo(UserStatus.SUSPENDED);
        assertThat(revoked(blocked.getLogin())).isTrue();
        assertThat(userService.getUsersToFilter()).doesNotContain(blocked.getLogin());

        SystemUser renamed = user(unique("renamed"));
        String oldLogin = renamed.getLogin();
        // After a rename, the user is found under the new login, and the revocation is recorded
        // under the old one.
        renamed.setLogin(unique("newname"));
        userService.modify(renamed);
        assertThat(userService.getUserByLogin(renamed.getLogin()).getId()).isEqualTo(renamed.getId());
        assertThat(revoked(oldLogin)).isTrue();

        SystemUser gainer = user(unique("gainer"));
        // Gaining a role along with a name change is not a loss of access, so no revocation.
        gainer.addRole(role);
        gainer.setLastName("Other");
        userService.modify(gainer);
        assertThat(userService.getUser(gainer.getId()).getRoleCodes()).containsExactly(role.getCode());
        assertThat(revoked(gainer.getLogin())).isFalse();
    }

    @Test
    void closingDeletesTokensAndClosesTheResetToken() {
        SystemUser user = user(unique("closed"));
        // Closing the account is expected to delete this REST token and set the reset token's
        // status to CLOSED.
        jwtTokenService.createJwtToken(TokenType.RUNTIME_REST_TOKEN, LocalDateTime.now().plusDays(1), user.getLogin());
        userService.addOrUpdateResetPasswordToken(user.getEmail(), ResetPasswordMailType.RESET_PASSWORD);

        user.setStatus(UserStatus.CLOSED);
        userService.modify(user);
        assertThat(jwtTokenService.wasJwtTokenGeneratedForUser(TokenType.RUNTIME_REST_TOKEN, user.getId())).isFalse();
        assertThat(userService.getPasswordTokenByEmail(user.getEmail()).getStatus()).isEqualTo(ResetPasswordStatus.CLOSED);
    }

    @Test
    void modifyingAnUnknownUserFails() {
        SystemUser ghost = newUser(unique("ghost"));
        // Id -1 matches no stored user, so modify throws instead of creating one.
        ghost.setId(-1);
        assertThatThrownBy(() -> userService.modify(ghost)).isInstanceOf(OblevikIllegalStateException.class);
    }

    @Test
    void importUserAddsThenChangesOnlyWhatDiffers() {
        SystemRole role = role(unique("IMPORT_ROLE_"));
        SystemUser imported = newUser(unique("imported"), role);
        imported.setPassword("{noop}one");
        // The first import creates the user and keeps the prefixed password as given.
        userService.importUser(imported);
        SystemUser stored = userService.getUserByLogin(imported.getLogin());
        assertThat(stored.getPassword()).isEqualTo("{noop}one");

        // Importing identical data again changes nothing that would revoke the user.
        SystemUser same = newUser(imported.getLogin(), role);
        same.setPassword("{noop}one");
        userService.importUser(same);
        assertThat(revoked(imported.getLogin())).isFalse();

        // The changed record has no roles, a new password and a new email. Import applies all
        // three, sets the password status to SET and revokes the user.
        SystemUser changed = newUser(imported.getLogin());
        changed.setPassword("{noop}two");
        changed.setEmail("changed@example.com");
        userService.importUser(changed);
        SystemUser after = userService.getUserByLogin(imported.getLogin());
        assertThat(after.getEmail()).isEqualTo("changed@example.com");
        assertThat(after.getRoles()).isEmpty();
        assertThat(after.getPassword()).isEqualTo("{noop}two");
        assertThat(after.getPasswordStatus()).isEqualTo(PasswordStatus.SET);
        // The creation date is kept from the first import.
        assertThat(after.getCreateDate()).isEqualTo(stored.getCreateDate());
        assertThat(revoked(imported.getLogin())).isTrue();
    }

    @Test
    void changePasswordEncodesOrKeepsAndRevokes() {
        SystemUser user = user(unique("changer"));
        // With the flag true the new password is bcrypt-encoded, the old one stops matching and
        // the user is revoked.
        userService.changePassword(user.getId(), "new-secret", true, PasswordStatus.SET);
        SystemUser changed = userService.getUser(user.getId());
        assertThat(changed.getPassword()).startsWith("{bcrypt}");
        assertThat(userService.isPasswordMatching("new-secret", changed)).isTrue();
        assertThat(userService.isPasswordMatching("secret", changed)).isFalse();
        assertThat(changed.getPasswordStatus()).isEqualTo(PasswordStatus.SET);
        assertThat(revoked(user.getLogin())).isTrue();

        // With the flag false the value is stored as given, prefix included.
        userService.changePassword(user.getId(), "{noop}raw", false, PasswordStatus.GENERATED);
        assertThat(userService.getUser(user.getId()).getPassword()).isEqualTo("{noop}raw");
        assertThat(userService.passwordEncode("x")).startsWith("{bcrypt}");
    }

    @Test
    void resetPasswordTokens() {
        SystemUser user = user(unique("resetter"));
        // A token requested for account activation starts as NEW and does not resolve to a user.
        userService.addOrUpdateResetPasswordToken(user.getEmail(), ResetPasswordMailType.ACTIVATE_ACCOUNT);
        ResetPasswordToken fresh = userService.getPasswordTokenByEmail(user.getEmail());
        assertThat(fresh.getStatus()).isEqualTo(ResetPasswordStatus.NEW);
        assertThat(userService.getUserByPasswordToken(fresh.getToken())).isNull();

        // Requesting an active token returns a new value, which does resolve to the user and is
        // listed under ACTIVE.
        String active = userService.addActiveResetPasswordToken(user.getEmail());
        assertThat(active).isNotEqualTo(fresh.getToken());
        assertThat(userService.getUserByPasswordToken(active).getId()).isEqualTo(user.getId());
        assertThat(userService.getPasswordTokensByStatus(ResetPasswordStatus.ACTIVE))
                .extracting(ResetPasswordToken::getEmail).contains(user.getEmail());
        // An email with no user gets no token, so null is returned.
        assertThat(userService.addActiveResetPasswordToken(unique("nobody") + "@example.com")).isNull();

        ResetPasswordToken token = userService.getPasswordTokenByEmail(user.getEmail());
        // Closing the stored token stops it resolving to a user.
        token.setStatus(ResetPasswordStatus.CLOSED);
        userService.persistPasswordToken(token);
        assertThat(userService.getUserByPasswordToken(active)).isNull();
    }

    @Test
    void rolesAreAddedToAndRemovedFromUsers() {
        SystemRole role = role(unique("ASSIGNED_"));
        SystemUser first = user(unique("first"));
        SystemUser second = user(unique("second"));

        // Giving a role to both users revokes neither.
        userService.addRoleToUsers(List.of(first, second), role);
        assertThat(userService.getUser(first.getId()).getRoleCodes()).containsExactly(role.getCode());
        assertThat(revoked(first.getLogin())).isFalse();

        // Removing the role again revokes both users.
        userService.removeRoleFromUsers(List.of(first, second), role);
        assertThat(userService.getUser(second.getId()).getRoles()).isEmpty();
        assertThat(revoked(first.getLogin())).isTrue();
        assertThat(revoked(second.getLogin())).isTrue();
    }

    @Test
    void preferencesAreCreatedChangedAndRemoved() {
        SystemUser user = user(unique("prefs"), role(unique("PREFS_"), right(unique("ANY_"))));
        String login = user.getLogin();
        userService.modifyOrCreateSystemUserPreference(login, "THEME", "dark");
        assertThat(userService.getUserCacheEntry(login).getPreference("THEME")).isEqualTo("dark");
        // Key and value are trimmed, so this call updates the single THEME preference to light and
        // the cache follows.
        userService.modifyOrCreateSystemUserPreference(user, " THEME ", " light ");
        assertThat(userService.getUser(user.getId()).getPreferences()).singleElement()
                .satisfies(preference -> assertThat(preference.getValue()).isEqualTo("light"));
        assertThat(userService.getUserCacheEntry(login).getPreference("THEME")).isEqualTo("light");

        // After removal, neither the stored preferences nor the cache hold THEME.
        userService.removeSystemUserPreference(login, "THEME", null);
        assertThat(userService.getUser(user.getId()).getPreferences()).isEmpty();
        assertThat(userService.getUserCacheEntry(login).getPreference("THEME")).isNull();
        // A null value is still stored, under the trimmed key EMPTY.
        userService.modifyOrCreateSystemUserPreference(login, " EMPTY ", null);
        assertThat(userService.getUser(user.getId()).getPreferences()).singleElement()
                .satisfies(preference -> assertThat(preference.getKey()).isEqualTo("EMPTY"));
        // An unknown login gets no preference and null is returned.
        assertThat(userService.modifyOrCreateSystemUserPreference(unique("nobody"), "THEME", "dark")).isNull();
    }

    @Test
    void theCurrentUsersPreferredProfileIsUpdated() {
        SystemUser user = user(unique("profiled"), role(unique("PROFILED_"), right(unique("ANY_"))));
        MppUserDetails details = logIn(user.getLogin());
        // Updating the logged-in user's preferred profile changes both the cached current profile
        // and the DOMAIN_PROFILE preference on the same details object.
        userUtils.updateCurrentUserPreferredProfile("MOTOR");
        assertThat(details.getUserCacheEntry().getCurrentProfile()).isEqualTo("MOTOR");
        assertThat(details.getPreference("DOMAIN_PROFILE")).get()
                .satisfies(preference -> assertThat(preference.getValue()).isEqualTo("MOTOR"));
    }
}
