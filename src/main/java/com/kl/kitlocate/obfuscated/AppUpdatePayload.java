package com.kl.kitlocate.obfuscated;

/**
 * The APP_UPDATE payload: whether this is the first install rather than an update.
 */
public class AppUpdatePayload implements EventPayload {

    private final boolean installedFirst;

    public AppUpdatePayload(final boolean installedFirst) {
        this.installedFirst = installedFirst;
    }
}
