/*
 * Checks that an event handed to the DomainEventPublisher from CommonInfrastructureConfiguration
 * reaches a Spring @EventListener in the same context. The listener stores what it receives, and
 * the test expects exactly the published instance to be there right after publish returns, so
 * delivery is synchronous.
 */
package io.oblevik.common.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.domain.events.DomainEvent;
import io.oblevik.common.infrastructure.events.DomainEventPublisher;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.event.EventListener;

class DomainEventsTest {

    /**
     * A concrete subtype, so the listener method matches on the event type.
     */
    static class Happened extends DomainEvent {
    }

    static class Listener {
        final List<DomainEvent> received = new ArrayList<>();

        @EventListener
        void on(Happened event) {
            received.add(event);
        }
    }

    @Test
    void publishedEventsReachListeners() {
        new ApplicationContextRunner().withUserConfiguration(CommonInfrastructureConfiguration.class, Listener.class)
                .run(context -> {
                    Happened event = new Happened();
                    context.getBean(DomainEventPublisher.class).publish(event);
                    // The same instance is expected, not a copy.
                    assertThat(context.getBean(Listener.class).received).containsExactly(event);
                });
    }
}
