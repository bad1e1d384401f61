/*
 * Maps the server's sampling type code to an enum, where 1 means AD_ID.
 */
package com.igaworks.adbrix.internal.network;

/**
 * How the remote config samples events. Only sampling by ad id is known; any other type is
 * UNKNOWN, never null.
 */
public enum SamplingType {
    AD_ID(1), UNKNOWN(-1);

    private final int type;

    SamplingType(int type) {
        this.type = type;
    }

    public static SamplingType fromType(int type) {
        // E.g. fromType(1) gives AD_ID, while fromType(2) or fromType(-1) gives UNKNOWN.
        return type == AD_ID.type ? AD_ID : UNKNOWN;
    }
}
