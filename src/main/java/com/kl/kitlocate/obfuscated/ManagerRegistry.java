/*
 * Lazily creates one process-wide set of store implementations and hands them out through typed
 * getters. All stores are built once, on the first getInstance call. Two are built in field
 * initializers and the rest in the private constructor, which runs after those initializers.
 */
package com.kl.kitlocate.obfuscated;

public final class ManagerRegistry {

    private static ManagerRegistry instance = null;

    private GeofenceStore geofenceStore = new GeofenceTable();

    private ConfigStore configStore;

    private RecordStore recordStore;

    private PreferenceStore preferenceStore = new SettingsTable();

    private LocationStore locationStore;

    private StatisticsStore statisticsStore;

    private SelectionTableApi cacheStore;

    /**
     * Synchronized on the class, so concurrent first calls cannot build two registries; every
     * later call returns the same instance and the same store objects.
     */
    synchronized public static ManagerRegistry getInstance() {
        if (instance == null) {
            instance = new ManagerRegistry();
        }
        return instance;
    }

    private ManagerRegistry() {
        configStore = new KeyValueTable();
        locationStore = new LocationTable();
        statisticsStore = new StatisticsTable();
        recordStore = new TurTable();
        cacheStore = new SelectionTable();
    }

    public GeofenceStore getGeofenceStore() {
        return geofenceStore;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public RecordStore getRecordStore() {
        return recordStore;
    }

    public PreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public LocationStore getLocationStore() {
        return locationStore;
    }

    public StatisticsStore getStatisticsStore() {
        return statisticsStore;
    }
}
