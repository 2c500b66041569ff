package io.oblevik.common.utils.lock;

@FunctionalInterface
public interface Lockable {
    /**
     * Under executeWithLock this runs holding OblevikLock.LOCK; unchecked exceptions go to the
     * error handler.
     */
    void executeAction();

}
