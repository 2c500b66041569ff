/*
 * Stores a new password for a user and returns freshly loaded details, implementing Spring
 * Security's UserDetailsPasswordService, which the framework calls when a stored password is
 * upgraded to a newer encoding.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.dao.UserManagementDao;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsPasswordService;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component("userDetailsPasswordService")
@RequiredArgsConstructor
public class SystemUserPasswordUpdater implements UserDetailsPasswordService {

    @Qualifier("userDetailsService")
    private final UserDetailsService userDetailsService;

    private final UserManagementDao userManagementDao;

    @Override
    @Transactional
    public UserDetails updatePassword(UserDetails user, String newPassword) {
        // The cast requires MppUserDetails, and any other UserDetails type fails with
        // ClassCastException; the row is chosen by user id, not by username.
        userManagementDao.updatePassword(newPassword, ((MppUserDetails) user).getUser().getId());
        log.debug("Updated password algorithm for user: {}", user.getUsername());
        // Reloading through the qualified UserDetailsService returns details carrying the newly
        // stored password instead of the stale object passed in.
        return userDetailsService.loadUserByUsername(user.getUsername());
    }

}
