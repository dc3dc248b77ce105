package com.kl.kitlocate.obfuscated;

/**
 * The USER_CHANGED payload: whether the change must start communication at once.
 */
public class UserChangedPayload implements EventPayload {

    private final boolean forced;

    public UserChangedPayload(final boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }
}
