/*
 * Keeps configuration items for one element type in a single list in the order they were added,
 * and answers lookups by item class. Additions are routed by kind: single-application items are
 * first checked against every stored item, so no two related single classes can coexist, while
 * multiple-application items are appended freely. Lookups delegate type filtering to
 * CollectionTools.findItemsOfType.
 */
package io.oblevik.common.utils.configuration;

import io.oblevik.common.utils.collection.CollectionTools;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Class is _not_ thread safe. If multiple ConfigurationItems can be added concurrently
 * class should be wrapped in a concurrent container or external synchronization should be used.
 *
 * @param <E> type of element class being configured
 */
public class BasicConfigurationContainer<E> implements ConfigurationContainer<E> {

    /**
     * Holds both single and multiple items together; the duplicate check in
     * verifyNoMultipleApplications scans this whole list.
     */
    @NotNull
    protected List<ConfigurationItem<E>> items = new ArrayList<>();

    @NotNull
    @Override
    public <T extends MultipleConfigurationItem<E>> List<T> getMultipleConfigurationItems(@NotNull Class<T> itemClass){
        return CollectionTools.findItemsOfType(items, itemClass);
    }

    @NotNull
    @Override
    public List<ConfigurationItem<E>> getConfigurationItems(){
        // Returns a new list so callers can change it without altering the container's contents.
        return new ArrayList<>(items);
    }

    @NotNull
    @Override
    public <T extends SingleConfigurationItem<E>> Optional<T> getConfigurationItem(@NotNull Class<T> itemClass) {
        var foundItems = CollectionTools.findItemsOfType(items, itemClass);
        if (foundItems.isEmpty()){
            return Optional.empty();
        }

        // More than one match can appear when several stored items are instances of the requested
        // class, for example through subclasses.
        if (foundItems.size() > 1){
            throw new IllegalStateException("Configuration item of type " + itemClass.getSimpleName() +
                    " extending " + SingleConfigurationItem.class.getSimpleName() + " has been applied multiple times");
        }

        return Optional.of(foundItems.get(0));
    }

    @NotNull
    @Override
    public void addApplicableConfigurationItems(@NotNull Iterable<? extends ConfigurationItem<E>> items, @NotNull E configuredElement){
        for (var item : items) {
            if (item.applicableTo(configuredElement)) {
                addConfigurationItem(item);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addConfigurationItem(@NotNull ConfigurationItem<E> item){
        // The single check comes first, so an item implementing both interfaces is treated as
        // single and goes through the duplicate check.
        if (item instanceof SingleConfigurationItem<?>){
            addSingleConfigurationItem((SingleConfigurationItem<E>) item);
        } else if (item instanceof MultipleConfigurationItem<?>) {
            this.items.add(item);
        } else {
            throw new IllegalArgumentException("Unsupported type of ConfigurationItem: " + item.getClass().getName());
        }
    }

    /**
     * Adds ConfigurationItem which can be applied multiple times
     */
    @Override
    public void addMultipleConfigurationItem(@NotNull MultipleConfigurationItem<E> item){
        // An item that is also single-application still gets the duplicate check before being
        // appended.
        if (item instanceof SingleConfigurationItem<?>){
            verifyNoMultipleApplications((SingleConfigurationItem<?>) item);
        }
        this.items.add(item);
    }

    /**
     * Adds ConfigurationItem which should only be applied once
     */
    @Override
    public void addSingleConfigurationItem(@NotNull SingleConfigurationItem<E> item){
        verifyNoMultipleApplications(item);
        this.items.add(item);
    }

    @Override
    public void removeSingleConfigurationItemOfType(@NotNull Class<? extends SingleConfigurationItem<E>> clazz){
        // Removes every item that is an instance of clazz, including instances of its subclasses.
        this.items.removeIf( item -> clazz.isInstance(item));
    }

    private void verifyNoMultipleApplications(@NotNull SingleConfigurationItem<?> item){
        for (var existingItem : items) {
            // Matches in both directions: with stored B extends A, adding A matches because
            // A.isInstance(b); with stored A, adding B matches through A.isInstance(newB), and the
            // exception then names A, the more general class.
            if (item.getClass().isInstance(existingItem) ||
                    ( (existingItem instanceof SingleConfigurationItem) && existingItem.getClass().isInstance(item) ) ){
                var itemWithRepeatedClass = item.getClass().isInstance(existingItem)? item:(SingleConfigurationItem<?>) existingItem;
                throw new MultipleSingleConfigurationItemsException(itemWithRepeatedClass.getClass());
            }
        }
    }


}
