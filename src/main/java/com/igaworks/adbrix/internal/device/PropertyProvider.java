/*
 * Single-method supplier; implementers override provide with a narrower return type.
 */
package com.igaworks.adbrix.internal.device;

/**
 * Supplies a value, such as an event's properties or a token; each implementer narrows the type.
 */
public interface PropertyProvider {
    Object provide();
}
