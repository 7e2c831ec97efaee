/*
 * Formats a millisecond duration as a short string of its nonzero units, from years down to
 * milliseconds, using the unit constants above.
 */
package com.norberen.android.mobile.sdk.library.util;

public class DateTimeUtil {

    public static final long SECOND_IN_MILLIS = 1000L;
    public static final long MINUTE_IN_MILLIS = 60000L;
    public static final long HOUR_IN_MILLIS = 3600000L;
    public static final long DAY_IN_MILLIS = 86400000L;
    public static final long WEEK_IN_MILLIS = 604800000L;
    /**
     * A year here is exactly 52 weeks (364 days), so each unit is a whole multiple of the next
     * smaller one.
     */
    public static final long YEAR_IN_MILLIS = 31449600000L;

    private DateTimeUtil() {
    }

    /**
     * Create a representation of the duration, in a human readable format.
     * @param lMilliseconds duration in milliseconds.
     * @return string representation.
     */
    public static String getDuration(final long lMilliseconds) {

        // Without this case every part would be zero and an empty string would be returned.
        if (0 == lMilliseconds) {
            return "0ms";
        }

        long lRemainder = lMilliseconds;
        final long lYears = lRemainder / YEAR_IN_MILLIS;
        // Taking the remainder of the original value works because each larger unit divides evenly
        // into smaller ones.
        lRemainder = lMilliseconds % YEAR_IN_MILLIS;

        final long lWeeks = lRemainder / WEEK_IN_MILLIS;
        lRemainder = lMilliseconds % WEEK_IN_MILLIS;

        final long lDays = lRemainder / DAY_IN_MILLIS;
        lRemainder = lMilliseconds % DAY_IN_MILLIS;

        final long lHours = lRemainder / HOUR_IN_MILLIS;
        lRemainder = lMilliseconds % HOUR_IN_MILLIS;

        final long lMinutes = lRemainder / MINUTE_IN_MILLIS;
        lRemainder = lMilliseconds % MINUTE_IN_MILLIS;

        final long lSeconds = lRemainder / SECOND_IN_MILLIS;
        lRemainder = lMilliseconds % SECOND_IN_MILLIS;

        final long lMs = lRemainder;

        // Each nonzero part is appended with a trailing space except milliseconds, so 90061001
        // gives "1d 1h 1m 1s 1ms" and 60000 gives "1m ".
        final StringBuilder stringBuilder = new StringBuilder();
        if (0 != lYears) {
            stringBuilder.append(lYears).append("y ");
        }
        if (0 != lWeeks) {
            stringBuilder.append(lWeeks).append("w ");
        }
        if (0 != lDays) {
            stringBuilder.append(lDays).append("d ");
        }
        if (0 != lHours) {
            stringBuilder.append(lHours).append("h ");
        }
        if (0 != lMinutes) {
            stringBuilder.append(lMinutes).append("m ");
        }
        if (0 != lSeconds) {
            stringBuilder.append(lSeconds).append("s ");
        }
        if (0 != lMs) {
            stringBuilder.append(lMs).append("ms");
        }
        return stringBuilder.toString();
    }
}
