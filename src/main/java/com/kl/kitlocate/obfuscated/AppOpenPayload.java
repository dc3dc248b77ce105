package com.kl.kitlocate.obfuscated;

/**
 * The APP_OPEN payload: whether the opening also asks for a combined sync.
 */
public class AppOpenPayload implements EventPayload {

    private final boolean combined;

    public AppOpenPayload(final boolean combined) {
        this.combined = combined;
    }

    public boolean isCombined() {
        return combined;
    }
}
