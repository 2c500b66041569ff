/*
 * Spring Security principal that pairs a SystemUser with its UserCacheEntry and an optional
 * UserDetailsAdditionalHolder. Authorities, preferences and right checks read the cache entry,
 * while password and login read the user. The status flags defer to the holder when present and
 * otherwise default to true, except locking, which falls back to the user's ACTIVE status. refresh
 * swaps user and entry in place, and equality ignores the holder.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.dto.SystemUserPreference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@Slf4j
public class MppUserDetails implements UserDetails {

    /**
     * All three fields are transient, so serialization keeps none of them; after deserialization
     * the user can be restored through its setter and the entry through refresh.
     */
    private static final long serialVersionUID = -449783697128600774L;

    @Getter
    @Setter
    private transient SystemUser user;

    @Getter
    private transient UserCacheEntry userCacheEntry;

    /**
     * Null when built by createMppUserDetails, in which case every status flag takes its fallback.
     */
    private transient UserDetailsAdditionalHolder userDetailsAdditionalHolder;

    public MppUserDetails(SystemUser user, UserCacheEntry userCacheEntry, UserDetailsAdditionalHolder userDetailsAdditionalHolder) {
        this.user = user;
        this.userCacheEntry = userCacheEntry;
        this.userDetailsAdditionalHolder = userDetailsAdditionalHolder;
    }

    public static MppUserDetails createMppUserDetails(SystemUser user, UserCacheEntry userCacheEntry) {
        return new MppUserDetails(user, userCacheEntry, null);
    }

    public static MppUserDetails createMppUserDetailsWithAdditionalDetails(SystemUser user, UserCacheEntry userCacheEntry, UserDetailsAdditionalHolder userDetailsAdditionalHolder) {
        return new MppUserDetails(user, userCacheEntry, userDetailsAdditionalHolder);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Built fresh on each call from the entry's right codes; a null entry yields an empty
        // list, so the user has no authorities.
        final List<GrantedAuthority> authorities = new ArrayList<>();
        if (userCacheEntry == null) {
            return authorities;
        }
        for (String right : userCacheEntry.getRights()) {
            // Authority instances come from AuthoritiesCache, shared across users and calls
            // instead of created per right.
            authorities.add(AuthoritiesCache.getAuthority(right));
        }
        return authorities;
    }

    public Optional<SystemUserPreference> getPreference(String userPreference) {
        if (userCacheEntry == null) {
            return Optional.empty();
        }
        String value = userCacheEntry.getPreference(userPreference);
        // Blank counts as unset: a preference stored as spaces is reported as absent, and the key
        // in the result is the one asked for.
        if (StringUtils.isBlank(value)) {
            return Optional.empty();
        }
        SystemUserPreference result = new SystemUserPreference();
        result.setKey(userPreference);
        result.setValue(value);
        return Optional.of(result);
    }

    /**
     * Leaves the holder as it was; user and entry are replaced together so login and rights
     * describe the same user.
     */
    public void refresh(SystemUser userUpdated, UserCacheEntry userCacheEntry) {
        this.user = userUpdated;
        this.userCacheEntry = userCacheEntry;
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getLogin();
    }

    @Override
    public boolean isAccountNonExpired() {
        return userDetailsAdditionalHolder == null || userDetailsAdditionalHolder.isAccountNonExpired();
    }

    @Override
    public boolean isAccountNonLocked() {
        // Without a holder, only status ACTIVE counts as unlocked; every other status locks the
        // account.
        return userDetailsAdditionalHolder != null ? userDetailsAdditionalHolder.isAccountNonLocked() : user.getStatus() == UserStatus.ACTIVE;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return userDetailsAdditionalHolder == null || userDetailsAdditionalHolder.isCredentialsNonExpired();
    }

    @Override
    public boolean isEnabled() {
        return userDetailsAdditionalHolder == null || userDetailsAdditionalHolder.isEnabled();
    }


    public boolean hasRight(String right) {
        // A null entry gives false here, while the package-private checks below call the entry
        // directly and need it non-null.
        if (Objects.isNull(userCacheEntry)) {
            log.trace("User cache entry is null.");
            return false;
        }
        boolean hasRight = userCacheEntry.hasRight(right);
        if (hasRight) {
            return true;
        }
        log.trace("User does not have correct rights. Expected right {}, {}", right, userCacheEntry.getId());
        return false;
    }

    boolean hasGlobalParamReadRight() {
        return userCacheEntry.canReadGlobalParams();
    }

    boolean hasAnyRuleElementsReadAccess() {
        // True with global parameter read right or at least one domain read right.
        return  hasGlobalParamReadRight()
                || !userCacheEntry.getDomainReadRights().isEmpty();
    }

    boolean hasAnyRuleElementsWriteAccess() {
        return  hasGlobalParamWriteRight()
                || !userCacheEntry.getDomainWriteRights().isEmpty();
    }

    boolean hasGlobalParamWriteRight() {
        // Either the plain or the ALL parameter-write right is enough.
        return userCacheEntry.hasRight(SystemRights.PAR_W.name()) ||
                userCacheEntry.hasRight(SystemRights.PAR_W_ALL.name());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MppUserDetails that = (MppUserDetails) o;
        // The holder takes no part, so two instances with equal user and entry are equal whatever
        // their holders; hashCode uses the same two fields.
        return Objects.equals(user, that.user) &&
                Objects.equals(userCacheEntry, that.userCacheEntry);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, userCacheEntry);
    }
}
