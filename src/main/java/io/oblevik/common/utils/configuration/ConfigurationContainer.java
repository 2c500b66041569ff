/*
 * Contract for a container that stores configuration items for an element, looks them up by class
 * and adds them by kind. The default with-methods add an item and return the container, so
 * additions can be chained.
 */
package io.oblevik.common.utils.configuration;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

/**
 * Container for searching and adding different ConfigurationItems.
 * @param <E> element class being configured
 */
public interface ConfigurationContainer<E> {

    @NotNull
    <T extends MultipleConfigurationItem<E>> List<T> getMultipleConfigurationItems(@NotNull Class<T> itemClass);

    @NotNull
    List<ConfigurationItem<E>> getConfigurationItems();

    @NotNull
    <T extends SingleConfigurationItem<E>> Optional<T> getConfigurationItem(@NotNull Class<T> itemClass);

    void addApplicableConfigurationItems(@NotNull Iterable<? extends ConfigurationItem<E>> items, @NotNull E configuredElement);

    void addConfigurationItem(@NotNull ConfigurationItem<E> item);

    void addMultipleConfigurationItem(@NotNull MultipleConfigurationItem<E> item);

    void addSingleConfigurationItem(@NotNull SingleConfigurationItem<E> item);

    void removeSingleConfigurationItemOfType(Class<? extends SingleConfigurationItem<E>> clazz);

    /**
     * The cast to T is unchecked, so if this container is not actually a T, a ClassCastException
     * appears only where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    default <T extends ConfigurationContainer<E>> T withSingleConfigurationItem(@NotNull SingleConfigurationItem<E> item){
        this.addSingleConfigurationItem(item);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    default <T extends ConfigurationContainer<E>> T withMultipleConfigurationItem(@NotNull MultipleConfigurationItem<E> item){
        this.addMultipleConfigurationItem(item);
        return (T) this;
    }


}
