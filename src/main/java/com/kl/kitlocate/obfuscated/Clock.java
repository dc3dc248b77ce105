package com.kl.kitlocate.obfuscated;

/**
 * Wall-clock time in milliseconds, the unit of stored times and of Android's location fixes.
 */
public class Clock {

    private static final Clock instance = new Clock();

    public static Clock getInstance() {
        return instance;
    }

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * True once at least interval milliseconds have passed from since to now.
     */
    public boolean hasElapsed(final long now, final long since, final long interval) {
        return now - since >= interval;
    }

    /**
     * Milliseconds until interval has passed from since; zero or less when it has.
     */
    public long getTimeLeft(final long now, final long since, final long interval) {
        return interval - (now - since);
    }
}
