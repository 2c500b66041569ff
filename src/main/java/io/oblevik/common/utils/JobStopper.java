/*
 * Holds a one-way running flag that is created either working or stopped and can only be switched
 * to stopped. Because the flag is an AtomicBoolean, a stop() call made by one thread is visible to
 * other threads polling isWorking or isStopped.
 */
package io.oblevik.common.utils;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class JobStopper {

    private final AtomicBoolean isWorking;

    private JobStopper(boolean isWorking) {
        this.isWorking = new AtomicBoolean(isWorking);
    }

    public static JobStopper working() {
        return new JobStopper(true);
    }

    public static JobStopper stopped() {
        return new JobStopper(false);
    }

    public boolean isWorking() {
        return isWorking.get();
    }

    public boolean isStopped() {
        return !isWorking();
    }

    public void stop() {
        isWorking.set(false);
    }
}
