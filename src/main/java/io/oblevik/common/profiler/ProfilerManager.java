package io.oblevik.common.profiler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * **ProfileManager** is a tool that managed key-value profilers.
 *
 * <b>It is not thread safe.</b>
 */
public abstract /* Should not be possible to create this class */ class ProfilerManager {

    /**
     * Appears only in the print() header; getProfiler never creates this profiler by itself.
     */
    public static final String GLOBAL_PROFILER_NAME = "GLOBAL_PROFILER";

    /**
     * Static registry shared across the class loader; profilers stay until cleared.
     */
    private static final Map<String, Profiler> PROFILERS = new HashMap<>();

    /**
     * Return profiler with given name. If profiler not existed
     * creates new one and add it to map of profilers.
     *
     * @param name profiler name
     * @return profiler with given name
     */
    public static Profiler getProfiler(String name) {
        // Creates and registers the profiler on first request, so the same name returns the same
        // instance until it is cleared.
        var profiler = PROFILERS.get(name);
        if (profiler == null) {
            synchronized (PROFILERS) {
                profiler = PROFILERS.get(name);

                if (profiler == null) {
                    profiler = new Profiler(name);
                    PROFILERS.put(name, profiler);
                }
            }
        }

        return profiler;
    }

    /**
     * **Start corresponding profiler.** <br/>
     * **Recommended usage:** <br/>
     * ```java <br/>
     * try(var monitor = ProfilerManager.startProfile("A_PROFILER", "A_KEY")){ <br/>
     * //Do some job that we want to time... <br/>
     * } <br/>
     * ``` <br/>
     * Pros for recommended usage:
     * <ul>
     * <li>you don't have to stop corresponding monitor.</li>
     * <li>if code between start and stop of measuring will throw exception, the monitor will stop in try-with-resources block.</li>
     * <li>no need to ignore start profiling object.</li>
     * </ul>
     *
     * @param profilerName profiler name
     * @param key          profile key
     * @return a monitor that will stop when {@link io.oblevik.common.profiler.Profiler.Monitor#close()} method will be
     * invoked.
     */
    public static Profiler.Monitor startProfile(String profilerName, String key) {
        // Creates the profiler if missing. The returned monitor is not tracked, so its time is
        // recorded only when it is stopped or closed.
        return ProfilerManager
                .getProfiler(profilerName)
                .startProfile(key);
    }

    /**
     * Function for profile given supplier.
     *
     * @param profilerName profiler name
     * @param <T>          return type
     * @param key          profiler key
     * @param supplier     supplier of object that we want profile
     * @return return of given supplier.
     */
    public static <T> T doProfile(String profilerName, String key, Supplier<T> supplier) {
        // The monitor closes even when the supplier throws, so failed calls are timed and counted
        // as well.
        try (var ignored = startProfile(profilerName, key)) {
            //Execute function
            return supplier.get();
        }
    }

    /**
     * @param profilerName profiler name
     * @param key          profile key
     * @return count of profile occurrences
     */
    public static int count(String profilerName, String key) {
        // Lookup only; never creates a profiler. An unknown profiler or key gives 0.
        return Optional.ofNullable(PROFILERS.get(profilerName))
                .map(p -> p.getEntry(key))
                .map(Profiler.Entry::getCount)
                .orElse(0);
    }


    /**
     * Remove all profilers.
     */
    public static void clear() {
        // Monitors already running still hold their old profiler, so their times go to an instance
        // the manager no longer returns.
        PROFILERS.clear();
    }

    /**
     * Remove profiler of given name.
     *
     * @param profilerName profiler name
     */
    public static void clear(String profilerName) {
        // Same rule as clear(): running monitors of this profiler report into the removed
        // instance.
        PROFILERS.remove(profilerName);
    }

    /**
     * Remove entry of given key from profiler of given name.
     *
     * @param profilerName profile name
     * @param key          profile key
     */
    public static void clear(String profilerName, String key) {
        // Does nothing when no profiler has this name.
        final Profiler profiler = PROFILERS.get(profilerName);

        if (profiler != null) {
            profiler.clear(key);
        }
    }

    /**
     * Print names of all profilers in map.
     *
     * @return string containing the name of each profiler in cache.
     */
    public static String print() {
        var sb = new StringBuilder();
        sb
                .append("ProfilerManager")
                .append("{GLOBAL_PROFILER_NAME=")
                .append(GLOBAL_PROFILER_NAME)
                .append('}');

        // Lists names only, in HashMap order.
        for (Map.Entry<String, Profiler> entry : PROFILERS.entrySet()) {
            sb.append("\n\n").append(entry.getKey());
        }

        return sb.toString();
    }

    /**
     * Print profiler of given profiler name.
     *
     * @param profilerName profile name.
     * @return profiler description, or {@code profilerName=null} if no such profiler exists
     */
    public static String print(String profilerName) {
        // Lookup only; never creates a profiler.
        var profiler = PROFILERS.get(profilerName);
        if (profiler == null) {
            return profilerName + "=null";
        }
        return profiler.toString();
    }

    /**
     * Return string representation of profiler with given profile key
     * and given profile name.
     *
     * @param profilerName profiler name
     * @param key          profile key
     * @return print the output for given profiler name and key
     */
    public static String print(String profilerName, String key) {
        var profiler = PROFILERS.get(profilerName);

        if (profiler == null) {
            return profilerName + "=null";
        }

        var entry = profiler.getEntry(key);

        // The profiler exists but has no statistics for this key.
        if (entry == null) {
            return profilerName + "{" + key + "}=null";
        }

        return entry.toString();
    }


}
