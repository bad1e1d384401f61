/*
 * String helpers for formatting with a fixed locale, null-tolerant comparison and UTF-8 size
 * display.
 */
package com.igaworks.adbrix.internal.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * String.format with Locale.US, so numbers look the same on every device.
     */
    public static String format(String pattern, Object... args) {
        return String.format(Locale.US, pattern, args);
    }

    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // append writes a null part as the text null.
            builder.append(part);
        }
        return builder.toString();
    }

    public static boolean isNotEqual(String a, String b) {
        // Two nulls count as equal, while null and any string differ.
        return a == null ? b != null : !a.equals(b);
    }

    /**
     * Length of the text in UTF-8 bytes.
     */
    public static int byteLength(String text) {
        // Counts bytes, not chars; e.g. é counts as 2.
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * E.g. 512 gives "512 B" and 2048 gives "2.0 KB".
     */
    public static String formatBytes(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // E.g. 1536 gives 1.5 KB; there is no MB step, so 2 MB prints as 2048.0 KB.
        return format("%.1f KB", bytes / 1024.0);
    }
}
