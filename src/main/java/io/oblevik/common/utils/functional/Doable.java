/*
 * Action taking no arguments, with a helper that repeats it.
 */
package io.oblevik.common.utils.functional;

@FunctionalInterface
public interface Doable {
    void execute();

    default void executeNTimes(int n){
        // Runs exactly n times; zero or negative n runs nothing.
        while (n-- > 0){
            execute();
        }
    }
}
