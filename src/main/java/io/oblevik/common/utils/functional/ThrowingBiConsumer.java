package io.oblevik.common.utils.functional;

/**
 * Like BiConsumer, but accept may throw the checked exception type E.
 */
@FunctionalInterface
public interface ThrowingBiConsumer<T,U,E extends Throwable> {

    /**
    * Performs this operation on the given arguments.
    *
    * @param t the first input argument
    * @param u the second input argument
    */
    void accept(T t, U u) throws E;
}
