/*
 * Starts and stops location requests on the platform network and GPS providers and a Google Play
 * provider, and reports how long a caller should wait for a fix. requestUpdates checks
 * permissions, registers LocationCallback listeners on providers that are enabled and allowed,
 * asks canUseProvider whether to start the Google Play provider, and returns a wait time read from
 * stored config. stopAll undoes this and releases any holds counted along the way. Both are
 * synchronized on the instance and share the listener, provider, active-flag and holdCount fields,
 * and static helpers report provider state and manage passive broadcast updates.
 */
package com.kl.kitlocate.obfuscated;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.receivers.KLBroadcastReceiver;
import com.kl.kitlocate.shared.KLConstants;

public class LocationWaiter {

    /**
     * Result of a provider check: available means the LocationManager knows the provider, enabled
     * means it is switched on; both stay false if a permission, feature or lookup step fails.
     */
    public static class ProviderState {
        private boolean available = false;
        private boolean enabled = false;

        private ProviderState(boolean available, boolean enabled) {
            this.available = available;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    private GooglePlayLocationProvider playProvider = null;
    private boolean gpsActive = false;
    private boolean networkActive = false;
    private boolean googlePlayActive = false;
    /**
     * Counts holds taken in requestUpdates when forceChanged is true; stopAll passes the total to
     * releaseHold and resets it.
     */
    private int holdCount = 0;
    private LocationCallback gpsListener = null;
    private LocationCallback networkListener = null;

    public boolean isGpsActive() {
        return gpsActive;
    }

    public boolean isNetworkActive() {
        return networkActive;
    }

    public boolean isGooglePlayActive() {
        return googlePlayActive;
    }

    public boolean anyActive() {
        return isNetworkActive() || isGpsActive() || isGooglePlayActive();
    }

    public LocationWaiter() {
        this.googlePlayActive = false;
    }

    public synchronized void stopAll(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Listeners are removed only when both the listener and the LocationManager exist, but
        // every active flag is cleared regardless, so anyActive returns false after stopAll. The
        // GPS listener is also handed to LocationUpdateManager, which started it.
        if ((gpsListener != null) && (locationManager != null)) {
            locationManager.removeUpdates(gpsListener);
            LocationUpdateManager.getInstance().stopLocationUpdates(context, gpsListener);
            gpsListener = null;
        }
        gpsActive = false;
        if ((networkListener != null) && (locationManager != null)) {
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }
        networkActive = false;
        if (playProvider != null) {
            playProvider.stop();
            playProvider = null;
        }
        googlePlayActive = false;
        if (holdCount > 0) {
            DeviceIdentifier.getInstance().releaseHold(context, holdCount);
        }
        holdCount = 0;
    }

    interface LocationFilter {
        boolean accept(KLLocationValue loc);
    }

    /**
     * Passing null makes the check look up the LocationManager itself.
     */
    public static ProviderState getGpsState(Context context) {
        return checkGpsProvider(context, null);
    }

    private static ProviderState checkGpsProvider(Context context, LocationManager locationManager) {
        ProviderState state = new ProviderState(false, false);
        // Requires fine-location permission and the gps hardware feature; if either is missing,
        // the state stays all false and no user-enabled state is recorded.
        if (KitLocateCore.getInstance().checkPermissionAndRecord(context, "android.permission.ACCESS_FINE_LOCATION", KLConstants.FINE_LOCATION_PERMISSION_FLAG, "ACCESS_FINE_LOCATION")) {
            if (context.getPackageManager().hasSystemFeature("android.hardware.location.gps")) {
                boolean gpsError = false;
                try {
                    if (locationManager == null) {
                        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    }
                    if (locationManager != null && locationManager.getProvider("gps") != null) {
                        state.available = true;
                        state.enabled = locationManager.isProviderEnabled("gps");
                    }
                } catch (Throwable e) {
                    KitLocateCore.getInstance().logError(context, "147", e);
                    gpsError = true;
                }
                // The user-enabled GPS state is recorded only when the lookup did not throw; a
                // Throwable is logged under "147" and keeps whatever fields were already set.
                if (!gpsError) {
                    KitLocateCore.getInstance().recordPermissionState(context, "PER_USER_ENABLED_GPS", KLConstants.USER_ENABLED_GPS_FLAG, false);
                }
            }
        }
        return state;
    }

    public static ProviderState getNetworkState(Context context) {
        return checkNetworkProvider(context, null);
    }

    private static ProviderState checkNetworkProvider(Context context, LocationManager locationManager) {
        ProviderState state = new ProviderState(false, false);
        // Same pattern as the GPS check, but needs only coarse permission and has no hardware
        // feature test; a Throwable is logged under "146".
        if (KitLocateCore.getInstance().checkPermissionAndRecord(context, "android.permission.ACCESS_COARSE_LOCATION", KLConstants.COARSE_LOCATION_PERMISSION_FLAG, "ACCESS_COARSE_LOCATION")) {
            boolean networkError = false;
            try {
                if (locationManager == null) {
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }
                if (locationManager != null && locationManager.getProvider("network") != null) {
                    state.available = true;
                    state.enabled = locationManager.isProviderEnabled("network");
                }
            } catch (Throwable e) {
                KitLocateCore.getInstance().logError(context, "146", e);
                networkError = true;
            }
            if (!networkError) {
                KitLocateCore.getInstance().recordPermissionState(context, "PER_USER_ENABLED_NETWORK", KLConstants.USER_ENABLED_NETWORK_FLAG, false);
            }
        }
        return state;
    }

    public static void removeBroadcastUpdates(Context context) {
        // The received flag is cleared even when passive broadcast updates are off and nothing is
        // unregistered.
        BroadcastHandler.getInstance().clearLocationReceived();
        if (KLConstants.PASSIVE_BROADCAST_UPDATES) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Builds the same broadcast PendingIntent as requestPassiveUpdates (request code 0,
            // same receiver), so removeUpdates matches the registration made there.
            PendingIntent piLocationUpdate = PendingIntent.getBroadcast(context, 0, new Intent(context, KLBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            if (piLocationUpdate != null) {
                locationManager.removeUpdates(piLocationUpdate);
            }
        }
    }

    /**
     * Registers for passive provider updates with zero minimum time and distance, delivered to
     * KLBroadcastReceiver; unlike removeBroadcastUpdates it does not check
     * PASSIVE_BROADCAST_UPDATES.
     */
    public static void requestPassiveUpdates(Context context) {
        BroadcastHandler.getInstance().clearLocationReceived();
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates("passive", 0, 0.0f, PendingIntent.getBroadcast(context, 0, new Intent(context, KLBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public synchronized long requestUpdates(Context context, StorageAccessor kitlocateStorage, boolean oneTimeLocation, boolean forceGPS, boolean requestBackup, boolean fastRefresh) {
        boolean hasFineLoc = KitLocateCore.getInstance().checkPermissionAndRecord(context, "android.permission.ACCESS_FINE_LOCATION", KLConstants.FINE_LOCATION_PERMISSION_FLAG, "ACCESS_FINE_LOCATION");
        boolean hasCoarseLoc = KitLocateCore.getInstance().checkPermissionAndRecord(context, "android.permission.ACCESS_COARSE_LOCATION", KLConstants.COARSE_LOCATION_PERMISSION_FLAG, "ACCESS_COARSE_LOCATION");
        // Reads and clears the flag set by LocationCallback; canUseProvider uses it in its
        // requiresGpsAccess rule.
        boolean updatePending = LocationCallback.consumeUpdatePending();
        final boolean startBg = ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(context, KLConstants.GPS_ENABLED_KEY);
        SessionMarker sessionMarker = new SessionMarker();
        // forceChanged starts as oneTimeLocation and may be replaced by resolveHold; when true it
        // adds a hold for stopAll to release.
        boolean forceChanged = oneTimeLocation;
        if (hasFineLoc || hasCoarseLoc) {
            LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Network path: the provider must be enabled both here and in checkNetworkProvider,
            // which also records state. The listener is reused across calls, and a failed
            // registration is logged under "187" without setting networkActive.
            if (hasCoarseLoc && mgr != null && mgr.isProviderEnabled("network")) {
                ProviderState networkProvider = checkNetworkProvider(context, mgr);
                if (networkProvider.enabled) {
                    if (fastRefresh) {
                        forceChanged = DeviceIdentifier.getInstance().resolveHold(context, kitlocateStorage, forceChanged);
                    }
                    if (forceChanged) {
                        holdCount++;
                        DeviceIdentifier.getInstance().recordUsage(context, "LocationService");
                    }
                    if (networkListener == null) {
                        networkListener = new LocationCallback(context);
                    }
                    try {
                        mgr.requestLocationUpdates("network", 0, 0.0f, networkListener, context.getMainLooper());
                        networkActive = true;
                    } catch (Throwable e) {
                        KitLocateCore.getInstance().logError(context, "187", e);
                    }
                }
            }
            // GPS path runs only when the GPS_ENABLED config is on and fine permission is held.
            if (startBg && hasFineLoc && mgr != null) {
                ProviderState gpsProvider = checkGpsProvider(context, mgr);
                if (gpsProvider.enabled) {
                    // The GPS decision is taken at most once per request.
                    if (fastRefresh) {
                        forceGPS = LocationUpdateManager.getInstance().shouldUseGps(context, kitlocateStorage, forceGPS, networkActive);
                        // Clearing fastRefresh here also stops the Google Play branch below from
                        // calling shouldUseGps again.
                        fastRefresh = false;
                    }
                    if (forceGPS) {
                        try {
                            if (gpsListener == null) {
                                gpsListener = new LocationCallback(context);
                            }
                            // On success gpsActive is set and a FORCE_GPS statistic is saved; a
                            // Throwable is logged under "188" and leaves gpsActive unchanged.
                            LocationUpdateManager.getInstance().startLocationUpdates(context, mgr, 0, 0.0f, gpsListener, context.getMainLooper(), LocationUpdateManager.getInstance().isHidden(kitlocateStorage));
                            gpsActive = true;
                            kitlocateStorage.saveStatisticSingle("FORCE_GPS", "LocationService", KLConstants.FORCE_GPS_STATISTIC);
                        } catch (Throwable e) {
                            KitLocateCore.getInstance().logError(context, "188", e);
                        }
                    }
                }
            }
        }
        // A provider from an earlier call is reused; a new one is kept in playProvider only if
        // canUseProvider allows it.
        GooglePlayLocationProvider gmsProvider = playProvider != null ? playProvider : new GooglePlayLocationProvider(context);
        if (gmsProvider.isGooglePlayAvailable()) {
            KitLocateCore.getInstance().recordPermissionState(context, "PER_GOOGLE_PLAY_SERVICES", KLConstants.GOOGLE_PLAY_SERVICES_FLAG, true);
            // The filter accepts a cached location only if it came from Google Play services;
            // canUseProvider applies it in its usesLastKnownLocation rule.
            if (canUseProvider(context, kitlocateStorage, KLConstants.GOOGLE_PLAY_POLICY_KEY, hasFineLoc, hasCoarseLoc, oneTimeLocation, updatePending, new LocationFilter() {
                @Override
                public boolean accept(KLLocationValue loc) {
                    return loc.isProviderGooglePlayServices();
                }
            })) {
                if (fastRefresh) {
                    forceGPS = LocationUpdateManager.getInstance().shouldUseGps(context, kitlocateStorage, forceGPS, true);
                }
                playProvider = gmsProvider;
                // GPS is requested from Google Play only when both forceGPS and the GPS_ENABLED
                // config are true.
                playProvider.start(forceGPS && startBg);
                googlePlayActive = true;
            }
        } else {
            KitLocateCore.getInstance().updateStateFlag(context, "PER_GOOGLE_PLAY_SERVICES", KLConstants.GOOGLE_PLAY_SERVICES_FLAG, false, KLConstants.GOOGLE_PLAY_MISSING_CATEGORY, KLConstants.GOOGLE_PLAY_MISSING_CODE, "1", "not available");
        }
        // Wait time: the GPS wait if forceGPS is true, even when no GPS listener was started;
        // otherwise the network wait if the network or Google Play provider is active, else -1.
        // Example: a network wait of 10000 with requestBackup gives 20000, while -1 is never
        // doubled.
        long delay = -1;
        if (forceGPS) {
            sessionMarker.mark(context, true);
            delay = kitlocateStorage.getLongConfig(KLConstants.GPS_LOCATION_WAIT);
        } else if (networkActive) {
            delay = kitlocateStorage.getLongConfig(KLConstants.NETWORK_LOCATION_WAIT);
        } else if (googlePlayActive) {
            delay = kitlocateStorage.getLongConfig(KLConstants.NETWORK_LOCATION_WAIT);
        }
        if (requestBackup && delay > 0) {
            delay *= 2;
        }
        // The statistic records the delay and every decision input, and is saved whatever the
        // outcome.
        kitlocateStorage.saveStatisticWithCheck("HB_LOCATION_MANAGER", new String[]{String.valueOf(delay), String.valueOf(forceGPS), String.valueOf(forceChanged), String.valueOf(networkActive), String.valueOf(googlePlayActive), String.valueOf(requestBackup)}, KLConstants.HB_LOCATION_MANAGER_STATISTIC);
        return delay;
    }

    /**
     * Checks the policy rules in a fixed order and returns true at the first rule that allows the
     * provider, so earlier rules short-circuit later ones. Without any location permission, only
     * isSkippedWithoutPermission decides.
     */
    private boolean canUseProvider(Context context, StorageAccessor kitlocateStorage, ConfigFlag<Integer> flagKey, boolean hasFineLoc, boolean hasCoarseLoc, boolean useCached, boolean updatePending, LocationFilter filter) {
        ProviderPolicy policy = new ProviderPolicy(kitlocateStorage.getIntConfig(flagKey));
        if (policy.isAlwaysAllowed()) {
            return true;
        }
        if (!hasFineLoc && !hasCoarseLoc) {
            return policy.isSkippedWithoutPermission();
        }
        if (policy.requiresFreshLocation() && !gpsActive && !networkActive) {
            return true;
        }
        // Fallback rules apply only when DeviceIdentifier does not report the device as blocked;
        // coarse fallback alone is enough, while GPS fallback also needs useCached, which carries
        // oneTimeLocation.
        if ((policy.allowsCoarseFallback() || policy.allowsGpsFallback()) && !DeviceIdentifier.getInstance().isBlocked(context)) {
            if (policy.allowsCoarseFallback()) {
                return true;
            }
            if (useCached && policy.allowsGpsFallback()) {
                return true;
            }
        }
        // Allowed when the policy requires GPS access and no LocationCallback fix arrived since
        // the previous consumeUpdatePending call.
        if (policy.requiresGpsAccess() && !updatePending) {
            return true;
        }
        // Both stored-location rules first need a found location from the cache manager; without
        // one the method falls through to false.
        if (policy.usesLastKnownLocation() || policy.usesStoredFallback()) {
            KLLocationValue location = LocationCacheManager.getInstance().requestLocation(kitlocateStorage, false);
            if (KLLocationValue.isLocationFound(location)) {
                if (policy.usesLastKnownLocation() && filter.accept(location)) {
                    return true;
                }
                if (policy.usesStoredFallback()) {
                    KLLocationValue lastLocation = LocationCacheManager.getLastLocation(context);
                    if (!KLLocationValue.isLocationFound(lastLocation)) {
                        return true;
                    }
                    // Stored fallback also allows the provider when the last location is missing
                    // or its accuracy in meters exceeds MAX_LAST_LOCATION_ACCURACY; a limit of
                    // zero or less turns the accuracy test off. Example: limit 50 and last
                    // accuracy 80 give true.
                    float accuracy = kitlocateStorage.getFloatConfig(KLConstants.MAX_LAST_LOCATION_ACCURACY);
                    if (accuracy > 0.0f && lastLocation.getAccuracyInMeters(context, false) > accuracy) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
