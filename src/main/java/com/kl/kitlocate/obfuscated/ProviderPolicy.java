package com.kl.kitlocate.obfuscated;

/**
 * When the Play services location provider may start, as a bit set from the configuration: bit 0
 * always, 1 even without a location permission, 2 when no other provider started, 3 as a coarse
 * fallback, 4 as a GPS fallback for one-time requests, 5 when no fix came since the last request,
 * 6 when the cached fix came from Play services, 7 when the stored fix is missing or poor.
 */
public class ProviderPolicy {

    private final int bits;

    public ProviderPolicy(final int bits) {
        this.bits = bits;
    }

    private boolean has(final int bit) {
        return BitFlags.getInstance().isBitSet(bits, bit);
    }

    public boolean isAlwaysAllowed() {
        return has(0);
    }

    public boolean isSkippedWithoutPermission() {
        return has(1);
    }

    public boolean requiresFreshLocation() {
        return has(2);
    }

    public boolean allowsCoarseFallback() {
        return has(3);
    }

    public boolean allowsGpsFallback() {
        return has(4);
    }

    public boolean requiresGpsAccess() {
        return has(5);
    }

    public boolean usesLastKnownLocation() {
        return has(6);
    }

    public boolean usesStoredFallback() {
        return has(7);
    }
}
