/*
 * Runs an action while holding the monitor of OblevikLock.LOCK; the error handler runs after the
 * monitor is released, since the catch sits outside the synchronized block.
 */
package io.oblevik.common.utils.lock;

import java.util.function.Consumer;

public class OblevikLockWrapper {

    private OblevikLockWrapper(){
        throw new UnsupportedOperationException();
    }

    public static void executeWithLock(Lockable lockable, Consumer<RuntimeException> errorHandler) {
        try {
            synchronized (OblevikLock.LOCK) {
                lockable.executeAction();
            }
        } catch (RuntimeException e) {
            errorHandler.accept(e);
        }

    }


}
