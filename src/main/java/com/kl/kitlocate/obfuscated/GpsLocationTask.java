/*
 * A location task that uses only GPS. onServiceActivated records a start time, clears the location
 * cache and creates the waiter. fetchLocation requests GPS updates and, after an optional initial
 * delay, polls the cache for a location since that start time. A listener wakes the poll early on
 * each GPS fix, and polling ends when a location is found, the timeout passes or the task stops.
 * onServiceReleased stops the waiter. fetchLocation depends on activation having created
 * gpsWaiter.
 */
package com.kl.kitlocate.obfuscated;

import android.app.Service;
import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.TimeUnit;

public class GpsLocationTask extends BaseLocationTask {
    private static final String TAG = GpsLocationTask.class.getSimpleName() + ": ";
    /**
     * Set at activation rather than at each fetch, so any fix since the service activated counts.
     */
    private long startTime;
    private final EventListener gpsListener = new EventListener() {
        @Override
        public void onEvent(Context context, Events.EventType eventType, EventPayload eventPayload) {
            KLLocationValue location = ((LocationFoundPayload) eventPayload).getLocation();
            // Locations from other providers do not wake the polling loop.
            if (location.isProviderGPS()) {
                signalStart();
            }
        }
    };
    private LocationWaiter gpsWaiter = null;

    @Override
    protected boolean isSufficientResult(Context context, StorageAccessor prefs, boolean requireResult, FeatureParams params) {
        return params.isCritical();
    }

    @Override
    protected void onServiceActivated(Service context, StorageAccessor prefs) {
        startTime = Clock.getInstance().getCurrentTime();
        LocationCacheManager.getInstance().getCache().clearStore();
        if (gpsWaiter == null) {
            gpsWaiter = new LocationWaiter();
        }
    }

    @Override
    protected void onServiceReleased(Service context) {
        gpsWaiter.stopAll(context);
        gpsWaiter = null;
    }

    @Override
    protected TaskOutcome fetchLocation(Service context, StorageAccessor prefs, LocationMode mode, FeatureParams params, boolean requireLocation) throws InterruptedException {
        KLLocationValue location = null;
        long stepStartTime = Clock.getInstance().getCurrentTime();
        long timeout = prefs.getLongConfig(KLConstants.GPS_WAIT_TIMEOUT);
        long gpsDelay = prefs.getLongConfig(KLConstants.GPS_INITIAL_DELAY);
        // The returned update interval also serves as the polling interval below.
        long frequency = gpsWaiter.requestUpdates(context, prefs, false, true, false, false);
        if (gpsDelay > 0) {
            awaitStartSignal(gpsDelay, TimeUnit.MILLISECONDS);
        }
        Dispatcher.getInstance(context).addAppListener(gpsListener, Events.EventType.NEW_LOCATION_ARRIVED);
        try {
            while (getRunning()) {
                location = LocationCacheManager.getInstance().getCachedLocation(context, prefs, startTime);
                // For example, with a timeout of 60000 ms, the loop stops 60 s after stepStartTime
                // even without a fix. The outcome is then NORMAL with whatever location the last
                // lookup returned.
                if (KLLocationValue.isLocationFound(location) || Clock.getInstance().hasElapsed(Clock.getInstance().getCurrentTime(), stepStartTime, timeout)) {
                    break;
                }
                awaitStartSignal(frequency, TimeUnit.MILLISECONDS);
            }
        } finally {
            // Also when an interrupt ends the wait, so the listener does not pile up.
            Dispatcher.getInstance(context).removeAppListener(gpsListener, Events.EventType.NEW_LOCATION_ARRIVED);
        }
        return new TaskOutcome(OutcomeKind.NORMAL, new LocationContext(mode, location, null));
    }
}
