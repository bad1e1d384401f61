/*
 * Divides in floating point, so a zero divisor yields Infinity or NaN rather than an exception.
 */
package com.igaworks.adbrix.internal.util;

public final class NumberUtils {

    private NumberUtils() {
    }

    public static double divide(long dividend, double divisor) {
        return dividend / divisor;
    }
}
