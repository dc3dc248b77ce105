/*
 * Holds a shared LocationSources store behind two locks and hands out adjusted instances of it.
 * storeLocation adds a location and then dispatches a NEW_LOCATION_ARRIVED app event through
 * Dispatcher. snapshotFor builds a new LocationSources from the store, runs
 * PreferenceMigrator.migrate on it, and may replace its contents with a single location read from
 * the accessor. storeLocation takes outerLock before lock, while snapshotFor and clearStore take
 * only lock, so all three serialize on the inner lock.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocationCache {
    private static String LOG_TAG = (LocationCache.class.getSimpleName() + ": ");
    private final LocationSources store;
    private final Lock outerLock;
    private final Lock lock;

    public LocationSources getStore() {
        return store;
    }

    public LocationCache(int ringCapacity, int recencyWindow, int staleThreshold) {
        this.store = new LocationSources(ringCapacity, recencyWindow, staleThreshold);
        this.outerLock = new ReentrantLock();
        this.lock = new ReentrantLock();
    }

    public void notifyLocation(Context context, KLLocationValue location) {
        Dispatcher.getInstance(context).dispatchAppEvent(context, Events.EventType.NEW_LOCATION_ARRIVED, new LocationFoundPayload(location));
    }

    public void storeLocation(Context context, KLLocationValue location) {
        this.outerLock.lock();
        try {
            this.lock.lock();
            try {
                // An exception from add or from the event dispatch is logged under code "14" and
                // swallowed, so callers never see it; if add throws, no event is sent.
                store.add(location);
                notifyLocation(context, location);
            } catch (Exception e) {
                KitLocateCore.getInstance().logError(context, "14", e);
            } finally {
                this.lock.unlock();
            }
        } finally {
            this.outerLock.unlock();
        }
    }

    protected LocationSources snapshotFor(StorageAccessor accessor) {
        this.lock.lock();
        try {
            // The migration and the possible reset below act on this new instance built from the
            // store, not on the store field itself.
            LocationSources out = new LocationSources(this.store);
            PreferenceMigrator.migrate(accessor, out);
            if (LocationCacheManager.getInstance().isStubLocationValid(accessor)) {
                // When the stub check passes and the accessor returns a location for key 3009,
                // both its dates are set to now and it becomes the only entry; a null result
                // leaves the migrated instance as it is.
                KLLocationValue lkg = accessor.getLocation(3009L, null);
                if (lkg != null) {
                    lkg.setLocationDate(new Date());
                    lkg.setUpdateDate(new Date());
                    out.reset();
                    out.add(lkg);
                }
            }
            return out;
        } finally {
            this.lock.unlock();
        }
    }

    public void clearStore() {
        this.lock.lock();
        try {
            this.store.reset();
        } finally {
            this.lock.unlock();
        }
    }
}
