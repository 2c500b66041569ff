/*
 * Loads a user by login or by id through UserManagementDao inside a transaction, maps the entity
 * to a SystemUser DTO and wraps it, with that user's cache entry, into MppUserDetails. The bean is
 * registered under the name userDetailsService. Both lookups throw UsernameNotFoundException when
 * nothing is found.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.mapper.SystemUserMapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userDetailsService")
@RequiredArgsConstructor
@Slf4j
public class OblevikUserDetailsService implements UserDetailsService {

    private final UserManagementDao usersManagementDao;

    private final UsersCacheManager userCache;

    private final SystemUserMapper userMapper;

    @Override
    @Transactional
    public MppUserDetails loadUserByUsername(String login) {
        log.trace("enter loadUserByUsername(login={})", login);
        SystemUserJPA u = usersManagementDao.findByLogin(login);
        // The DAO returns null for no match, which becomes UsernameNotFoundException carrying the
        // login.
        if (u == null)
            throw new UsernameNotFoundException(login);
        return toUserDetails(u);
    }

    @Transactional
    public MppUserDetails loadUserById(int id) {
        log.trace("enter loadUserById(id={})", id);
        SystemUserJPA u =
                usersManagementDao.findById(id).orElseThrow(() -> new UsernameNotFoundException("user id " + id));
        return toUserDetails(u);
    }


    private MppUserDetails toUserDetails(SystemUserJPA u) {
        SystemUser user = userMapper.toDto(u);
        // The cache is keyed by the entity's stored login; a missing entry arrives as null, which
        // MppUserDetails treats as no rights, and with no holder every status flag takes its
        // fallback.
        return MppUserDetails.createMppUserDetails(user,userCache.getUserCacheEntry(u.getLogin()));
    }

}
