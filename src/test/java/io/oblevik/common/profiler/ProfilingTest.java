/*
 * Tests the profiling support. ProfilingAspect counts calls into ProfilerManager's named
 * profilers, ExecutionTimeAspect wraps the calls of a @LogExecutionTime class, and the Profiler,
 * Entry and Monitor API is also used directly. The aspects are applied with AspectJProxyFactory on
 * plain instances, without a Spring context. ProfilerManager keeps static state, so each test
 * clears it first.
 */
package io.oblevik.common.profiler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.profiler.annotation.ExecutionTimeAspect;
import io.oblevik.common.profiler.annotation.LogExecutionTime;
import io.oblevik.common.profiler.annotation.NoProfiling;
import io.oblevik.common.profiler.annotation.Profiling;
import io.oblevik.common.profiler.annotation.ProfilingAspect;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

class ProfilingTest {

    /**
     * The class-level profiler name collects method counts under "test". A method with its own key
     * is expected under the profiler "Profiled" instead.
     */
    @Profiling(profilerName = "test")
    public static class Profiled {
        public String work() {
            return "done";
        }

        @Profiling(key = "own-key")
        public void keyed() {
        }

        @NoProfiling
        public void skipped() {
        }

        public void fails() {
            throw new IllegalStateException("boom");
        }
    }

    @LogExecutionTime
    public static class Timed {
        public int answer() {
            return 42;
        }

        public void fails() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * The proxy runs the aspect's advice around each call to the target.
     */
    private static <T> T proxy(T target, Object aspect) {
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        factory.addAspect(aspect);
        return factory.getProxy();
    }

    @BeforeEach
    void clear() {
        // ProfilerManager's counts are static and would otherwise carry over from earlier tests.
        ProfilerManager.clear();
    }

    @Test
    void profilingAnnotationsCountCalls() {
        Profiled profiled = proxy(new Profiled(), new ProfilingAspect());
        assertThat(profiled.work()).isEqualTo("done");
        profiled.work();
        profiled.keyed();
        profiled.skipped();
        // A call that throws still reaches the caller with its exception, and it is still counted
        // once.
        assertThatThrownBy(profiled::fails).hasMessage("boom");

        assertThat(ProfilerManager.count("test", "work")).isEqualTo(2);
        assertThat(ProfilerManager.count("Profiled", "own-key")).isEqualTo(1);
        // @NoProfiling keeps the method out of the class-level profiling.
        assertThat(ProfilerManager.count("test", "skipped")).isZero();
        assertThat(ProfilerManager.count("test", "fails")).isEqualTo(1);
        assertThat(ProfilerManager.print("test")).contains("work", "fails");
    }

    @Test
    void executionTimeIsLoggedAroundCalls() {
        Timed timed = proxy(new Timed(), new ExecutionTimeAspect());
        assertThat(timed.answer()).isEqualTo(42);
        assertThatThrownBy(timed::fails).hasMessage("boom");
    }

    @Test
    void entriesKeepStatistics() {
        Profiler profiler = ProfilerManager.getProfiler("stats");
        assertThat(ProfilerManager.getProfiler("stats")).isSameAs(profiler);
        profiler.addOccurrence("key", 10);
        profiler.addOccurrence("key", 20);
        Profiler.Entry entry = profiler.getEntry("key");
        assertThat(entry.getCount()).isEqualTo(2);
        assertThat(entry.getMinTime()).isEqualTo(10);
        assertThat(entry.getMaxTime()).isEqualTo(20);
        // The average is (10 + 20) / 2 = 15.0.
        assertThat(entry.getAvgTime()).isEqualTo(15.0);
        // doProfile runs the supplier, returns its value and records one occurrence under the
        // given key.
        assertThat(ProfilerManager.doProfile("stats", "supplied", () -> "value")).isEqualTo("value");
        assertThat(ProfilerManager.count("stats", "supplied")).isEqualTo(1);

        ProfilerManager.clear("stats", "key");
        // Printing a cleared key or an unknown profiler shows "=null" rather than failing, and
        // counting an unknown profiler gives 0.
        assertThat(ProfilerManager.print("stats", "key")).isEqualTo("stats{key}=null");
        assertThat(ProfilerManager.print("none")).isEqualTo("none=null");
        assertThat(ProfilerManager.count("none", "key")).isZero();
        ProfilerManager.clear("stats");
        assertThat(ProfilerManager.print()).doesNotContain("stats");
    }

    @Test
    void aMonitorStopsOnce() {
        Profiler.Monitor monitor = ProfilerManager.startProfile("monitor", "key");
        // The total time is only available after a stop. Calling close after stopProfile throws,
        // so a monitor records exactly once, as the count of 1 confirms.
        assertThatThrownBy(monitor::getTotalTime).isInstanceOf(IllegalStateException.class);
        monitor.stopProfile();
        assertThat(monitor.getTotalTime()).isNotNegative();
        assertThatThrownBy(monitor::close).isInstanceOf(IllegalStateException.class);
        assertThat(ProfilerManager.count("monitor", "key")).isEqualTo(1);
    }
}
