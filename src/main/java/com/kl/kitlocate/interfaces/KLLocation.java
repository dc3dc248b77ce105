package com.kl.kitlocate.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.obfuscated.ConfigFlag;
import com.kl.kitlocate.obfuscated.ConfigKey;
import com.kl.kitlocate.obfuscated.GeofenceDetection;
import com.kl.kitlocate.obfuscated.KitLocateCore;
import com.kl.kitlocate.obfuscated.PeriodicFeature;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLAddRemoveGeofenceResponse;
import com.kl.kitlocate.utilities.interfaces.IKLGeofenceResponse;
import com.kl.kitlocate.utilities.interfaces.IKLPeriodicResponse;

/**
 * Geofences and periodic location. Like every call that changes KitLocate's state, these run in
 * order on KitLocate's own thread.
 */
@KitLocateInterface
public class KLLocation {

    /**
     * How KitLocate may use GPS: only while the screen is off (HIDE, and HIDE_SOFT also while it
     * is locked), when asked for or without network (SMART, with the same hiding variants), or
     * always.
     */
    @KitLocateInterface
    public enum UseType {
        HIDE, HIDE_SOFT, SMART_HIDE, SMART_SOFT_HIDE, SMART, ALWAYS;

        /**
         * The app's setting, else the server's default, else the compiled default.
         */
        public static UseType getFromDB(final StorageAccessor settings, final ConfigKey<String> key, final ConfigFlag<String> defaultType) {
            String name = settings.getStringPref(key);
            if (name == null) {
                name = settings.getStringConfig(defaultType);
            }
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                return valueOf(defaultType.getDefaultValue());
            }
        }
    }

    /**
     * How soon KitLocate responds to a change of location: the time between location checks.
     */
    @KitLocateInterface
    public enum ResponseTime {
        FAST(60f), NORMAL(300f), SLOW(900f);

        private final float seconds;

        ResponseTime(final float seconds) {
            this.seconds = seconds;
        }

        public static ResponseTime getFromDB(final StorageAccessor settings) {
            String name = settings.getStringPref(KLConstants.RESPONSE_TIME);
            if (name != null) {
                try {
                    return valueOf(name);
                } catch (IllegalArgumentException ignored) {
                }
            }
            return NORMAL;
        }

        public float getResponseTimeInSeconds(final StorageAccessor settings) {
            return seconds;
        }
    }

    /**
     * Stores the geofence; the response gets success or fail with it.
     */
    @KitLocateInterface
    public static void addGeofence(final Context context, final KLGeofence geofence, final IKLAddRemoveGeofenceResponse response) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                KitLocateCore.getInstance().addGeofence(context, geofence, response);
            }
        }, "addGeofence");
    }

    @KitLocateInterface
    public static void removeGeofence(final Context context, final KLGeofence geofence, final IKLAddRemoveGeofenceResponse response) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                KitLocateCore.getInstance().removeGeofence(context, geofence, response);
            }
        }, "removeGeofence");
    }

    /**
     * Starts reporting geofence entries and exits, to the given class (which may be null) and to
     * the static methods of the callback class given at init.
     */
    @KitLocateInterface
    public static void registerGeofenceDetection(final Context context, final Class<? extends IKLGeofenceResponse> responseClass) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                GeofenceDetection.getInstance().enable(context, true, responseClass);
            }
        }, "registerGeofenceDetection");
    }

    @KitLocateInterface
    public static void unregisterGeofenceDetection(final Context context) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                GeofenceDetection.getInstance().disable(new StorageAccessor(context), true);
            }
        }, "unregisterGeofenceDetection");
    }

    /**
     * Starts reporting the location each time the given milliseconds pass or the device moves
     * the given meters; a negative trigger takes the configured default.
     */
    @KitLocateInterface
    public static void registerPeriodicLocation(final Context context, final long timeTriggerInMilliseconds, final float distanceTriggerInMeters, final Class<? extends IKLPeriodicResponse> responseClass) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                StorageAccessor storage = new StorageAccessor(context);
                storage.setLongPref(KLConstants.PERIODIC_TIME_TRIGGER, timeTriggerInMilliseconds);
                storage.setFloatPref(KLConstants.PERIODIC_DISTANCE_TRIGGER, distanceTriggerInMeters);
                PeriodicFeature.getInstance().enable(context, true, responseClass);
            }
        }, "registerPeriodicLocation");
    }

    @KitLocateInterface
    public static void unregisterPeriodicLocation(final Context context) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                PeriodicFeature.getInstance().disable(new StorageAccessor(context), true);
            }
        }, "unregisterPeriodicLocation");
    }
}
