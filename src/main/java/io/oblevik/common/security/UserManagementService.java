/*
 * Declares user management operations: lookups by id, login, email and reset-password token,
 * creation and modification, password changes and encoding, reset-password tokens, per-user
 * preferences, bulk role assignment, import and cache entries.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.domain.PasswordStatus;
import io.oblevik.common.security.domain.ResetPasswordMailType;
import io.oblevik.common.security.domain.ResetPasswordStatus;
import io.oblevik.common.security.domain.ResetPasswordToken;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;

import java.util.List;
import java.util.Optional;

public interface UserManagementService {

    List<SystemUser> getUsers();

    SystemUser getUser(Integer id);

    SystemUser getUserByLogin(String login);

    /**
     * Unlike getUserByLogin, this lookup and getUserByLoginCommonData return Optional, making
     * absence explicit.
     */
    Optional<SystemUser> getUserByLoginWithIgnoreCase(String login);

    /**
     * SystemUserValidator treats a null result as no user holding the email.
     */
    SystemUser getUserByEmail(String email);
    
    List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status);

    /**
     * The two overloads identify the user either by login or by a SystemUser already in hand; both
     * return a SystemUser.
     */
    SystemUser modifyOrCreateSystemUserPreference(String login, String key, String value);

    SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String key, String value);

    void add(SystemUser user, boolean encodePassword);

    void update(SystemUser systemUser);

    void modify(SystemUser systemUser);

    void changePassword(Integer userId, String newPass, boolean encode, PasswordStatus passwordStatus);

    void addOrUpdateResetPasswordToken(String email, ResetPasswordMailType mailType);

    String addActiveResetPasswordToken(String email);

    ResetPasswordToken getPasswordTokenByEmail(String email);

    SystemUser getUserByPasswordToken(String token);

    void persistPasswordToken(ResetPasswordToken passToken);

    /**
     * Role assignment and removal take a whole list of users and a single role.
     */
    void removeRoleFromUsers(List<SystemUser> users, SystemRole role);

    void addRoleToUsers(List<SystemUser> users, SystemRole role);

    void importUser(SystemUser user);

    /**
     * @return list of usernames to filter
     */
    List<String> getUsersToFilter();

    SystemUser removeSystemUserPreference(String login, String key, String value);

    UserCacheEntry getUserCacheEntry(String login);

    Optional<SystemUser> getUserByLoginCommonData(String login);

    String passwordEncode(String password);
    
    /**
     * Checks a raw password against a given SystemUser rather than a login.
     */
    boolean isPasswordMatching(String password, SystemUser user);
    
}
