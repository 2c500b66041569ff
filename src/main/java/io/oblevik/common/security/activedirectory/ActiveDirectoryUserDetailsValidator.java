/*
 * Decides whether directory-derived user data may be stored and whether an existing user needs
 * rewriting. validateUser checks stored users for a clashing login or email and requires both
 * names, throwing a specific exception on the first failure. isValidToUpdate compares a stored
 * user with its directory copy. validateUserDetailsHolder rejects an account unless all of its
 * Spring Security flags are positive.
 */
package io.oblevik.common.security.activedirectory;

import io.oblevik.common.security.UserDetailsAdditionalHolder;
import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.activedirectory.exception.EmptyFirstOrLastNameException;
import io.oblevik.common.security.activedirectory.exception.NotUniqueEmailException;
import io.oblevik.common.security.activedirectory.exception.NotUniqueLoginException;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.utils.Messages;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ActiveDirectoryUserDetailsValidator {

    private final UserManagementService userService;

    public ActiveDirectoryUserDetailsValidator(final UserManagementService userService) {
        this.userService = userService;
    }

    /**
     * Checks run in the order login, email, names, so a user failing several gets only the login
     * exception. It never returns false.
     */
    boolean validateUser(final SystemUser systemUser) {
        if (isLoginUsed(systemUser)) {
            throw new NotUniqueLoginException(Messages.message("authentication.accessDenied.not.unique.login"));
        }
        if (isEmailUsed(systemUser)) {
            throw new NotUniqueEmailException(Messages.message("authentication.accessDenied.not.unique.email"));
        }
        if (isFirstOrLastNameBlank(systemUser)) {
            throw new EmptyFirstOrLastNameException(Messages.message("authentication.accessDenied.empty.first.or.last.name"));
        }

        return true;
    }

    private boolean isLoginUsed(final SystemUser systemUser) {
        final SystemUser existingUser = userService.getUserByLogin(systemUser.getLogin());
        return belongsToAnotherUser(systemUser, existingUser);
    }

    /**
     * A blank email is never looked up and counts as unused.
     */
    private boolean isEmailUsed(final SystemUser systemUser) {
        if (StringUtils.isNotBlank(systemUser.getEmail())) {
            final SystemUser existingUser = userService.getUserByEmail(systemUser.getEmail());
            return belongsToAnotherUser(systemUser, existingUser);
        }
        return false;
    }

    /**
     * A stored match counts as a conflict only when its id differs from the candidate's, so the
     * user being updated does not clash with itself.
     */
    private boolean belongsToAnotherUser(final SystemUser systemUser, final SystemUser existingUser) {
        return existingUser != null && existingUser.getId() != systemUser.getId();
    }

    private boolean isFirstOrLastNameBlank(final SystemUser systemUser) {
        return StringUtils.isBlank(systemUser.getFirstName()) || StringUtils.isBlank(systemUser.getLastName());
    }

    /**
     * A local account is always rewritten, which hands it over to the directory. An account that
     * is already directory-managed is rewritten only when its names, email or role codes differ.
     */
    boolean isValidToUpdate(final SystemUser localUser, final SystemUser adUser) {
        if (!localUser.isExternallyManaged()) {
            log.warn("Local account with login {} is being taken over by Active Directory.", localUser.getLogin());
        }
        return !localUser.isExternallyManaged() || hasUserDataChanged(localUser, adUser);
    }

    boolean hasUserDataChanged(final SystemUser localUser, final SystemUser adUser) {
        return !isUserDataEqual(localUser, adUser);
    }

    /**
     * Null and empty strings compare equal through eq, so a missing directory attribute is not a
     * change against an empty stored value. Role codes use plain equals.
     */
    private boolean isUserDataEqual(final SystemUser u1, final SystemUser u2) {
        return eq(u1.getFirstName(), u2.getFirstName())
                && eq(u1.getLastName(), u2.getLastName())
                && eq(u1.getEmail(), u2.getEmail())
                && Objects.equals(u1.getRoleCodes(), u2.getRoleCodes());
    }

    private boolean eq(final String s1, final String s2) {
        return Objects.equals(StringUtils.defaultString(s1), StringUtils.defaultString(s2));
    }

    /**
     * Any single false flag from the LDAP details rejects the login with BadCredentialsException.
     */
    void validateUserDetailsHolder(UserDetailsAdditionalHolder userDetailsAdditionalHolder) {
        if (!userDetailsAdditionalHolder.isAccountNonExpired()
                || !userDetailsAdditionalHolder.isAccountNonLocked()
                || !userDetailsAdditionalHolder.isCredentialsNonExpired()
                || !userDetailsAdditionalHolder.isEnabled()) {
            throw new BadCredentialsException("authentication.accessDenied.user.is.inactive");
        }
    }
}
