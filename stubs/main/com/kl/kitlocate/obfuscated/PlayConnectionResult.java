/*
 * Stand-in for Google Play services' ConnectionResult, which is not to be had here: why a
 * connection of the location client failed.
 */
package com.kl.kitlocate.obfuscated;

public class PlayConnectionResult {

    // The device has no fused location provider.
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public PlayConnectionResult(final int errorCode) {
        this.errorCode = errorCode;
    }
}
