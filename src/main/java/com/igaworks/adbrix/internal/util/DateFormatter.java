/*
 * Builds date formats in UTC with the US locale and compares dates by UTC calendar day.
 */
package com.igaworks.adbrix.internal.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the SDK. They all run in UTC, so the ISO pattern's literal Z is true, and the
 * server can read the hour of abx-auth-time back.
 */
public final class DateFormatter {

    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateFormatter() {
    }

    public static DateFormat createFormat(String pattern) {
        // A new format is made on each call, because one SimpleDateFormat instance must not be
        // used by two threads at once; Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return createFormat(ISO_PATTERN).format(date);
    }

    public static long currentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * True when the timestamp falls on today's date.
     */
    public static boolean isToday(long timestamp) {
        DateFormat day = createFormat("yyyy-MM-dd");
        // Compares UTC days; e.g. 23:30 UTC yesterday and 00:10 UTC today differ, even when the
        // device's local date is the same.
        return day.format(new Date(timestamp)).equals(day.format(new Date(currentTimestamp())));
    }
}
