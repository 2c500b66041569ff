package io.oblevik.common.utils.configuration;

/**
 * Type of ConfigurationItem which can only be applied once to one element
 */
@FunctionalInterface
public interface SingleConfigurationItem<E> extends ConfigurationItem<E> {

}
