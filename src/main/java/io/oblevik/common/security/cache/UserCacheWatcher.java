/*
 * Polls the database's last user-change time on a fixed schedule and clears the whole user cache
 * when that time moves forward. Each run is handed to OblevikLockWrapper.executeWithLock together
 * with an error handler that logs and pauses. Polling does nothing until start() is called and
 * stops again after stop(). The last seen change time is remembered between runs so the cache is
 * cleared only when a newer time appears.
 */
package io.oblevik.common.security.cache;

import io.oblevik.common.security.dao.UserJdbcDao;
import io.oblevik.common.utils.lock.OblevikLockWrapper;
import io.oblevik.runtime.utils.DateFormatUtils;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class UserCacheWatcher {
  private static final int INITIAL_DELAY_SEC = 10;
  private static final int FIXED_DELAY_SEC = 4;
  private static final int ERROR_RECOVERY_SEC = 30;
  private final UserJdbcDao cacheDao;
  private final UsersCacheManager cacheManager;

  /**
   * Null until the first non-null read, so the first read that returns a time always triggers an
   * invalidation.
   */
  private Date timestamp;
  /**
   * Volatile so a start or stop made from another thread is seen by the scheduled run.
   */
  private volatile boolean enabled;

  @Autowired
  public UserCacheWatcher(UserJdbcDao cacheDao, UsersCacheManager cacheManager) {
    this.cacheDao = cacheDao;
    this.cacheManager = cacheManager;
  }

  /**
   * fixedDelay counts from the end of one run, so with these values the first check comes about 10
   * seconds after startup and later checks come 4 seconds after the previous one finished.
   */
  @Scheduled(initialDelay = (INITIAL_DELAY_SEC * 1000), fixedDelay = (FIXED_DELAY_SEC * 1000))
  public void watch() {
    OblevikLockWrapper.executeWithLock(this::doWatch, this::handleException);
  }

  /**
   * Pauses the calling thread for 30 seconds before returning, which holds back the next attempt
   * after a failure.
   */
  private void handleException(RuntimeException e) {
    log.error("user cache watcher failed but will retry", e);
    sleep();
    log.trace("user cache watcher reactivated after error pause");
  }

  public void start() {
    enabled = true;
    log.info("{} started...", getClass().getSimpleName());
  }

  public void stop() {
    enabled = false;
    log.info("{} stopped...", getClass().getSimpleName());
  }

  private void doWatch() {
    if (!enabled) {
      return;
    }
    log.trace("checking user cache accuracy");
    Date lastUpdate = cacheDao.getLastUpdate();
    log.trace("read last update: {}", lastUpdate);
    // invalidate runs before timestamp is updated, so if it throws, the old timestamp is kept and
    // the next run sees the change again and retries.
    if (possibleModification(lastUpdate)) {
      invalidate();
      timestamp = lastUpdate;
      log.debug("last update set to: {}", printTimestamp());
    }
  }

  /**
   * Protected so a subclass can change what a detected change does.
   */
  protected void invalidate() {
    cacheManager.invalidate();
  }

  private String printTimestamp() {
    return DateFormatUtils.formatDateTimeWithMillis(timestamp);
  }

  /**
   * A null read never counts as a change. Example: stored 1000 ms and read 1000 ms gives false; a
   * read of 1001 ms gives true.
   */
  private boolean possibleModification(Date lastUpdate) {
    return lastUpdate != null &&
        (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
  }

  private void sleep() {
    try {
      Thread.sleep(ERROR_RECOVERY_SEC * 1000);
    }
    catch (InterruptedException e) {
      log.trace("user cache watcher sleep was interrupted", e);
      // Restores the interrupt flag that catching InterruptedException cleared, so callers can
      // still see it.
      Thread.currentThread().interrupt();
    }
  }

}
