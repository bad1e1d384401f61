/*
 * Three-state int encoding for booleans, with static helpers to write a value, read it back and
 * test for the unset marker.
 */
package com.igaworks.adbrix.internal.json;

/**
 * Booleans kept as ints, with one more value for "not set": Integer.MAX_VALUE is true,
 * 2147483646 is false, and 2147483645 is the Builder's unset marker.
 */
public final class IntBooleanConverter {

    public static final int TRUE = Integer.MAX_VALUE;
    public static final int FALSE = 2147483646;
    public static final int UNSET = 2147483645;

    private IntBooleanConverter() {
    }

    public static boolean isSet(int value) {
        return value != UNSET;
    }

    public static int fromBoolean(boolean value) {
        return value ? TRUE : FALSE;
    }

    /**
     * Only TRUE maps to true, so FALSE, UNSET or any other int reads as false; check isSet first
     * when unset must be told apart.
     */
    public static boolean toBoolean(int value) {
        return value == TRUE;
    }
}
