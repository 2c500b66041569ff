/*
 * Declares a bean method that builds the DomainEventPublisher around the context's
 * ApplicationEventPublisher, so the publisher can be injected elsewhere.
 */
package io.oblevik.common.infrastructure;

import io.oblevik.common.infrastructure.events.DomainEventPublisher;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

public class CommonInfrastructureConfiguration {

    @Bean
    DomainEventPublisher domainEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        return new DomainEventPublisher(applicationEventPublisher);
    }

}
