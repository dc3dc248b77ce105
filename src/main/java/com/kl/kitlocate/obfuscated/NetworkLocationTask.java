/*
 * Gets a location through the network and/or GPS providers. A recent cached location is tried
 * first. Otherwise a listener is registered, the service moves to the foreground, updates are
 * requested, and the task waits in stages before reading the cached location since entry. The
 * listener wakes each wait through signalStart once the cache holds locations. The method returns
 * null when stopped, which BaseLocationTask turns into a plan with nothing scheduled.
 */
package com.kl.kitlocate.obfuscated;

import android.app.Service;
import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.TimeUnit;

public class NetworkLocationTask extends BaseLocationTask {
    private static final String TAG = NetworkLocationTask.class.getSimpleName() + ": ";
    private final EventListener providerListener = new EventListener() {
        @Override
        public void onEvent(Context context, Events.EventType eventType, EventPayload eventPayload) {
            // Wakes the wait only when the recent or filtered list has an entry and the full
            // location list is also non-empty.
            if ((LocationCacheManager.getInstance().getCache().getStore().getRecent().size() > 0 || LocationCacheManager.getInstance().getCache().getStore().getFiltered().size() > 0) && LocationCacheManager.getInstance().getCache().getStore().getAllLocations().size() > 0) {
                signalStart();
            }
        }
    };

    @Override
    protected boolean isSufficientResult(Context context, StorageAccessor prefs, boolean requireResult, FeatureParams params) {
        return params.isCritical();
    }

    @Override
    protected TaskOutcome fetchLocation(Service context, StorageAccessor prefs, LocationMode mode, FeatureParams params, boolean requireLocation) throws InterruptedException {
        KLLocationValue location = null;
        long locationStartTime = Clock.getInstance().getCurrentTime();
        // The recent-location shortcut is skipped when the params report a problem. When the
        // params ask for GPS, only a recent fix from GPS is accepted.
        if (prefs.getBooleanConfig(KLConstants.USE_RECENT_LOCATION) && !params.hasProblem()) {
            KLLocationValue recentLocation = LocationCacheManager.getInstance().getRecentLocation(context, prefs, !requireLocation, false);
            if (KLLocationValue.isLocationFound(recentLocation) && (!params.isGps() || recentLocation.isProviderGPS())) {
                location = recentLocation;
            }
        }
        if (!KLLocationValue.isLocationFound(location)) {
            if (prefs.getBooleanConfig(KLConstants.CLEAR_LOCATION_CACHE)) {
                LocationCacheManager.getInstance().getCache().clearStore();
            }
            boolean useLocationWatcher = false;
            Dispatcher.getInstance(context).addAppListener(providerListener, Events.EventType.NEW_LOCATION_ARRIVED);
            KitLocateCore.getInstance().startServiceForeground(context);
            LocationWaiter waiter = new LocationWaiter();
            // Each provider is used only when both the params and the matching config allow it.
            boolean useGPS = params.isGps() && prefs.getBooleanConfig(KLConstants.USE_GPS_PROVIDER);
            long frequency = waiter.requestUpdates(context, prefs, params.isWifi() && prefs.getBooleanConfig(KLConstants.USE_NETWORK_PROVIDER), useGPS, params.isLong(), true);
            if (waiter.anyActive()) {
                boolean waitCompleted = false;
                // A frequency of 0 or less skips every wait and leaves useLocationWatcher false.
                // The location is then never read and stays null.
                if (frequency > 0) {
                    useLocationWatcher = true;
                    try {
                        // Returns true when the listener signalled before one update period
                        // passed.
                        waitCompleted = awaitStartSignal(frequency, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                // no signal yet and no GPS fix so far: wait one more period
                if (getRunning() && !waitCompleted && waiter.isGpsActive() && LocationCacheManager.getInstance().getCache().getStore().getAllLocations().size() == 0 && frequency > 0) {
                    try {
                        awaitStartSignal(frequency, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e2) {
                    }
                }
            }
            // Updates stop before the settle wait below, but the listener stays registered until
            // that wait ends.
            waiter.stopAll(context);
            if (getRunning() && useLocationWatcher) {
                // The final wait lasts the default feature time, and it is skipped when that time
                // is 0 or less.
                long awaitTime = FeatureParams.getDefaultTime(prefs);
                if (awaitTime > 0) {
                    try {
                        awaitStartSignal(awaitTime, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e3) {
                    }
                }
            }
            Dispatcher.getInstance(context).removeAppListener(providerListener, Events.EventType.NEW_LOCATION_ARRIVED);
            if (getRunning() && useLocationWatcher) {
                // The lookup uses the time taken at entry and runs only when an update period was
                // actually waited.
                location = LocationCacheManager.getInstance().getLocationSince(context, prefs, locationStartTime);
            }
        }
        if (getRunning()) {
            return new TaskOutcome(OutcomeKind.NORMAL, new LocationContext(mode, location, null));
        } else {
            return null;
        }
    }
}
