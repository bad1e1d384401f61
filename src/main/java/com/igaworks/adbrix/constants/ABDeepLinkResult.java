/*
 * Maps the integer result code of the deferred deep link answer to a named outcome, with a lookup
 * that never returns null.
 */
package com.igaworks.adbrix.constants;

/**
 * Result of the deferred deep link query; the int value is what the server sends.
 */
public enum ABDeepLinkResult {
    NO_CONVERSION(0),
    SUCCESS(1);

    private final int value;

    ABDeepLinkResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value counts as NO_CONVERSION.
     */
    public static ABDeepLinkResult get(int value) {
        // Linear scan over the constants; e.g. get(1) gives SUCCESS, while get(2) or get(-1) falls
        // through to NO_CONVERSION.
        for (ABDeepLinkResult result : values()) {
            if (result.value == value) {
                return result;
            }
        }
        return NO_CONVERSION;
    }
}
