package io.oblevik.common.utils.concurrent;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Allows locking on objects which are different instances, but equal. <p>
 * Intended as a replacement for {@link String#intern()} when the number of unique Strings is high</p>
 */
public class ThreadLockerOnEquals {

    /**
     * Keyed by equals and hashCode, so equal but distinct objects share one entry. An entry stays
     * only while its userCount is above zero.
     */
    private final Map<Object, Unlocker> unlockers = new HashMap<>();

    /**
     * Locks on the specified Object and returns an {@link Unlocker} instance
     * @param object object on which lock should be placed
     * @return Unlocker instance
     * @throws NullPointerException is object is null
     */
    public Unlocker lockOn  (@NotNull Object object) {
        var unlocker = getUnlocker(object);
        // The lock is taken outside the synchronized getUnlocker so a waiting thread does not
        // block the whole map. The count was already raised, so the entry cannot be removed while
        // this thread waits.
        unlocker.internalLock.lock();

        return unlocker;
    }

    /**
     * Tries to place lock on the specified object and immediately returns
     * @param object object on which lock should be placed
     * @return If lock was placed - contains {@link Unlocker} for this lock, and empty otherwise
     * @throws NullPointerException is object is null
     */
    public Optional<Unlocker> tryLockOn(@NotNull Object object) {
        var unlocker = getUnlocker(object);
        if (unlocker.internalLock.tryLock()){
            return Optional.of(unlocker);
        }
        // A failed attempt must give back the count taken in getUnlocker, otherwise the entry
        // would stay in the map.
        returnAfterUse(unlocker);
        return Optional.empty();
    }

    /**
     * Tries to place lock on the specified object and waits the specified time
     * @param object object on which lock should be placed
     * @param time the maximum time to wait for the lock
     * @param unit the time unit of the timeout argument
     * @return If lock was placed - contains {@link Unlocker} for this lock, and empty otherwise
     * @throws NullPointerException     is object is null
     * @throws InterruptedException     if the current thread is interrupted while acquiring the lock
     *                                  (and interruption of lock acquisition is supported)
     */
    public Optional<Unlocker> tryLockOn(@NotNull Object object, long time, TimeUnit unit) throws InterruptedException {
        var unlocker = getUnlocker(object);
        boolean locked;
        try {
            locked = unlocker.internalLock.tryLock(time, unit);
        } catch (InterruptedException e) {
            // An interrupted wait gives back its count too.
            returnAfterUse(unlocker);
            throw e;
        }
        if (locked){
            return Optional.of(unlocker);
        }
        returnAfterUse(unlocker);
        return Optional.empty();
    }

    private synchronized Unlocker getUnlocker(@NotNull Object object) {
        Objects.requireNonNull(object, "Attempt to acquire Unlocker for null object");
        // The first of several equal objects becomes the key; later equal instances receive the
        // same Unlocker.
        var unlocker = unlockers.computeIfAbsent(object, key -> new Unlocker(key));
        unlocker.userCount++;

        return unlocker;
    }

    private synchronized void returnAfterUse(@NotNull Unlocker unlocker) {
        // userCount counts both holders and waiters. At zero the entry is dropped and the next
        // lockOn creates a fresh Unlocker.
        if (--unlocker.userCount <= 0){
            unlockers.remove(unlocker.objectLockedOn);
        }
    }

    public class Unlocker {
        private final Object objectLockedOn;
        private final Lock internalLock = new ReentrantLock();
        private int userCount;

        private Unlocker(@NotNull Object objectLockedOn) {
            this.objectLockedOn = objectLockedOn;
        }

        public void unlock(){
            internalLock.unlock();
            // Release comes before the count drop. Each reentrant lockOn raised the count once, so
            // each needs its own unlock.
            ThreadLockerOnEquals.this.returnAfterUse(this);
        }
    }
}
