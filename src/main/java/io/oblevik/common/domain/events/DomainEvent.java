package io.oblevik.common.domain.events;

/**
 * Event, which impact on domain/application state.
 */
public abstract class DomainEvent {
}
