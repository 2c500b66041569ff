/*
 * Collects timing statistics per key. A Monitor records System.nanoTime when it starts. Stopping
 * it, directly or through close in try-with-resources, converts the elapsed time to microseconds
 * and passes it to addOccurrence. That call creates or reuses the key's Entry and updates its
 * count, total, min, max and average. toString renders the entries as a fixed-width table.
 */
package io.oblevik.common.profiler;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * **Profiler** is a tool for measuring time of actions.
 * You can profile (time) any action and compute statistics
 * like min/max/avg action duration, summary of action
 * invocation times and so on.
 *
 * <b>It is not thread safe.</b>
 */
public class Profiler {

    /**
     * Running statistics for one key; times are microseconds when fed by a Monitor, and Lombok
     * generates the getters.
     */
    @Getter
    public final class Entry {

        private final String key;
        private int count = 0;
        private long totalTime = 0;
        /**
         * Starts at Long.MAX_VALUE so the first sample always replaces it. Entries are created
         * only in addOccurrence immediately before their first sample, so a listed entry never
         * shows this value.
         */
        private long minTime = Long.MAX_VALUE;
        private long maxTime = 0;
        private double avgTime = 0;

        private Entry(String key) {
            this.key = checkNotNull(key);
        }

        public synchronized void addOccurrence(long time) {
            count++;
            totalTime += time;

            if (minTime > time) {
                minTime = time;
            }
            if (maxTime < time) {
                maxTime = time;
            }

            // The cast keeps fractions. For example, samples 100 and 101 give totalTime 201, count
            // 2 and avgTime 100.5.
            avgTime = (double) totalTime / count;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("key", key)
                    .add("count", count)
                    .add("totalTime", totalTime)
                    .add("minTime", minTime)
                    .add("maxTime", maxTime)
                    .add("avgTime", avgTime)
                    .toString();
        }
    }

    /**
     * One timing run for a key; it can be stopped exactly once.
     */
    public final class Monitor implements AutoCloseable {

        private final String key;
        private final long startTime;
        /**
         * Boxed so that null means still running.
         */
        private Long endTime;

        private Monitor(String key) {
            this.key = checkNotNull(key);
            startTime = System.nanoTime();
        }

        public String getKey() {
            return key;
        }

        /**
         * Elapsed microseconds measured from start until now, whether or not the monitor has
         * stopped.
         */
        public long getActTime() {
            return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startTime);
        }

        public long getTotalTime() {
            if (endTime == null) {
                throw new IllegalStateException(String.format("profiler monitor for key {%S} is now running", key));
            }

            return TimeUnit.NANOSECONDS.toMicros(endTime - startTime);
        }

        /**
         * Stop the profiling process.
         */
        public void stopProfile() {
            // A second stop throws, including close after an explicit stopProfile, so a monitor
            // used in try-with-resources must not also be stopped by hand.
            if (endTime != null) {
                throw new IllegalStateException(String.format("profiler monitor for key {%s} was already stopped", key));
            }

            endTime = System.nanoTime();
            // Records the sample in the enclosing Profiler instance. For example, 2,500,000 ns
            // elapsed is recorded as 2500.
            addOccurrence(key, getTotalTime());
        }

        @Override
        public void close() {
            stopProfile();
        }

        @Override
        public String toString() {
            var helper = MoreObjects.toStringHelper(this);
            helper.add("key", key);
            // Once stopped the final total is shown; otherwise the live elapsed time is shown.
            if (endTime != null) {
                helper.add("totalTime", getTotalTime());
            } else {
                helper.add("actTime", getActTime());
            }
            return helper.toString();
        }
    }

    /**
     * Profiler name.
     */
    private final String name;
    /**
     * Statistics.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    public Profiler(String name) {
        this.name = checkNotNull(name);
    }

    public Entry getEntry(String key) {
        return entries.get(key);
    }

    public Collection<Entry> getEntries() {
        return entries.values();
    }

    /**
     * Looks up the entry first, then repeats the lookup under the map lock before creating it, so
     * only one Entry is created for a new key. The sample itself is added through the entry's
     * synchronized method.
     */
    public void addOccurrence(String key, long time) {
        var entry = entries.get(key);
        if (entry == null) {
            synchronized (entries) {
                entry = entries.get(key);
                if (entry == null) {
                    entry = new Entry(key);
                    entries.put(key, entry);
                }
            }
        }

        entry.addOccurrence(time);
    }

    /**
     * The monitor is not registered anywhere, so nothing is recorded until it stops; a monitor
     * that is never stopped leaves no trace.
     */
    public Monitor startProfile(String key) {
        return new Monitor(key);
    }

    /**
     * Running monitors are unaffected; one stopped after this call creates its entry again.
     */
    public void clear() {
        entries.clear();
    }

    public void clear(String key) {
        entries.remove(key);
    }

    @Override
    public String toString() {
        final int keyFieldLength = 70;
        final int countFieldLength = 10;
        final int timeFieldLength = 15;

        var sb = new StringBuilder();
        sb
                .append("Profiler{")
                .append(name)
                .append('}');

        sb.append('\n').append(Strings.padEnd("key", keyFieldLength, ' '));
        sb.append('|').append(Strings.padEnd("count", countFieldLength, ' '));
        sb.append('|').append(Strings.padEnd("total[ms]", timeFieldLength, ' '));
        sb.append('|').append(Strings.padEnd("min[us]", timeFieldLength, ' '));
        sb.append('|').append(Strings.padEnd("max[us]", timeFieldLength, ' '));
        sb.append('|').append("avg[us]");

        // HashMap iteration order, so rows need not follow the order in which keys first appeared.
        for (var element : entries.entrySet()) {
            var entry = element.getValue();
            sb.append('\n').append(Strings.padEnd(entry.getKey(), keyFieldLength, ' '));
            sb.append('|').append(Strings.padEnd(Integer.toString(entry.getCount()), countFieldLength, ' '));
            // Total is converted from microseconds to milliseconds with truncation, so 2,499 us
            // prints as 2. Min, max and avg stay in microseconds, matching the header.
            sb.append('|').append(Strings.padEnd(Long.toString(TimeUnit.MICROSECONDS.toMillis(entry.getTotalTime())), timeFieldLength, ' '));
            sb.append('|').append(Strings.padEnd(Long.toString(entry.getMinTime()), timeFieldLength, ' '));
            sb.append('|').append(Strings.padEnd(Long.toString(entry.getMaxTime()), timeFieldLength, ' '));
            sb.append('|').append(entry.getAvgTime());
        }

        return sb.toString();
    }
}
