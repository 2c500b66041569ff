package io.oblevik.common.security;

import io.oblevik.common.security.activedirectory.exception.InactiveUserException;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.utils.Messages;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Creates or updates a {@link SystemUser} based on information passed from an external authentication provider.
 * <ul>
 * <li>a new user is created as externally managed with status {@link UserStatus#ACTIVE}</li>
 * <li>an existing user that is not active is rejected with {@link InactiveUserException}</li>
 * <li>an existing local user is taken over and marked as externally managed</li>
 * <li>user fields are overwritten with the received values; an existing user is saved only if it was local or any
 * field or role changed</li>
 * <li>if roles come from the external system, all roles are cleared and only roles existing in Oblevik Studio are
 * assigned</li>
 * </ul>
 *
 * @param <T> type of object containing user data from external system
 */
@Slf4j
@RequiredArgsConstructor
public abstract class AbstractExternalSystemUserCreator<T> {

    private final SystemUserValidator systemUserValidator;

    private final UserManagementService userManagementService;

    private final SystemRoleManagementService systemRoleManagementService;

    /**
     * The lookup ignores case, but the received login overwrites the stored one. A case-only
     * difference is written only if the user is also saved for another reason, since login is not
     * compared.
     */
    public SystemUser createOrUpdate(String login, T userInfoObj) {
        return userManagementService.getUserByLoginWithIgnoreCase(login)
                .map(user -> update(login, user, userInfoObj))
                .orElseGet(() -> create(login, userInfoObj));
    }

    /**
     * Null or empty both mean the user ends up with no roles.
     */
    protected abstract String[] getRoles(T userInfo);

    protected abstract String getFirstName(T userInfo);

    protected abstract String getLastName(T userInfo);

    protected abstract String getEmail(T userInfo);

    protected abstract boolean isExternalRolesOrigin();

    private SystemUser create(String login, T userInfo) {
        log.info("Creating new external user in Oblevik Studio with login {}.", login);
        final SystemUser systemUser = new SystemUser();
        setUserFields(login, systemUser, userInfo);
        systemUser.setStatus(UserStatus.ACTIVE);
        userManagementService.add(systemUser, false);
        return systemUser;
    }

    private SystemUser update(String login, SystemUser systemUser, T userInfo) {
        log.debug("Updating external systemUser {}. Login {}.", systemUser.getLogin(), login);
        // Any status other than ACTIVE rejects the login before any field is touched.
        if (systemUser.getStatus() != UserStatus.ACTIVE) {
            throw new InactiveUserException(Messages.message("authentication.accessDenied.account.not.active", systemUser.getStatus()));
        }
        final boolean wasLocallyManaged = !systemUser.isExternallyManaged();
        if (wasLocallyManaged) {
            log.warn("Local account with login {} is being taken over by an external identity provider.", login);
        }

        final String previousFirstName = systemUser.getFirstName();
        final String previousLastName = systemUser.getLastName();
        final String previousEmail = systemUser.getEmail();
        // Snapshot taken before setUserFields mutates this same object; without the copy the
        // comparison could see the new roles.
        final Set<String> previousRoleCodes = new HashSet<>(systemUser.getRoleCodes());

        setUserFields(login, systemUser, userInfo);
        // A taken-over local account is always saved, so the externallyManaged flag is persisted
        // even when no field changed.
        if (wasLocallyManaged || hasUserDataChanged(previousFirstName, previousLastName, previousEmail, previousRoleCodes, systemUser)) {
            userManagementService.modify(systemUser);
        }
        return systemUser;
    }

    private boolean hasUserDataChanged(String previousFirstName, String previousLastName, String previousEmail, Set<String> previousRoleCodes, SystemUser updated) {
        return !Objects.equals(previousFirstName, updated.getFirstName())
                || !Objects.equals(previousLastName, updated.getLastName())
                || !Objects.equals(previousEmail, updated.getEmail())
                || !Objects.equals(previousRoleCodes, updated.getRoleCodes());
    }

    private void setUserFields(String login, SystemUser systemUser, T userInfo) {
        systemUser.setExternallyManaged(true);
        systemUser.setLogin(login);
        systemUser.setFirstName(getFirstName(userInfo));
        systemUser.setLastName(getLastName(userInfo));
        systemUser.setEmail(getEmail(userInfo));

        // Validates the received values before roles are replaced.
        systemUserValidator.validate(systemUser);

        // When roles do not come from outside, existing roles are kept as they are.
        if (isExternalRolesOrigin()) {
            setRoles(systemUser, userInfo);
        }
    }

    private void setRoles(SystemUser systemUser, T userInfo) {
        log.debug("Clearing all roles for systemUser {}.", systemUser.getLogin());
        // Cleared before the empty check, so a null or empty role list strips every role.
        systemUser.getRoles().clear();
        String[] roles = getRoles(userInfo);
        if (ArrayUtils.isEmpty(roles)) {
            log.debug("No roles sent from external authentication provider for systemUser {}.", systemUser.getLogin());
            return;
        }
        for (String role : roles) {
            setRole(systemUser, role);
        }
    }

    private void setRole(SystemUser systemUser, String role) {
        log.debug("Trying to set role {} for systemUser {}.", role, systemUser.getLogin());
        SystemRole systemRole = systemRoleManagementService.getRoleByCode(role);
        // Unknown role codes are skipped instead of failing the login; only known codes get
        // assigned.
        if (Objects.isNull(systemRole)) {
            log.debug("Role {} not found in Oblevik Studio.", role);
            return;
        }
        log.debug("Role {} found in Oblevik Studio, setting for systemUser {}.", role, systemUser.getLogin());
        systemUser.addRole(systemRole);
    }
}
