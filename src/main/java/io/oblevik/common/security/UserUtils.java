/*
 * Updates the signed-in user's preferred profile. The current user's details, when present, drive
 * a preference write through the user management service, and the returned user and its cache
 * entry are fed back into the same details object so the session reflects the change.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dto.SystemUser;

import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserUtils {

    /**
     * Orders users by login in natural string order; a null login makes the comparison throw
     * NullPointerException.
     */
    public static final Comparator<SystemUser> userLoginComparator = Comparator.comparing(SystemUser::getLogin);

    private UserManagementService userManagementService;
    private UsersCacheManager userCache;

    @Autowired
    public UserUtils(final UserManagementService userManagementService, final UsersCacheManager userCache) {
        this.userManagementService = userManagementService;
        this.userCache = userCache;
    }

    public void updateCurrentUserPreferredProfile(final String profile) {
        UserRoleChecker.currentUser()
                .ifPresent(details -> this.updatePreferredProfile(profile, details));
    }

    private void updatePreferredProfile(final String profile, final MppUserDetails details) {
        final var user = userManagementService
                .modifyOrCreateSystemUserPreference(details.getUser(), "DOMAIN_PROFILE", profile);
        details.refresh(user, userCache.getUserCacheEntry(user.getLogin()));
    }

}
