package com.kl.kitlocate.obfuscated;

public abstract class TimedFlag {

    private boolean active;

    public abstract long getTime();

    public boolean isActive() {
        return this.active;
    }

    /**
     * Package-private, so only classes in this package can change the flag.
     */
    void setActive(final boolean active) {
        this.active = active;
    }

}
