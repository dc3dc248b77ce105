package com.kl.kitlocate.obfuscated;

/**
 * The IS_KITLOCATE_ENABLED payload: whether to wait for an init that is still running.
 */
public class BoolSetting implements EventPayload {

    private final boolean wait;

    public BoolSetting(final boolean wait) {
        this.wait = wait;
    }

    public boolean shouldWait() {
        return wait;
    }
}
