/*
 * Wraps one cached fix together with three flags that a lookup sets as it finds the last, network
 * or forced location agreeing with it; the flags start false and only turn true, as no method
 * clears them.
 */
package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * A cached fix, with the other sources (last, network, forced) that a lookup found agreeing with
 * it.
 */
public class LocationCandidate {

    private final KLLocationValue location;
    private boolean matchedLast;
    private boolean matchedNetwork;
    private boolean matchedForced;

    public LocationCandidate(final KLLocationValue location) {
        this.location = location;
    }

    public KLLocationValue getLocation() {
        return location;
    }

    /**
     * Marking again is harmless; the flag simply stays true.
     */
    public void markMatchedLast() {
        matchedLast = true;
    }

    public void markMatchedNetwork() {
        matchedNetwork = true;
    }

    public void markMatchedForced() {
        matchedForced = true;
    }

    public boolean isMatchedLast() {
        return matchedLast;
    }

    public boolean isMatchedNetwork() {
        return matchedNetwork;
    }

    public boolean isMatchedForced() {
        return matchedForced;
    }
}
