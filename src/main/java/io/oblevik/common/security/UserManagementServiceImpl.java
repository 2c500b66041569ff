/*
 * Reads and writes system users, their roles and preferences, and reset-password tokens through
 * the DAOs, mapping JPA entities to and from DTOs with the mappers. Writes that can narrow what a
 * user may do are paired with calls to the token revocation service. update and modify snapshot
 * the entity before changing it, and revokeIfNeeded then compares that snapshot with the DTO. From
 * that comparison it decides whether to revoke tokens, delete them, evict the cache entry or close
 * a reset token. Preference writes go through the preference DAO and then update the users cache,
 * and importUser chooses between add and modify plus changePassword.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dao.ResetPasswordDao;
import io.oblevik.common.security.dao.SystemUserPreferenceJPADao;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.domain.PasswordStatus;
import io.oblevik.common.security.domain.ResetPasswordMailType;
import io.oblevik.common.security.domain.ResetPasswordStatus;
import io.oblevik.common.security.domain.ResetPasswordToken;
import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.SystemUserPreferenceJPA;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.dto.SystemUserPreference;
import io.oblevik.runtime.exception.OblevikIllegalStateException;

import jakarta.annotation.Nullable;
import jakarta.persistence.EntityManager;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class UserManagementServiceImpl implements UserManagementService {

    private final UserManagementDao dao;

    private final SystemUserPreferenceJPADao prefDao;

    private final ResetPasswordDao resetPasswordDao;

    /**
     * Per-login cache of user data; the preference methods below keep it in step with the
     * preference table after each write.
     */
    private final UsersCacheManager userCache;

    private final UserManagementMappers userManagementMappers;

    private final SystemRoleManagementService systemRoleManagementService;

    private final PasswordEncoder passwordEncoder;

    private final EntityManager entityManager;

    private final UserTokenRevocationService tokenRevocationService;

    @Override
    @Transactional(readOnly = true)
    public List<SystemUser> getUsers() {
        log.debug("fetching all users");
        return dao.findAll().stream().map(userManagementMappers::fullUserToDto).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByLogin(String login) {
        final SystemUserJPA user = dao.findByLogin(login);
        return convertUser(user);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<SystemUser> getUserByLoginWithIgnoreCase(String login) {
        // The argument is lower-cased before the DAO lookup, so a null login throws
        // NullPointerException here rather than returning empty.
        final Optional<SystemUserJPA> user = dao.findByLoginWithIgnoreCase(login.toLowerCase());
        return user.map(this::convertUser);
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByEmail(String email) {
        // The email is lower-cased for the lookup; the reset-token methods below find users
        // through this method.
        final SystemUserJPA user = dao.findByEmail(email.toLowerCase());
        return convertUser(user);
    }

    @Nullable
    private SystemUser convertUser(SystemUserJPA user) {
        if (user == null) {
            return null;
        }
        // lazy init
        if (!user.getPreferences()
                .isEmpty()) {
            user.getPreferences().iterator().next();
        }
        // lazy init
        if (!user.getRoles()
                .isEmpty()) {
            user.getRoles().iterator().next();
        }
        log.debug("user fetched: {} ({})", user.getLogin(), user.getId());
        return userManagementMappers.fullUserToDto(user);
    }

    @Override
    public Optional<SystemUser> getUserByLoginCommonData(String login) {
        // Maps with simpleUserToDto and carries no @Transactional of its own, so no lazy
        // collections are touched here; an unknown login gives an empty Optional.
        return Optional.ofNullable(dao.findByLogin(login))
                .map(user -> {
                    log.debug("user fetched: {} ({})", user.getLogin(), user.getId());
                    return userManagementMappers.simpleUserToDto(user);
                });
    }

    @Override
    public String passwordEncode(String plainText) {
        return passwordEncoder.encode(plainText);
    }

    @Override
    public boolean isPasswordMatching(String plainText, SystemUser user) {
        return passwordEncoder.matches(plainText, user.getPassword());
    }

    @Override
    @Transactional
    public void add(SystemUser dto, boolean encodePassword) {
        log.info("creating user: {}", dto.getLogin());
        SystemUserJPA newUser = userManagementMappers.fullUserToModel(dto);
        newUser.setCreateDate(new Date());
        if (newUser.getStatus() == null) {
            newUser.setStatus(UserStatus.ACTIVE);
        }
        if (encodePassword) {
            newUser.setPassword(passwordEncoder.encode(dto.getPassword()));
        }
        dao.save(newUser);
        dto.setId(newUser.getId());
        dto.setCreateDate(newUser.getCreateDate());
        dto.setStatus(newUser.getStatus());
        // Flushes so the insert is written to the database within the current transaction.
        entityManager.flush();
    }

    @Override
    @Transactional
    public void update(SystemUser dto) {
        log.info("updating user: {}", dto);
        SystemUserJPA curr = getSystemUser(dto.getId());
        // The snapshot must be taken before any setter runs, because revokeIfNeeded compares the
        // old login, email, status and role ids with the DTO.
        UserSnapshot before = snapshot(curr);
        curr.setLogin(dto.getLogin());
        curr.setFirstName(dto.getFirstName());
        curr.setLastName(dto.getLastName());
        curr.setEmail(dto.getEmail());
        curr.setStatus(dto.getStatus());
        curr.setExternallyManaged(dto.isExternallyManaged());
        // Roles and preferences are cleared and rebuilt from the DTO, so an empty list in the DTO
        // removes all of them.
        curr.getRoles().clear();
        dto.getRoles().forEach(role -> curr.addRole(userManagementMappers.simpleRoleToModel(role)));
        curr.getPreferences().clear();
        dto.getPreferences().forEach(pref -> curr.addPreference(userManagementMappers.simplePreferenceToModel(pref)));
        // The preferences rebuilt from the dto carry their stored ids, so they are merged rather
        // than persisted. The flush lets JDBC reads in this transaction, such as the rights cache,
        // see the new roles.
        dao.saveAndFlush(curr);
        revokeIfNeeded(before, curr.getId(), dto);
    }

    @Override
    @Transactional
    public void modify(SystemUser dto) {
        log.info("modifying user: {} id: {}", dto.getLogin(), dto.getId());
        SystemUserJPA model = getSystemUser(dto.getId());
        UserSnapshot before = snapshot(model);
        model.setLogin(dto.getLogin());
        model.setFirstName(dto.getFirstName());
        model.setLastName(dto.getLastName());
        model.setEmail(dto.getEmail());
        model.setCreateDate(dto.getCreateDate());
        model.setStatus(dto.getStatus());
        model.setExternallyManaged(dto.isExternallyManaged());
        model.getRoles().clear();
        // Writes the cleared role set to the database before the DTO's roles are added back.
        entityManager.flush();
        model.onUpdate();
        for (SystemRole role : dto.getRoles()) {
            model.addRole(userManagementMappers.simpleRoleToModel(role));
        }
        model.getPreferences().clear();
        for (SystemUserPreference preference : dto.getPreferences()) {
            model.addPreference(userManagementMappers.simplePreferenceToModel(preference));
        }
        dao.save(model);
        revokeIfNeeded(before, model.getId(), dto);
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUser(Integer id) {
        log.debug("user for id: {}", id);
        // Returns null when no user has the id, whereas getSystemUser throws.
        return dao.findById(id).map(userManagementMappers::fullUserToDto).orElse(null);
    }

    @Override
    @Transactional
    public void changePassword(Integer userId, String newPassword, boolean encode, PasswordStatus passwordStatus) {
        log.info("changing password for user with id: {}", userId);
        SystemUserJPA model = getSystemUser(userId);
        model.setPasswordStatus(passwordStatus);
        if (encode) {
            model.setPassword(passwordEncoder.encode(newPassword));
        } else {
            model.setPassword(newPassword);
        }

        tokenRevocationService.revoke(model.getLogin(), model.getId());
    }

    /**
     * Throws OblevikIllegalStateException for an unknown id; update, modify and changePassword all
     * load the user through it.
     */
    public SystemUserJPA getSystemUser(Integer userId) {
        return dao.findById(userId)
                .orElseThrow(() -> new OblevikIllegalStateException("Missing system user with id: " + userId));
    }

    @Override
    @Transactional
    public void addOrUpdateResetPasswordToken(String userEmail, ResetPasswordMailType mailType) {
        log.info("adding or updating password token for email: {}", userEmail);
        // Uses status NEW and returns nothing; unlike addActiveResetPasswordToken it does not
        // check that a user has this email.
        addOrUpdateResetPasswordToken(userEmail, ResetPasswordStatus.NEW, mailType);
    }

    @Override
    @Transactional
    @Nullable
    public String addActiveResetPasswordToken(String userEmail) {
        // The user lookup comes first, so an ACTIVE token is created or refreshed only for an
        // email that matches a user; otherwise null is returned.
        SystemUser userByEmail = getUserByEmail(userEmail);
        if (userByEmail != null) {
            log.info("adding or updating password active token for email: {}", userEmail);
            return addOrUpdateResetPasswordToken(userEmail, ResetPasswordStatus.ACTIVE, ResetPasswordMailType.RESET_PASSWORD);
        } else {
            return null;
        }
    }

    /**
     * Keeps one token row per email. An existing row is reused and given a fresh random UUID,
     * status and mail type, so the earlier token value for that email stops matching
     * findByTokenAndStatus.
     */
    private String addOrUpdateResetPasswordToken(String userEmail, ResetPasswordStatus status, ResetPasswordMailType mailType) {
        ResetPasswordToken token = resetPasswordDao.findByEmail(userEmail);
        if (token == null) {
            log.debug("token not found - creating new token for email: {}", userEmail);
            token = new ResetPasswordToken();
            token.setEmail(userEmail);
        }
        token.setToken(generateToken());
        token.setStatus(status);
        token.setEmailType(mailType);
        resetPasswordDao.save(token);
        return token.getToken();
    }

    private String generateToken() {
        return UUID.randomUUID()
                .toString();
    }

    @Override
    @Transactional(readOnly = true)
    public ResetPasswordToken getPasswordTokenByEmail(String email) {
        log.debug("getting token for email: {}", email);
        return resetPasswordDao.findByEmail(email);
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByPasswordToken(String tokenValue) {
        // Only a token in ACTIVE status resolves to a user; NEW, CLOSED or unknown values give
        // null.
        ResetPasswordToken token = resetPasswordDao.findByTokenAndStatus(tokenValue, ResetPasswordStatus.ACTIVE);
        return (token == null) ? null : getUserByEmail(token.getEmail());
    }

    @Override
    @Transactional
    public void persistPasswordToken(ResetPasswordToken token) {
        log.info("saving password token for email: {}", token.getEmail());
        resetPasswordDao.save(token);
    }

    @Override
    @Transactional
    public void removeRoleFromUsers(List<SystemUser> users, SystemRole role) {
        log.info("removing role {} from {} users", role.getCode(), users.size());
        // The role is reloaded by its code and mapped to an entity, which is then removed from
        // each user's role set.
        SystemRole systemRoleFromDB = systemRoleManagementService.getRoleByCode(role.getCode());
        SystemRoleJPA roleJPA = userManagementMappers.complexRoleToModel(systemRoleFromDB);
        Collection<SystemUserJPA> usersFromBase = refreshUsers(users);
        for (SystemUserJPA nextUser : usersFromBase) {
            nextUser.getRoles().remove(roleJPA);
            nextUser.onUpdate();
        }
        // All users are saved in one call, then tokens are revoked for every affected user through
        // a login-to-id map. Collectors.toMap throws IllegalStateException if two users share a
        // login.
        dao.saveAll(usersFromBase);
        tokenRevocationService.revokeAll(
                usersFromBase.stream().collect(Collectors.toMap(SystemUserJPA::getLogin, SystemUserJPA::getId)));
    }

    private Collection<SystemUserJPA> refreshUsers(List<SystemUser> users) {
        // Entities are reloaded by id, and ids with no row are dropped, so the result can be
        // smaller than the list passed in.
        List<Integer> usersIds = users.stream().map(SystemUser::getId).collect(Collectors.toList());
        Collection<SystemUserJPA> ret = dao.findAllById(usersIds);
        log.debug("found {} users", users.size());
        return ret;
    }

    @Override
    @Transactional
    public void addRoleToUsers(List<SystemUser> users, SystemRole role) {
        log.info("adding role {} to {} users", role.getCode(), users.size());
        // The role is mapped from the argument as given, each user is flushed separately, and no
        // tokens are revoked here.
        SystemRoleJPA roleJPA = userManagementMappers.complexRoleToModel(role);
        refreshUsers(users).forEach(user -> {
            user.addRole(roleJPA);
            user.onUpdate();
            dao.saveAndFlush(user);
        });
    }

    @Override
    @Transactional(readOnly = true)
    public List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status) {
        log.trace("fetching password tokens for status {}", status);
        List<ResetPasswordToken> ret = resetPasswordDao.findAllByStatus(status);
        log.trace("found {} password tokens for status {}", ret.size(), status);
        return ret;
    }

    @Override
    @Transactional
    public SystemUser modifyOrCreateSystemUserPreference(String login, String userPreference, String value) {
        return getUserByLoginCommonData(login).map(user -> modifyOrCreateSystemUserPreference(user, userPreference, value))
                .orElse(null);
    }

    @Override
    @Transactional
    public SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String userPreference, String value) {
        if (user != null) {
            // Keys and values are trimmed, with StringUtils.trim accepting a null value. An
            // existing key is updated in place and the user's cached preferences are reloaded,
            // while a new key is inserted through createNewPreference. A null user returns null
            // without writing anything.
            boolean found = !prefDao.findValue(user.getId(), userPreference.trim()).isEmpty();
            if (!found) {
                createNewPreference(user, userPreference, value);
            } else {
                prefDao.updateValue(user.getId(), userPreference.trim(), StringUtils.trim(value));
                userCache.reloadPreferences(user.getLogin());
            }
        } else {
            log.warn("user is null - aborting");
        }
        return user;
    }

    private void createNewPreference(SystemUser user, String userPreference, String value) {
        log.debug("creating new preference {} with value {} for user {}", userPreference, value, user.getLogin());
        SystemUserPreferenceJPA pref = new SystemUserPreferenceJPA();
        pref.setKey(userPreference.trim());
        pref.setValue(StringUtils.trim(value));
        // Only the id is set on the user entity attached to the new preference.
        SystemUserJPA userJPA = new SystemUserJPA();
        userJPA.setId(user.getId());
        pref.setUser(userJPA);
        prefDao.save(pref);
        // Adds the single new key to the cache instead of reloading all of the user's preferences.
        userCache.addPreference(user.getLogin(), pref.getKey(), pref.getValue());
    }

    @Override
    @Transactional
    public void importUser(SystemUser newUser) {
        log.debug("enter importUser({})", newUser.getLogin());
        SystemUserJPA oldUser = dao.findByLogin(newUser.getLogin());
        if (oldUser == null) {
            log.debug("Adding imported user {}", newUser.getLogin());
            add(newUser, false);
        } else if (!newUser.nothingChanged(userManagementMappers.fullUserToDto(oldUser))) {
            newUser.setId(oldUser.getId());
            newUser.setCreateDate(oldUser.getCreateDate());
            modify(newUser);
            if (!oldUser.getPassword().equals(newUser.getPassword())) {
                changePassword(oldUser.getId(), newUser.getPassword(), false, PasswordStatus.SET);
            }
            log.debug("Updating imported user {}", newUser.getLogin());
        } else {
            log.debug("No changes for imported user {}", newUser.getLogin());
        }
    }

    @Override
    public List<String> getUsersToFilter() {
        // Returns the logins of ACTIVE users only.
        return dao.getLogins(UserStatus.ACTIVE);
    }

    @Override
    @Transactional
    public SystemUser removeSystemUserPreference(String username, String propertyKey, String value) {
        return getUserByLoginCommonData(username).map(user -> {
            removeUserPreference(user, username, propertyKey);
            return user;
        }).orElse(null);
    }

    private void removeUserPreference(SystemUser user, String username, String propertyKey) {
        // Deletes only when the key exists, then reloads the cache under the username the caller
        // passed in.
        boolean found = !prefDao.findValue(user.getId(), propertyKey).isEmpty();
        if (found) {
            log.debug("removing preference {} for user {}", propertyKey, user.getLogin());
            prefDao.removePreference(user.getId(), propertyKey);
            userCache.reloadPreferences(username);
        }
    }

    @Override
    public UserCacheEntry getUserCacheEntry(String login) {
        return userCache.getUserCacheEntry(login);
    }

    private UserSnapshot snapshot(SystemUserJPA user) {
        // Role ids are copied into a new set, so clearing the entity's roles later does not change
        // the snapshot.
        Set<Integer> roleIds = user.getRoles().stream()
                .map(SystemRoleJPA::getId)
                .collect(Collectors.toSet());
        return new UserSnapshot(user.getLogin(), user.getEmail(), user.getStatus(), roleIds);
    }

    private void revokeIfNeeded(UserSnapshot before, int userId, SystemUser after) {
        Set<Integer> newRoleIds = after.getRoles().stream()
                .map(SystemRole::getId)
                .collect(Collectors.toSet());
        // Tokens are revoked under the old login if the user leaves ACTIVE, loses any role id, or
        // is renamed. For example, old roles {1,2} and new roles {2,3} fail containsAll, so
        // revocation happens even though the role count stays the same.
        boolean blocked = before.status() == UserStatus.ACTIVE && after.getStatus() != UserStatus.ACTIVE;
        boolean rolesReduced = !newRoleIds.containsAll(before.roleIds());
        boolean renamed = !StringUtils.equals(before.login(), after.getLogin());
        if (blocked || rolesReduced || renamed) {
            tokenRevocationService.revoke(before.login(), userId);
        }
        // Moving into CLOSED from any other status also deletes all of the user's tokens.
        if (before.status() != UserStatus.CLOSED && after.getStatus() == UserStatus.CLOSED) {
            tokenRevocationService.deleteAllTokens(userId);
        }
        if (renamed) {
            // After a rename, the cache entry is evicted under the new login once the transaction
            // commits.
            tokenRevocationService.evictUserCacheAfterCommit(after.getLogin());
        }
        closeResetPasswordTokenIfNeeded(before.email(), after.getStatus());
    }

    private void closeResetPasswordTokenIfNeeded(String email, UserStatus status) {
        // A reset token is left alone while the new status is ACTIVE or NEW_UNACTIVATED. For any
        // other status, an open token for the old email is set to CLOSED.
        if (email == null || status == UserStatus.ACTIVE || status == UserStatus.NEW_UNACTIVATED) {
            return;
        }
        ResetPasswordToken token = resetPasswordDao.findByEmail(email);
        if (token != null && token.getStatus() != ResetPasswordStatus.CLOSED) {
            token.setStatus(ResetPasswordStatus.CLOSED);
            resetPasswordDao.save(token);
        }
    }

    /**
     * Pre-change state of a user, which revokeIfNeeded compares with the DTO.
     */
    private record UserSnapshot(String login, String email, UserStatus status, Set<Integer> roleIds) {
    }
}
