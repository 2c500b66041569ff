package io.oblevik.common.utils.lock;

/**
 * Oblevik lock shared between components
 */
public enum OblevikLock {
   /**
    * The single constant serves as a shared monitor; code synchronizing on it is mutually
    * exclusive across components.
    */
   LOCK;
}
