package com.igaworks.adbrix.constants;

/**
 * Base type of the SDK's events.
 */
public class ABEvent {
}
