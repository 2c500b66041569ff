package io.oblevik.common.utils.configuration;

import jakarta.validation.constraints.NotNull;

/**
 * A configuration element which can be added to entities of certain types
 * @param <E> type of entity comprising the stored ConfigurationItem
 */
@FunctionalInterface
public interface ConfigurationItem<E> {

    /**
     * Evaluates whether this configuration should be applied to the specified entity
     * @param configuredElement element to be evaluated
     * @return Whether this configuration should be applied to the specified entity
     */
    @NotNull
    boolean applicableTo(@NotNull E configuredElement);
}
