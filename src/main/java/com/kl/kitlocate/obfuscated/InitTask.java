package com.kl.kitlocate.obfuscated;

/**
 * The INIT_KITLOCATE_START payload: whether init starts the services, and whether the developer
 * key changed, which forces communication to start again.
 */
public class InitTask implements EventPayload {

    private final boolean startServices;
    private final boolean apiKeyChanged;

    public InitTask(final boolean startServices, final boolean apiKeyChanged) {
        this.startServices = startServices;
        this.apiKeyChanged = apiKeyChanged;
    }

    public InitTask(final InitTask other) {
        this(other.startServices, other.apiKeyChanged);
    }

    public boolean hasServices() {
        return startServices;
    }

    public boolean isLocationEnabled() {
        return startServices;
    }

    public boolean isCommunicationEnabled() {
        return apiKeyChanged;
    }
}
