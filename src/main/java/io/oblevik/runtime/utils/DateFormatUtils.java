/*
 * Formats a Date as date, time and milliseconds through the commons-lang3 formatter.
 */
package io.oblevik.runtime.utils;

import java.util.Date;

public final class DateFormatUtils {

    private static final String DATE_TIME_WITH_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";

    private DateFormatUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Formats in the JVM's default time zone, e.g. "2026-12-18 10:15:30.250".
     */
    public static String formatDateTimeWithMillis(Date date) {
        // Fully qualified because this class has the same simple name as the commons-lang3 class.
        return org.apache.commons.lang3.time.DateFormatUtils.format(date, DATE_TIME_WITH_MILLIS);
    }

}
