/*
 * Helper that closes any Closeable without letting a null or a close error reach the caller.
 */
package com.igaworks.adbrix.internal.util;

import java.io.Closeable;

public final class CursorUtils {

    private CursorUtils() {
    }

    /**
     * Closes a cursor or stream, if there is one, and ignores a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Catches Exception, so runtime failures in close are swallowed as well as
            // IOException.
            closeable.close();
        } catch (Exception ignored) {
            // nothing more to do with it
        }
    }
}
