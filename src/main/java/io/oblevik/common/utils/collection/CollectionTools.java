package io.oblevik.common.utils.collection;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class for supporting all kind of operations on {@link Collection}
 */
public class CollectionTools {

    private CollectionTools() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Returns unique duplicated elements contained by {@code iterable}. If no duplicated elements are found returns an empty set.
     *
     * @param iterable to search for duplications
     * @param <E>      type of elements
     * @return set with duplicated elements
     */
    @NotNull
    public static <E> Set<E> findDuplicatedElements(Iterable<E> iterable) {
        // Always a new mutable set, empty when the iterable is null or has no repeats.
        Set<E> duplicates = new HashSet<>();
        if (iterable != null) {
            Set<E> elements = new HashSet<>();
            for (E element : iterable) {
                // add returns false for an element already seen. For example, [a, b, a, a] gives
                // {a}. Equality follows equals and hashCode of E.
                if (!elements.add(element)) {
                    duplicates.add(element);
                }
            }
        }

        return duplicates;
    }

    /**
     * Adds {@code element} to {@code to} {@link Collection} only if {@code element} is not null.
     * Method throws error if {@code to} is null and {@code element} is not.
     *
     * @param to modifiable {@link Collection}
     * @param element to add
     * @param <E> element type of  {@link Collection}
     */
    public static <E> void addIfNotNull(@NotNull Collection<E> to, E element) {
        if (element != null) {
            to.add(element);
        }
    }

    /**
     * Adds {@code from} collection to {@code to} collection if {@code from} is not {@code null}.
     *
     * @param to modifiable {@link Collection}
     * @param from any {@link Collection}
     * @param <E> element type of  {@link Collection}
     */
    public static <E> void addAllIfNotNull(@NotNull Collection<E> to, Collection<? extends E> from) {
        if (from != null) {
            to.addAll(from);
        }
    }

    /**
     * Finds items in the collection which are of the class specified.
     *
     * @param collection collection of objects to search in (can be null).
     * @param elementClass class of the objects to be found.
     * @param <T> type of the elements.
     * @return list of objects of the given class found within the collection or empty list if none matching the criteria exists.
     */
    public static <T> List<T> findItemsOfType(final Collection<?> collection, @NotNull final Class<T> elementClass) {
        // A null collection gives an immutable empty list; otherwise the result is a new list.
        if (collection == null) {
            return Collections.emptyList();
        }

        // isInstance drops null elements and keeps instances of subclasses.
        return collection.stream().filter(elementClass::isInstance).map(elementClass::cast).collect(Collectors.toList());
    }
}
