/*
 * Checks the user cache against the database: what a loaded entry holds, how preferences are
 * refreshed, and when entries are dropped. The watcher test drives the watcher by hand, calling
 * watch after each change to see whether the cache was cleared. The last test builds a manager on
 * a mocked DAO and invalidates it from a second thread in the middle of a load.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.profiler.ProfilerManager;
import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.cache.UserCacheWatcher;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dao.UserJdbcDao;
import io.oblevik.common.security.dto.SystemUser;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UserCacheTest extends DatabaseTest {

    @Autowired
    private UsersCacheManager cache;
    @Autowired
    private UserCacheWatcher watcher;

    @Test
    void loadsRightsAndPreferencesThroughTheSql() {
        String read = unique("PROD_R_CACHED");
        String write = unique("PAR_W_CACHED");
        SystemUser user = user(unique("cached"), role(unique("CACHED_"), right(read), right(write)));
        String login = user.getLogin();
        userService.modifyOrCreateSystemUserPreference(login, "DOMAIN_PROFILE", "MOTOR");
        // Reads the profiler counter for cache loads before the lookups below.
        int calls = ProfilerManager.count("userCache", "getUserCacheEntry");

        UserCacheEntry entry = cache.getUserCacheEntry(login);
        assertThat(entry.getId()).isEqualTo(user.getId());
        assertThat(entry.getRights()).containsExactlyInAnyOrder(read, write);
        assertThat(entry.getDomainReadRights()).containsExactly(read);
        assertThat(entry.getCategoryWriteRights()).containsExactly(write);
        assertThat(cache.hasRight(login, read)).isTrue();
        assertThat(cache.hasRight(login, unique("OTHER"))).isFalse();
        assertThat(cache.getCurrentProfile(login)).isEqualTo("MOTOR");
        // The entry lookup, the two right checks and the profile lookup together raise the load
        // counter by exactly one.
        assertThat(ProfilerManager.count("userCache", "getUserCacheEntry")).isEqualTo(calls + 1);

        // A preference added straight to the cache is visible at once. The test expects a reload
        // to drop it, because it was added to the cache alone.
        cache.addPreference(login, "THEME", "dark");
        assertThat(cache.getUserCacheEntry(login).getPreference("THEME")).isEqualTo("dark");
        cache.reloadPreferences(login);
        assertThat(cache.getUserCacheEntry(login).getPreference("THEME")).isNull();

        cache.invalidate(login);
        // After invalidation, the next lookup loads a new object that is equal to the first entry.
        assertThat(cache.getUserCacheEntry(login)).isNotSameAs(entry).isEqualTo(entry);
        assertThat(cache.getUserCacheEntry(unique("nobody"))).isNull();
        assertThat(cache.hasRight(unique("nobody"), read)).isFalse();
    }

    @Test
    void theWatcherClearsTheCacheWhenUsersChange() throws InterruptedException {
        SystemUser user = user(unique("watched"), role(unique("WATCHED_"), right(unique("ANY_"))));
        String login = user.getLogin();
        // Each watch call is made by the test itself. Two calls with no change between them must
        // leave the cached entry as the same object.
        watcher.start();
        try {
            watcher.watch();
            UserCacheEntry entry = cache.getUserCacheEntry(login);
            watcher.watch();
            assertThat(cache.getUserCacheEntry(login)).isSameAs(entry);

            // The 20 ms pause comes before the user change, so the change falls after the earlier
            // watch call.
            Thread.sleep(20);
            user.setFirstName("Changed");
            userService.modify(user);
            entry = cache.getUserCacheEntry(login);
            watcher.watch();
            assertThat(cache.getUserCacheEntry(login)).isNotSameAs(entry);

            // Once stopped, the watcher must no longer clear the cache, even after another change.
            watcher.stop();
            entry = cache.getUserCacheEntry(login);
            Thread.sleep(20);
            userService.modify(user);
            watcher.watch();
            assertThat(cache.getUserCacheEntry(login)).isSameAs(entry);
        } finally {
            watcher.stop();
        }
    }

    @Test
    void anInvalidationDuringALoadDropsTheLoadedEntry() throws InterruptedException {
        // A manager built directly on a mocked DAO, outside the application context, so the DAO
        // calls can be counted.
        UserJdbcDao dao = mock(UserJdbcDao.class);
        UsersCacheManager manager = new UsersCacheManager(dao);
        UserCacheEntry loaded = new UserCacheEntry();
        loaded.setId(1);
        Thread invalidator = new Thread(manager::invalidate);
        // The first load triggers an invalidation on another thread and waits up to 200 ms for it
        // before returning its result. Later calls see the thread already started and just return.
        when(dao.getUserRights("late")).thenAnswer(call -> {
            if (invalidator.getState() == Thread.State.NEW) {
                // The watcher clears the cache while this load still reads the old rights.
                invalidator.start();
                invalidator.join(200);
            }
            return loaded;
        });

        manager.getUserCacheEntry("late");
        invalidator.join();
        manager.getUserCacheEntry("late");
        // Two DAO reads mean the entry returned by the interrupted load was not kept, so the
        // second lookup loaded again.
        verify(dao, times(2)).getUserRights("late");
    }
}
