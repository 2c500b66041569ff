/*
 * Tests small shared helpers, one behaviour per test: rank ordering, collection helpers, per-value
 * locking, functional wrappers, automata transitions, configuration containers, classpath
 * resources and messages, and the cache key generator bean.
 */
package io.oblevik.common.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.configuration.OblevikCacheConfig;
import io.oblevik.common.utils.automata.AbstractAutomataState;
import io.oblevik.common.utils.collection.CollectionTools;
import io.oblevik.common.utils.compare.Comparer;
import io.oblevik.common.utils.concurrent.ThreadLockerOnEquals;
import io.oblevik.common.utils.concurrent.ValueComputingRunnable;
import io.oblevik.common.utils.configuration.BasicConfigurationContainer;
import io.oblevik.common.utils.configuration.MultipleConfigurationItem;
import io.oblevik.common.utils.configuration.MultipleSingleConfigurationItemsException;
import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.common.utils.functional.Doable;
import io.oblevik.common.utils.lock.OblevikLockWrapper;
import io.oblevik.common.utils.resources.ResourceUtils;
import io.oblevik.runtime.exception.OblevikIllegalStateException;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.interceptor.KeyGenerator;

class UtilitiesTest {

    @Test
    void comparerOrdersByTheGivenRanks() {
        // Ranks follow argument order, so LOW is lowest and HIGH highest.
        Comparer<String> comparer = new Comparer<>("LOW", "MID", "HIGH");
        // The unranked X is skipped here, leaving LOW as the minimum.
        assertThat(comparer.min("HIGH", "X", "LOW")).isEqualTo("LOW");
        assertThat(comparer.max("LOW", "MID")).isEqualTo("MID");
        // With no arguments, min returns the highest rank and max the lowest.
        assertThat(comparer.min()).isEqualTo("HIGH");
        assertThat(comparer.max()).isEqualTo("LOW");
        List<String> sorted = new ArrayList<>(List.of("HIGH", "X", "LOW", "MID"));
        sorted.sort(comparer);
        // Unranked values sort after all ranked ones.
        assertThat(sorted).containsExactly("LOW", "MID", "HIGH", "X");
        // Comparing two unranked values, or taking max of only unranked values, throws.
        assertThatThrownBy(() -> comparer.compare("X", "Y")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> comparer.max("X")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void collectionTools() {
        // a appears three times but is reported once.
        assertThat(CollectionTools.findDuplicatedElements(List.of("a", "b", "a", "a"))).containsExactly("a");
        assertThat(CollectionTools.findDuplicatedElements(null)).isEmpty();
        List<Object> mixed = new ArrayList<>(List.of(1, "a", 2L));
        mixed.add(null);
        // The null entry and the String are skipped, and order is kept.
        assertThat(CollectionTools.findItemsOfType(mixed, Number.class)).containsExactly(1, 2L);
        List<String> to = new ArrayList<>();
        CollectionTools.addIfNotNull(to, null);
        CollectionTools.addIfNotNull(to, "x");
        CollectionTools.addAllIfNotNull(to, null);
        CollectionTools.addAllIfNotNull(to, List.of("y"));
        assertThat(to).containsExactly("x", "y");
    }

    @Test
    void equalObjectsShareOneLock() throws Exception {
        ThreadLockerOnEquals locker = new ThreadLockerOnEquals();
        // new String gives a distinct instance that is equal by equals, so it must still hit the
        // same lock.
        ThreadLockerOnEquals.Unlocker unlocker = locker.lockOn(new String("key"));
        // Each attempt runs on a thread other than the one holding the lock.
        assertThat(CompletableFuture.supplyAsync(() -> locker.tryLockOn(new String("key")).isPresent()).get()).isFalse();
        assertThat(CompletableFuture.supplyAsync(() -> locker.tryLockOn("other").isPresent()).get()).isTrue();
        unlocker.unlock();
        // After unlock, the same key can be taken again.
        Optional<ThreadLockerOnEquals.Unlocker> again = CompletableFuture.supplyAsync(() -> locker.tryLockOn("key")).get();
        assertThat(again).isPresent();
    }

    @Test
    void smallFunctionalHelpers() {
        ValueComputingRunnable<String> computing = new ValueComputingRunnable<>(() -> "computed");
        // The result stays null until run is called.
        assertThat(computing.getResult()).isNull();
        computing.run();
        assertThat(computing.getResult()).isEqualTo("computed");

        AtomicInteger runs = new AtomicInteger();
        Doable doable = runs::incrementAndGet;
        doable.executeNTimes(3);
        // A negative count runs nothing, so the total stays at 3.
        doable.executeNTimes(-1);
        assertThat(runs).hasValue(3);

        JobStopper stopper = JobStopper.working();
        assertThat(stopper.isWorking()).isTrue();
        stopper.stop();
        assertThat(stopper.isStopped()).isTrue();
        assertThat(JobStopper.stopped().isWorking()).isFalse();

        List<RuntimeException> errors = new ArrayList<>();
        // The wrapper hands a thrown RuntimeException to the handler instead of letting it escape.
        // The successful call brings the count from 3 to 4.
        OblevikLockWrapper.executeWithLock(runs::incrementAndGet, errors::add);
        OblevikLockWrapper.executeWithLock(() -> {
            throw new IllegalStateException("failed");
        }, errors::add);
        assertThat(runs).hasValue(4);
        assertThat(errors).extracting(Throwable::getMessage).containsExactly("failed");
    }

    static class Light extends AbstractAutomataState<String, Light> {
    }

    @Test
    void automataStatesFollowTheirTransitions() {
        Light red = new Light();
        Light green = new Light();
        // With no change function set, the next state is null.
        assertThat(red.getNextState("go")).isNull();
        red.setStateChangeFunction(input -> "go".equals(input) ? green : red);
        assertThat(red.getNextState("go")).isSameAs(green);
        assertThat(red.getNextState("wait")).isSameAs(red);
    }

    interface Single extends SingleConfigurationItem<String> {
    }

    @Test
    void singleConfigurationItemsApplyOnce() {
        BasicConfigurationContainer<String> container = new BasicConfigurationContainer<>();
        // The single item applies to any element, and the multiple item only to elements starting
        // with a.
        Single single = element -> true;
        MultipleConfigurationItem<String> multiple = element -> element.startsWith("a");
        // Both copies of the multiple item apply to abc and are kept as duplicates; adding the
        // single item for xyz brings the total to three.
        container.addApplicableConfigurationItems(List.of(multiple, multiple), "abc");
        container.addApplicableConfigurationItems(List.of(single), "xyz");
        assertThat(container.getConfigurationItems()).hasSize(3);
        assertThat(container.getConfigurationItem(Single.class)).containsSame(single);
        // A second single item of the same type is refused.
        assertThatThrownBy(() -> container.addConfigurationItem(single)).isInstanceOf(MultipleSingleConfigurationItemsException.class);

        // The multiple item does not apply to xyz, so nothing is added.
        container.addApplicableConfigurationItems(List.of(multiple), "xyz");
        assertThat(container.getConfigurationItems()).hasSize(3);
        container.removeSingleConfigurationItemOfType(Single.class);
        assertThat(container.getConfigurationItem(Single.class)).isEmpty();
    }

    @Test
    void resourcesAndMessages() throws Exception {
        assertThat(ResourceUtils.getResource("io/oblevik/common/messages.properties")).isPresent();
        // A missing resource yields an empty Optional rather than an exception.
        assertThat(ResourceUtils.getResource("absent.txt")).isEmpty();
        try (BufferedReader reader = ResourceUtils.getBufferedReader("bundles/greeting.txt")) {
            assertThat(reader.readLine()).isEqualTo("hello");
        }
        // Arguments are substituted into the pattern, and an unknown key comes back wrapped in
        // exclamation marks.
        assertThat(Messages.message("roles.import.noRole", "ADMIN")).isEqualTo("Import failed: there is no role ADMIN.");
        assertThat(Messages.message("domain.systemUser.status.active")).isEqualTo("Active");
        assertThat(Messages.message("no.such.key")).isEqualTo("!no.such.key!");
    }

    @Test
    void theToStringKeyGeneratorBeanKeysOnTheFirstArgument() {
        // The runner starts a context holding only the cache configuration.
        new ApplicationContextRunner().withUserConfiguration(OblevikCacheConfig.class).run(context -> {
            KeyGenerator generator = context.getBean("toStringKeyGenerator", KeyGenerator.class);
            Method method = Object.class.getMethod("toString");
            // The key is the first argument's string form, and later arguments are ignored. A call
            // with no arguments throws.
            assertThat(generator.generate(this, method, 42, "ignored")).isEqualTo("42");
            assertThatThrownBy(() -> generator.generate(this, method)).isInstanceOf(OblevikIllegalStateException.class);
        });
    }
}
