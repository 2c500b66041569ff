/*
 * Passes domain events unchanged to Spring's ApplicationEventPublisher, so listeners in the
 * application context receive them as ordinary application events.
 */
package io.oblevik.common.infrastructure.events;

import io.oblevik.common.domain.events.DomainEvent;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;

@RequiredArgsConstructor
public class DomainEventPublisher {

    private final ApplicationEventPublisher applicationEventPublisher;

    public void publish(DomainEvent domainEvent) {
        applicationEventPublisher.publishEvent(domainEvent);
    }

}
