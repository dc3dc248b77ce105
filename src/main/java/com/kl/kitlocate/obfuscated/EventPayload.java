package com.kl.kitlocate.obfuscated;

/**
 * The data that goes with a dispatched event.
 */
public interface EventPayload {
}
