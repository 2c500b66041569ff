package io.oblevik.common.utils.automata;

import java.util.function.Function;

/**
 * Class provides implementation out of the box for top level {@code abstract class} for
 * representing {@code State} in finite state machine design pattern.
 *
 * @param <T> {@code Class} which is an input for {@code State} instance
 * @param <U> actual implementation of {@code AbstractAutomataState}
 */
public abstract class AbstractAutomataState<T, U extends AbstractAutomataState> {

    /**
     * Until a function is set, every transition yields null.
     */
    private Function<T, U> stateChangeFunction = t -> null;

    /**
     * Transitions the current {@code State} to the next one accepting an input element instantiated from given class.
     *
     * @param t an object of class T
     * @return next state
     */
    public final U getNextState(final T t) {
        return stateChangeFunction.apply(t);
    }

    /**
     * Defines behaviour of transitioning state in upper layer {@code State}.
     *
     * @param stateChangeFunction a function transition state of upper {@code State} instance
     */
    public final void setStateChangeFunction(Function<T, U> stateChangeFunction) {
        // Setting null here makes getNextState throw NullPointerException.
        this.stateChangeFunction = stateChangeFunction;
    }
}
