/*
 * Checks user loading and login through the security layer against the database. User details
 * carry the user's right codes as authorities. The authentication manager checks passwords and
 * re-stores an MD5 hex password in bcrypt form after a successful login. The last two tests log a
 * user in through the base class and query the static right checks and the profile access service,
 * whose answers depend on who is logged in.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.utils.LoginHelper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

class UserDetailsTest extends DatabaseTest {

    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private SystemUserPasswordUpdater passwordUpdater;
    @Autowired
    private AccessByProfileService accessByProfileService;

    @Test
    void loadsUsersWithTheirRightsAsAuthorities() {
        String right = unique("DETAILS_RIGHT_");
        SystemUser user = user(unique("details"), role(unique("DETAILS_"), right(right)));
        MppUserDetails byLogin = userDetailsService.loadUserByUsername(user.getLogin());
        // The authorities are exactly the right codes reachable through the user's roles.
        assertThat(byLogin.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactly(right);
        assertThat(byLogin.isAccountNonLocked()).isTrue();
        MppUserDetails byId = userDetailsService.loadUserById(user.getId());
        assertThat(byId.getUsername()).isEqualTo(user.getLogin());
        assertThatThrownBy(() -> userDetailsService.loadUserByUsername(unique("nobody")))
                .isInstanceOf(UsernameNotFoundException.class);
        // Both lookups throw UsernameNotFoundException for an unknown login or id, rather than
        // returning null.
        assertThatThrownBy(() -> userDetailsService.loadUserById(-1)).isInstanceOf(UsernameNotFoundException.class);
    }

    @Test
    void aUserWithoutRightsGetsNoAuthorities() {
        SystemUser user = user(unique("rightless"), role(unique("EMPTY_")));
        assertThat(userDetailsService.loadUserByUsername(user.getLogin()).getAuthorities()).isEmpty();
    }

    @Test
    void thePasswordUpdaterStoresTheNewPassword() {
        SystemUser user = user(unique("updated"));
        // The updater is given an already prefixed value, and the returned details carry it
        // unchanged.
        MppUserDetails updated = (MppUserDetails) passwordUpdater.updatePassword(
                userDetailsService.loadUserByUsername(user.getLogin()), "{noop}stored");
        assertThat(updated.getPassword()).isEqualTo("{noop}stored");
    }

    @Test
    void logsInWithLoginAndPassword() {
        String right = unique("LOGIN_RIGHT_");
        SystemUser user = user(unique("login"), role(unique("LOGIN_"), right(right)));
        // Logs in with the password the base class helper gives its users. A wrong password must
        // fail with BadCredentialsException.
        Authentication authentication = authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(user.getLogin(), "secret"));
        assertThat(authentication.getAuthorities()).extracting(GrantedAuthority::getAuthority).contains(right);
        assertThatThrownBy(() -> authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(user.getLogin(), "wrong")))
                .isInstanceOf(BadCredentialsException.class);
    }

    @Test
    void aLegacyMd5PasswordIsAcceptedAndStoredReEncoded() throws Exception {
        SystemUser legacy = newUser(unique("legacy"));
        // Builds the stored value as the MD5 digest of the plain password, written as a base-16
        // number.
        legacy.setPassword(new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("old-secret".getBytes(StandardCharsets.UTF_8))).toString(16));
        // Added with false, the flag that elsewhere in these tests keeps a password as given, so
        // the MD5 value is stored as is.
        userService.add(legacy, false);

        authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(legacy.getLogin(), "old-secret"));
        SystemUser stored = userService.getUserByLogin(legacy.getLogin());
        // After one successful login, the stored password carries the bcrypt prefix and still
        // matches the original plain text.
        assertThat(stored.getPassword()).startsWith("{bcrypt}");
        assertThat(userService.isPasswordMatching("old-secret", stored)).isTrue();
    }

    @Test
    void checksTheCurrentUsersRights() {
        // No one is logged in yet, so there is no current user, no right and no user name.
        assertThat(UserRoleChecker.currentUser()).isEmpty();
        assertThat(UserRoleChecker.hasRight(SystemRights.PAR_R)).isFalse();
        assertThat(LoginHelper.getCurrentUserName()).isNull();
        assertThat(accessByProfileService.isWriteRight("HARBOUR")).isFalse();
        // With no user, an empty profile name still counts as writable, while a named profile does
        // not.
        assertThat(accessByProfileService.isWriteRight("")).isTrue();

        // The role mixes a global read right, a tag write right for MOTOR and a profile read right
        // for MOTOR.
        SystemUser user = user(unique("checked"), role(unique("CHECKED_"),
                right("PAR_R"), right("PAR_W_CAT_MOTOR"), right("PROD_R_MOTOR")));
        logIn(user.getLogin());
        assertThat(LoginHelper.getCurrentUserName()).isEqualTo(user.getLogin());
        assertThat(UserRoleChecker.currentUser()).get().extracting(MppUserDetails::getUsername).isEqualTo(user.getLogin());
        assertThat(UserRoleChecker.hasRight(SystemRights.PAR_R)).isTrue();
        // No PAR_W right was given, so global write checks fail while read checks pass.
        assertThat(UserRoleChecker.hasRight(SystemRights.PAR_W)).isFalse();
        assertThat(UserRoleChecker.hasTagWriteRight("MOTOR")).isTrue();
        assertThat(UserRoleChecker.hasTagWriteRight("CAR")).isFalse();
        assertThat(UserRoleChecker.hasGlobalParamReadRight()).isTrue();
        assertThat(UserRoleChecker.hasGlobalParamWriteRight()).isFalse();
        assertThat(UserRoleChecker.hasAnyRuleElementsReadAccess()).isTrue();
        assertThat(UserRoleChecker.hasAnyRuleElementsWriteAccess()).isFalse();
        // isNoReadRight reports the absence of read access: false for MOTOR, which has
        // PROD_R_MOTOR, and true for CAR.
        assertThat(accessByProfileService.isNoReadRight("MOTOR")).isFalse();
        assertThat(accessByProfileService.isNoReadRight("CAR")).isTrue();
        // There is no PROD_W_MOTOR, so MOTOR is not writable, while an empty profile name still
        // is.
        assertThat(accessByProfileService.isWriteRight("MOTOR")).isFalse();
        assertThat(accessByProfileService.isWriteRight("")).isTrue();
    }

    @Test
    void allProfilesRightsGrantEveryProfile() {
        SystemUser user = user(unique("all"), role(unique("ALL_"), right("PROD_W_ALL")));
        logIn(user.getLogin());
        // PROD_W_ALL makes any profile writable, yet isNoReadRight still reports true for that
        // same profile.
        assertThat(accessByProfileService.isWriteRight(unique("ANY"))).isTrue();
        assertThat(accessByProfileService.isNoReadRight(unique("ANY"))).isTrue();
    }
}
