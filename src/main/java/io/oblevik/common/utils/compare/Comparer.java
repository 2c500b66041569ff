package io.oblevik.common.utils.compare;

import jakarta.validation.constraints.Size;

import java.util.Comparator;
import java.util.Objects;

/**
 * Comparator of the elements given by special order. This class allows to compare elements and has methods for finding
 * minimum and maximum value.
 * @param <E> type of the element
 */
public class Comparer<E> implements Comparator<E> {

    private static final String UNKNOWN_ELEMENTS_MESSAGE = "Attempt to compare elements unknown to Comparer";

    @Size(min = 1)
    private E[] elementsInAscendingOrder;

    /**
     * Complex constructor. Where list of elements sorted by rule to lowest to highest
     *
     * @param elementsInAscendingOrder list of elements
     */
    @SafeVarargs
    public Comparer(@Size(min = 1, message = "Provide at least 1 element to Comparer constructor") E... elementsInAscendingOrder) {
        // The array is kept as passed, not copied. Its index is the rank, with index 0 lowest.
        this.elementsInAscendingOrder = elementsInAscendingOrder;
    }

    /**
     * Finds minimal element among the given elements, by the order specified at constructor.
     * If no elements are given, returns the highest known element.
     *
     * @param elements array of elements to compare
     * @return minimal element
     * @throws IllegalArgumentException elements which are param of method are not known to {@link Comparer}
     */
    public E min(final E... elements) {
        if (elements == null) {
            return null;
        }

        if (elements.length == 0) {
            // With no arguments, min returns the highest element, so it never beats a real
            // candidate.
            return elementsInAscendingOrder[elementsInAscendingOrder.length - 1];
        }

        // Walks ranks from lowest; the first rank matched by any argument wins. Unknown arguments
        // are ignored when at least one is known. With [LOW, MID, HIGH], min(HIGH, X, LOW) is LOW.
        for (E element : elementsInAscendingOrder) {
            for (E arg : elements) {
                if (Objects.equals(arg, element)) {
                    return arg;
                }
            }
        }

        // Reached only when no argument is in the ordering.
        throw new IllegalArgumentException(UNKNOWN_ELEMENTS_MESSAGE);
    }

    /**
     * Finds maximum element among the given elements, by the order specified at constructor.
     * If no elements are given, returns the lowest known element.
     *
     * @param elements array of elements to compare
     * @return maximal element
     * @throws IllegalArgumentException elements which are param of method are not known to {@link Comparer}
     */
    public E max(final E... elements) {
        if (elements == null) {
            return null;
        }

        if (elements.length == 0) {
            // With no arguments, max returns the lowest element, mirroring min.
            return elementsInAscendingOrder[0];
        }

        // Walks ranks from highest, so the first match is the maximum.
        for (int i = elementsInAscendingOrder.length - 1; i >= 0; i--) {
            for (E arg : elements) {
                if (Objects.equals(arg, elementsInAscendingOrder[i])) {
                    return arg;
                }
            }
        }

        throw new IllegalArgumentException(UNKNOWN_ELEMENTS_MESSAGE);
    }

    /**
     * @param o1 the first element to be compared.
     * @param o2 the second element to be compared.
     * @return negative integer, zero, or a positive integer as the
     *         first argument is less than, equal to, or greater than the
     *         second.
     */
    @Override
    public int compare(E o1, E o2) {
        // Equal values return 0 even when unknown to the ordering.
        if (Objects.equals(o1, o2)) {
            return 0;
        }

        // Whichever argument appears first in the order is smaller. An argument missing from the
        // order ranks above every known one: with [A, B], compare(A, X) is -1.
        for (E element : elementsInAscendingOrder) {
            if (Objects.equals(o1, element)) {
                return -1;
            }

            if (Objects.equals(o2, element)) {
                return 1;
            }
        }

        // Thrown only when neither argument is in the ordering.
        throw new IllegalArgumentException(UNKNOWN_ELEMENTS_MESSAGE);
    }
}
