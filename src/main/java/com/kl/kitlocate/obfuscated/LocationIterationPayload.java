package com.kl.kitlocate.obfuscated;

/**
 * The FORCE_LOCATION_ITERATION payload: an iteration asked for now, and whether it may restart a
 * group that seems to work.
 */
public class LocationIterationPayload implements EventPayload {

    private final boolean forced;
    private final long delay = 0L;

    public LocationIterationPayload(final boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }

    public long getDelay() {
        return delay;
    }
}
