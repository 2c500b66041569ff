package io.oblevik.common.utils.configuration;

/**
 * Type of ConfigurationItem which can be applied multiple times to one element
 */
@FunctionalInterface
public interface MultipleConfigurationItem<E> extends ConfigurationItem<E> {
}
