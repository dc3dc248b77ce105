package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * What the features of one iteration look at: the iteration's sample and the last stored
 * location.
 */
public class FeatureContext {

    private final StorageAccessor storage;
    private final LocationContext snapshot;

    public FeatureContext(final StorageAccessor storage, final LocationContext snapshot) {
        this.storage = storage;
        this.snapshot = snapshot;
    }

    public LocationContext getSnapshot() {
        return snapshot;
    }

    public KLLocationValue getLastLocation() {
        return LocationCacheManager.getLastLocation(storage.getContext());
    }

    /**
     * The sample holds a new fix, not a stored one handed out again.
     */
    public boolean isLocationUpdated() {
        KLLocationValue location = snapshot.getLocation();
        return location.isLocationFound() && !location.isReused();
    }
}
