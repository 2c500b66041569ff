/*
 * Maps an Active Directory login result onto the application's user model. Spring's LDAP mapper
 * builds the base details first, then the account flags are checked and the login is lowercased
 * and looked up. A missing user is built from directory attributes and inserted. An existing
 * active user is rebuilt from the directory and written back only when the validator calls for it.
 * The result is wrapped with the user's cache entry and the account flags into an MppUserDetails.
 */
package io.oblevik.common.security.activedirectory;

import io.oblevik.common.security.MppUserDetails;
import io.oblevik.common.security.SystemRoleManagementService;
import io.oblevik.common.security.UserDetailsAdditionalHolder;
import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.activedirectory.exception.InactiveUserException;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.domain.PasswordStatus;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.utils.Messages;

import java.util.Collection;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
public class ActiveDirectoryUserDetailsMapper extends LdapUserDetailsMapper {

    /**
     * Start of the role name inside a memberOf value: for CN=Sales,OU=Groups the name runs from
     * index 3 up to the first comma, giving Sales.
     */
    private static final int INDEX_OF_ROLE_FIRST_CHAR = 3;
    private static final char COMMA_CHAR = ',';
    private static final String DEFAULT_EMAIL_REPRESENTATION = "@local.com";
    private static final String FIRST_NAME_ATTRIBUTE_FROM_AD = "givenName";
    private static final String LAST_NAME_ATTRIBUTE_FROM_AD = "sn";
    private static final String EMAIL_ATTRIBUTE_FROM_AD = "mail";
    private static final String ROLES_ATTRIBUTE_FROM_AD = "memberOf";

    private final UsersCacheManager userCache;
    private final UserManagementService userService;
    private final SystemRoleManagementService roleService;

    private final ActiveDirectoryUserDetailsValidator activeDirectoryUserDetailsValidator;

    public ActiveDirectoryUserDetailsMapper(final UserManagementService userService,
                                            final SystemRoleManagementService roleService,
                                            final UsersCacheManager userCache,
                                            final ActiveDirectoryUserDetailsValidator activeDirectoryUserDetailsValidator) {
        this.userCache = userCache;
        this.userService = userService;
        this.roleService = roleService;
        this.activeDirectoryUserDetailsValidator = activeDirectoryUserDetailsValidator;
    }

    @Transactional
    @Override
    public MppUserDetails mapUserFromContext(final DirContextOperations ctx, final String username,
                                             final Collection<? extends GrantedAuthority> authorities) {
        final var details = super.mapUserFromContext(ctx, username, authorities);
        final var userDetailsAdditionalHolder = createUserDetailsAdditionalHolder(details);
        // Flag validation comes first, so an expired, locked, credential-expired or disabled
        // account fails with BadCredentialsException before any user lookup or write.
        activeDirectoryUserDetailsValidator.validateUserDetailsHolder(userDetailsAdditionalHolder);

        // JDoe is stored, looked up and used as a cache key as jdoe.
        final String login = details.getUsername().toLowerCase();
        final SystemUser user = this.getUser(ctx, login);

        // The cache entry is read only after any insert or update and after the invalidation done
        // in updateExistingSystemUser.
        return MppUserDetails.createMppUserDetailsWithAdditionalDetails(
                user, userCache.getUserCacheEntry(login), userDetailsAdditionalHolder);
    }

    private UserDetailsAdditionalHolder createUserDetailsAdditionalHolder(UserDetails details) {
        return new UserDetailsAdditionalHolder(
                details.isAccountNonExpired(),
                details.isAccountNonLocked(),
                details.isCredentialsNonExpired(),
                details.isEnabled()
        );
    }

    /**
     * The lookup ignores case. An existing user is refreshed from the directory; otherwise a new
     * one is created and stored.
     */
    private SystemUser getUser(final DirContextOperations ctx, final String login) {
        final var user = userService.getUserByLoginWithIgnoreCase(login);
        return user.map(systemUser -> updateExistingSystemUser(ctx, systemUser, login))
                .orElseGet(() -> createNewSystemUser(ctx, login));
    }

    private SystemUser createNewSystemUser(final DirContextOperations ctx, final String login) {
        final SystemUser tempUser = createUser(ctx, login);
        addUserToDB(tempUser);

        return tempUser;
    }

    /**
     * Rejects a stored user that is not active with InactiveUserException before any directory
     * data is read. Otherwise a fresh copy is built from the directory. If the validator allows an
     * update, the stored id, creation date and status are carried over so the write targets the
     * same record, the change is logged and the login's cache entry is invalidated. When no update
     * is due, the stored user is returned unchanged.
     */
    private SystemUser updateExistingSystemUser(final DirContextOperations ctx, SystemUser user, final String login) {
        if (user.getStatus() != UserStatus.ACTIVE) {
            throw new InactiveUserException(Messages.message("authentication.accessDenied.account.not.active", user.getStatus()));
        }
        final SystemUser tempUser = createUser(ctx, login);
        if (activeDirectoryUserDetailsValidator.isValidToUpdate(user, tempUser)) {
            tempUser.setId(user.getId());
            tempUser.setCreateDate(user.getCreateDate());
            tempUser.setStatus(user.getStatus());
            log.info("AD user data has changed and will be updated");
            log.info("prev: {}", user.print());
            log.info("next: {}", tempUser.print());
            modifyUser(tempUser);
            user = tempUser;
            userCache.invalidate(login);
        }
        return user;
    }

    /**
     * validateUser throws on any failure and otherwise returns true, so the insert runs unless an
     * exception ends the call.
     */
    private void addUserToDB(final SystemUser systemUser) {
        if (activeDirectoryUserDetailsValidator.validateUser(systemUser))
            userService.add(systemUser, false);
    }

    private void modifyUser(final SystemUser systemUser) {
        if (activeDirectoryUserDetailsValidator.validateUser(systemUser))
            userService.update(systemUser);
    }

    private SystemUser createUser(final DirContextOperations ctx, final String login) {
        final SystemUser user = createUserDto(ctx, login);
        return getUserWithAssignedRoles(user, ctx);
    }

    private SystemUser createUserDto(final DirContextOperations contextOperations, final String login) {
        final SystemUser user = new SystemUser();
        user.setLogin(login);
        user.setFirstName(contextOperations.getStringAttribute(FIRST_NAME_ATTRIBUTE_FROM_AD));
        user.setLastName(contextOperations.getStringAttribute(LAST_NAME_ATTRIBUTE_FROM_AD));
        user.setEmail(getEmail(contextOperations, login));
        // Marks the account as directory-owned; isValidToUpdate reads this flag to tell directory
        // accounts from local ones on later logins.
        user.setExternallyManaged(true);
        user.setStatus(UserStatus.ACTIVE);
        user.setPasswordStatus(PasswordStatus.SET);

        return user;
    }

    private String getEmail(final DirContextOperations contextOperations, final String login) {
        final String emailFromCtx = contextOperations.getStringAttribute(EMAIL_ATTRIBUTE_FROM_AD);
        return StringUtils.isBlank(emailFromCtx) ? generateDefaultEmail(login) : emailFromCtx;
    }

    private String generateDefaultEmail(final String login) {
        return login + DEFAULT_EMAIL_REPRESENTATION;
    }

    /**
     * A user with no memberOf attribute gets no roles. Each group value is cut down to its leading
     * name and kept only if a role with that code exists.
     */
    private SystemUser getUserWithAssignedRoles(final SystemUser user, final DirContextOperations ctx) {
        final String[] rolesAttributes = ctx.getStringAttributes(ROLES_ATTRIBUTE_FROM_AD);
        if (rolesAttributes != null) {
            for (String roleAttribute : rolesAttributes) {
                addRoleToUser(user, roleAttribute);
            }
        }
        return user;
    }

    private void addRoleToUser(final SystemUser user, final String roleAttribute) {
        final String role = getRoleNameFromADAttribute(roleAttribute);
        final SystemRole systemRole = roleService.getRoleByCode(role);
        if (Objects.nonNull(systemRole)) {
            user.addRole(systemRole);
        }
    }

    /**
     * A value without a comma, or whose first comma comes before index 3, makes substring throw
     * StringIndexOutOfBoundsException. A comma exactly at index 3 yields an empty name.
     */
    private String getRoleNameFromADAttribute(String role) {
        return role.substring(INDEX_OF_ROLE_FIRST_CHAR, role.indexOf(COMMA_CHAR));
    }
}
