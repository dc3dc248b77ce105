/*
 * Stand-in for Google Play services' LocationRequest, which is not to be had here: the interval
 * and priority of a request to the fused provider.
 */
package com.kl.kitlocate.obfuscated;

public class PlayLocationRequest {

    private long interval;
    private long fastestInterval;
    private int priority;

    public static PlayLocationRequest create() {
        return new PlayLocationRequest();
    }

    public PlayLocationRequest setInterval(final long interval) {
        this.interval = interval;
        return this;
    }

    public PlayLocationRequest setFastestInterval(final long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    public PlayLocationRequest setPriority(final int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
