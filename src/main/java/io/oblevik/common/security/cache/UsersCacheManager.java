/*
 * Keeps a concurrent map from login to UserCacheEntry and fills each login lazily from UserJdbcDao
 * the first time it is asked for. Whole-cache and per-login invalidation both bump a counter. A
 * load that overlaps an invalidation uses that counter to drop its possibly stale result. The
 * convenience queries all go through getUserCacheEntry, so they load on demand too. Logins the DAO
 * reports with id 0 are never cached, so each lookup for them reads the database again.
 */
package io.oblevik.common.security.cache;

import io.oblevik.common.profiler.annotation.Profiling;
import io.oblevik.common.security.dao.UserJdbcDao;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Profiling(profilerName = "userCache")
@Slf4j
public class UsersCacheManager {

  private final UserJdbcDao dao;
  /**
   * ConcurrentHashMap rejects null keys, which is why the loading paths check the login for null
   * first.
   */
  private Map<String, UserCacheEntry> loginCache = new ConcurrentHashMap<>();
  /**
   * Raised by both invalidate methods; reloadCache compares it before and after a load.
   */
  private final AtomicLong invalidations = new AtomicLong();

  @Autowired
  public UsersCacheManager(UserJdbcDao dao) {
    this.dao = dao;
  }

  public void invalidate() {
    invalidations.incrementAndGet();
    loginCache.clear();
  }

  public void invalidate(String login) {
    invalidations.incrementAndGet();
    loginCache.remove(login);
  }

  /**
   * Loads the login if it is absent, then returns the entry or null. A null login, or a user the
   * DAO returns with id 0, gives null.
   */
  public UserCacheEntry getUserCacheEntry(String login) {
    reloadCache(login);
    if (Objects.nonNull(login) && loginCache.containsKey(login)) {
      return loginCache.get(login);
    }
    return null;
  }

  public boolean hasRight(String login, String rightCode) {
    UserCacheEntry entry = getUserCacheEntry(login);
    return entry != null && entry.hasRight(rightCode);
  }

  public String getCurrentProfile(String login) {
    UserCacheEntry entry = getUserCacheEntry(login);
    return entry != null ? entry.getCurrentProfile() : null;
  }
  
  private void reloadCache(String login) {
    if (Objects.nonNull(login) && !loginCache.containsKey(login)) {
      log.info("reloading user cache for user {}", login);
      long seen = invalidations.get();
      UserCacheEntry user = reloadUser(login);
      if (user != null) {
        loginCache.put(login, user);
        // An invalidation during the load may have cleared the cache before this put, so the
        // entry it read may be stale and is dropped.
        if (invalidations.get() != seen) {
          // The two-argument remove deletes only if the key still maps to this entry, so an entry
          // another thread put meanwhile is kept.
          loginCache.remove(login, user);
        }
      }
    }
  }

  /**
   * The DAO result is expected to be non-null; an id of 0 marks the user as not found, and
   * preferences are then fetched into the same entry.
   */
  private UserCacheEntry reloadUser(String login) {
    UserCacheEntry dto = dao.getUserRights(login);
    if (dto.getId() == 0) {
      return null;
    }
    dao.getUserPreferences(dto);
    return dto;
  }

  /**
   * A cached entry gets its preferences reloaded in place by the DAO, and a missing one is loaded
   * whole. A null login throws NullPointerException from the map lookup.
   */
  public void reloadPreferences(String login) {
    log.info("reloading preferences for {}", login);
    UserCacheEntry current = loginCache.get(login);
    if (current != null) {
      dao.getUserPreferences(current);
    } else {
      reloadCache(login);
    }
  }

  /**
   * Changes only the cached entry, and nothing is written through the DAO; for an unknown login
   * nothing is added.
   */
  public void addPreference(String login, String key, String value) {
    reloadCache(login);
    UserCacheEntry current = loginCache.get(login);
    // A null value is skipped, as when preferences are read from the database.
    if (current != null && value != null) {
      current.addPreference(key, value);
    }
  }
}
