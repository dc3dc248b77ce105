package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * Brings what an earlier run of the app stored into this run's state: the location cache lives
 * in memory only, so after a restart it starts from the last location stored in the database.
 */
public final class PreferenceMigrator {

    private PreferenceMigrator() {
    }

    /**
     * At init: an empty cache gets the stored last location.
     */
    public static void migrate(final StorageAccessor settings) {
        LocationCache cache = LocationCacheManager.getInstance().getCache();
        if (cache.getStore().getAllLocations().isEmpty()) {
            KLLocationValue last = settings.getLatestLocation(null);
            if (last.isLocationFound()) {
                cache.storeLocation(settings.getContext(), last);
            }
        }
    }

    /**
     * For a lookup: a copy of the cache that holds no location gets the stored last location.
     */
    public static void migrate(final StorageAccessor accessor, final LocationSources sources) {
        if (sources.getAllLocations().isEmpty()) {
            KLLocationValue last = accessor.getLatestLocation(null);
            if (last.isLocationFound()) {
                sources.add(last);
            }
        }
    }
}
