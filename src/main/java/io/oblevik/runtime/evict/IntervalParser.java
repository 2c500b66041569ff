package io.oblevik.runtime.evict;

import org.springframework.boot.convert.DurationStyle;

public final class IntervalParser {

    private IntervalParser() {
        throw new UnsupportedOperationException();
    }

    /**
     * Milliseconds of an interval such as "30m", "10s", "2h", "1d" or "500ms"; a bare number is
     * taken as milliseconds and ISO-8601 ("PT30M") is accepted too. Anything else throws
     * IllegalArgumentException.
     */
    public static long parse(String interval) {
        return DurationStyle.detectAndParse(interval).toMillis();
    }

}
