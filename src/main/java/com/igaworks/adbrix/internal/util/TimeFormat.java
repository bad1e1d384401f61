/*
 * Static helpers that turn whole seconds or minutes into milliseconds and write a millisecond
 * count with an "ms" suffix into a caller's builder.
 */
package com.igaworks.adbrix.internal.util;

public final class TimeFormat {

    private TimeFormat() {
    }

    public static long secondsToMillis(int seconds) {
        // The long literal widens the product before multiplying, so large second counts are not
        // limited to the int range.
        return seconds * 1000L;
    }

    public static long minutesToMillis(int minutes) {
        return secondsToMillis(minutes * 60);
    }

    /**
     * Appends a duration such as "1500ms" or "-20ms".
     */
    public static void appendDuration(long millis, StringBuilder builder) {
        builder.append(millis).append("ms");
    }
}
