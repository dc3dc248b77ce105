/*
 * Registers GPS location updates for a callback. When asked to, it also attaches a screen-state
 * listener that removes those updates once the screen turns off. The map links each callback to
 * its single screen listener, and the synchronized methods guard that map. stopLocationUpdates
 * detaches only the listener. The remaining methods read the stored GPS use type to decide whether
 * GPS may be used, whether its use is hidden, and whether it should run given the screen, the
 * request and network availability.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.kl.kitlocate.interfaces.KLApplication;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.shared.KLConstants;

import java.util.HashMap;
import java.util.Map;

public final class LocationUpdateManager {
    private static final String TAG = LocationUpdateManager.class.getSimpleName() + ": ";
    private static LocationUpdateManager instance = null;

    /**
     * Holds at most one screen listener per callback, and is used only inside the synchronized
     * methods.
     */
    private final Map<LocationCallback, EventListener> listeners = new HashMap<LocationCallback, EventListener>();

    public synchronized static LocationUpdateManager getInstance() {
        if (instance == null) {
            instance = new LocationUpdateManager();
        }
        return instance;
    }

    private LocationUpdateManager() {
    }

    public synchronized void startLocationUpdates(final Context context, final LocationManager manager, long minimum_time, float location_change_regards_request,
                                                  final LocationCallback listener, Looper myLooper, boolean locationChangeAware) {
        // GPS updates are requested on every call, including for a callback that is already
        // registered.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minimum_time, location_change_regards_request, listener, myLooper);
        if (locationChangeAware) {
            // A second screen-aware call for the same callback adds no further listener.
            if (listeners.get(listener) == null) {
                EventListener locationReceived = new EventListener() {

                    @Override
                    public void onEvent(Context context, Events.EventType event_type, EventPayload payload) {
                        switch (event_type) {
                            case SCREEN_STATE_CHANGED:
                                // Only a screen-off event acts. Screen-on events are ignored, and
                                // the listener stays registered for later events.
                                if (!((ScreenStateEvent) payload).isScreenOn()) {
                                    removeLocationUpdates(manager, listener);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                };
                listeners.put(listener, locationReceived);
                Dispatcher.getInstance(context).addAppListener(locationReceived, Events.EventType.SCREEN_STATE_CHANGED);
            }
        } else {
            // A call that is not screen-aware removes any earlier screen listener for this
            // callback, but keeps the GPS request just made.
            stopLocationUpdates(context, listener);
        }
    }

    /**
     * Detaches the screen listener only. Updates already requested from the LocationManager stay
     * active.
     */
    public synchronized void stopLocationUpdates(Context context, LocationCallback listener) {
        if (listeners.get(listener) != null) {
            Dispatcher.getInstance(context).removeAppListener(listeners.get(listener), Events.EventType.SCREEN_STATE_CHANGED);
            listeners.remove(listener);
        }
    }

    private synchronized void removeLocationUpdates(LocationManager manager, LocationCallback listener) {
        manager.removeUpdates(listener);
    }

    /**
     * True for the four hide types and false for every other type.
     */
    public boolean isHidden(final StorageAccessor settings) {
        switch (KLLocation.UseType.getFromDB(settings, KLConstants.GPS_USE_TYPE, KLConstants.GPS_USE_TYPE_DEFAULT)) {
            case HIDE:
                return true;
            case HIDE_SOFT:
                return true;
            case SMART_HIDE:
                return true;
            case SMART_SOFT_HIDE:
                return true;
            default:
                return false;
        }
    }

    private KLLocation.UseType getUseType(final StorageAccessor settings) {
        return KLLocation.UseType.getFromDB(settings, KLConstants.GPS_USE_TYPE, KLConstants.GPS_USE_TYPE_DEFAULT);
    }

    /**
     * Six use types allow GPS. Any other stored type gives false.
     */
    public boolean isUseAllowed(final StorageAccessor settings) {
        final KLLocation.UseType useType = getUseType(settings);
        switch (useType) {
            case HIDE:
            case HIDE_SOFT:
            case SMART_HIDE:
            case SMART_SOFT_HIDE:
            case SMART:
            case ALWAYS:
                return true;
            default:
                return false;
        }
    }

    /**
     * The hide types use GPS only while the screen is off, with the soft variants passing true to
     * isScreenOff. The smart types also require a request or missing network. For example, SMART
     * with no request and network available gives false, and with network unavailable gives true.
     * SMART_SOFT_HIDE also records which of the two reasons applied.
     */
    public boolean shouldUseGps(final Context context, final StorageAccessor settings, final boolean requested, final boolean network_available) {
        final KLLocation.UseType useType = getUseType(settings);
        boolean result = false;
        switch (useType) {
            case HIDE:
                result = KLApplication.isScreenOff(context, false);
                break;
            case HIDE_SOFT:
                result = KLApplication.isScreenOff(context, true);
                break;
            case SMART_HIDE:
                if (KLApplication.isScreenOff(context, false)) {
                    result = requested || !network_available;
                }
                break;
            case SMART_SOFT_HIDE:
                if (KLApplication.isScreenOff(context, true)) {
                    if (requested) {
                        settings.saveStatisticSingle("FORCE_GPS", "isUse(SMART_SOFT_HIDE) - Requested", KLConstants.FORCE_GPS_STATISTIC);
                        result = true;
                    } else if (!network_available) {
                        settings.saveStatisticSingle("FORCE_GPS", "isUse(SMART_SOFT_HIDE) - No network", KLConstants.FORCE_GPS_STATISTIC);
                        result = true;
                    }
                }
                break;
            case SMART:
                result = requested || !network_available;
                break;
            case ALWAYS:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }
}
