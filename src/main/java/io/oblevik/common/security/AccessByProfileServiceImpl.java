/*
 * Answers per-profile read and write checks for the user logged in now, using the domain right
 * sets from that user's cache entry. Both public methods go through rightControl, which grants
 * access on the matching ALL right, otherwise on the profile's prefixed right.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.common.utils.LoginHelper;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccessByProfileServiceImpl implements AccessByProfileService {

    public static final String READ_ACCESS_PREFIX = "PROD_R_";

    public static final String WRITE_ACCESS_PREFIX = "PROD_W_";

    private final UsersCacheManager userCache;

    @Autowired
    public AccessByProfileServiceImpl(UsersCacheManager userCache) {
        this.userCache = userCache;
    }

    @Override
    public boolean isNoReadRight(String profile) {
        return !rightControl(profile, true);
    }

    @Override
    public boolean isWriteRight(String profile) {
        return rightControl(profile, false);
    }

    private boolean rightControl(String profile, boolean read) {
        // The helper takes a write flag, hence the negation of read.
        Set<String> myAccessRight = findAllControllingAccessByProfile(!read);
        if (myAccessRight.contains(read? SystemRights.PROD_R_ALL.name() : SystemRights.PROD_W_ALL.name()))
            return true;
        if(StringUtils.isNotBlank(profile)){
            // Example: profile MOTOR with read true looks for PROD_R_MOTOR in the read set.
            String categoryRight = (read ? READ_ACCESS_PREFIX : WRITE_ACCESS_PREFIX) + profile;
            return myAccessRight.contains(categoryRight);
        }
        // A blank or null profile is not checked at all and returns true, so isNoReadRight gives
        // false for it.
        return true;
    }

    private Set<String> findAllControllingAccessByProfile(boolean write) {
        UserCacheEntry cachedData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        // With no cache entry the set is empty, so every check fails except the blank-profile
        // case.
        if (cachedData == null) return new HashSet<>();
        if(write) return cachedData.getDomainWriteRights();
        return cachedData.getDomainReadRights();
    }
}
