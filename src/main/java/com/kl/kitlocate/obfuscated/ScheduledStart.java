package com.kl.kitlocate.obfuscated;

/**
 * A start of a mode after a delay in milliseconds.
 */
public class ScheduledStart {

    private final LocationMode mode;
    private final long delay;

    public ScheduledStart(final LocationMode mode, final long delay) {
        this.mode = mode;
        this.delay = delay;
    }

    public LocationMode getMode() {
        return mode;
    }

    public long getDelay() {
        return delay;
    }
}
