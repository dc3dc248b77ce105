/*
 * Delivers a periodic location callback when a distance trigger, a time trigger, or both call for
 * it. The last reported location is kept in location slot 3000 and its time in a preference. Each
 * location iteration measures distance and elapsed time against those references and weighs the
 * results with the idle state. On a report it refreshes both references and sends the callback.
 * The returned params carry the delay until the next due time. Disabling or resetting clears the
 * references, so the next decision starts over.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

public class PeriodicFeature extends FeatureBase {

    private static PeriodicFeature instance = null;

    private PeriodicFeature() {
    }

    public static synchronized PeriodicFeature getInstance() {
        if (PeriodicFeature.instance == null) {
            PeriodicFeature.instance = new PeriodicFeature();
        }
        return PeriodicFeature.instance;
    }

    @Override
    public String getTag() {
        return "FeaturePeriodic: ";
    }

    @Override
    public FeatureType getFeatureType() {
        return FeatureType.PERIODIC;
    }

    @Override
    public ConfigKey<String> getResultKey() {
        return KLConstants.PERIODIC_RESULT;
    }

    @Override
    public ConfigKey<String> getCallbackNameKey() {
        return KLConstants.PERIODIC_CALLBACK_NAME;
    }

    @Override
    public ConfigKey<FlagState> getEnabledKey() {
        return KLConstants.PERIODIC_ENABLED;
    }

    @Override
    protected void onEnable(Context context, boolean isNewFlag) {
        enableCommon(context, isNewFlag, "FUN_PERIODIC");
    }

    @Override
    protected void onDisable(StorageAccessor storage, boolean isNewFlag) {
        disableCommon(storage, isNewFlag, "FUN_PERIODIC");
        setPeriodicDelay(storage);
        // Reset triggers
        storage.removeKey(KLConstants.PERIODIC_DISTANCE_TRIGGER);
        storage.removeKey(KLConstants.PERIODIC_TIME_TRIGGER);
        storage.getValuePref(KLConstants.PERIODIC_IDLE_STATE);
    }

    /**
     * Removes the last report time and the stored reference location, the two inputs to the time
     * and distance checks.
     */
    private void setPeriodicDelay(StorageAccessor storage) {
        // Reset timing
        storage.removeKey(KLConstants.PERIODIC_LAST_REQUEST_TIME);
        // Clear last requested location
        storage.deleteLocation(3000L);
    }

    @Override
    public void reset(Context context) {
        setPeriodicDelay(new StorageAccessor(context));
    }

    @Override
    public FeatureParams handleLocation(Context context, StorageAccessor storage, FeatureContext featureContext, long lastLocationTimeFromBatteryLevel) {
        // Overrides the base handler, so a missing location does not stop the iteration. The last
        // known location, or an empty value, is used instead, and a problem is flagged.
        final FeatureParams params = new FeatureParams("FeaturePeriodic: ", getFeatureType());

        KLLocationValue location = featureContext.getSnapshot().getLocation();
        if (!KLLocationValue.isLocationFound(location)) {
            if (KLLocationValue.isLocationFound(featureContext.getLastLocation())) {
                location = featureContext.getLastLocation();
            } else {
                location = new KLLocationValue();
            }
            params.reportProblem(storage, "Periodic - No location");
        } else {
            final float rule = storage.getFloatConfig(KLConstants.PERIODIC_MAX_ACCURACY);
            // A positive accuracy limit flags a problem for a coarse fix, but that location is
            // still used in the checks below.
            if (rule > 0) {
                if (location.getAccuracyInMeters(context, false) > rule) {
                    params.reportProblem(storage, "Periodic - Bad accuracy");
                }
            }
        }

        long timeTrigger = storage.getLongPref(KLConstants.PERIODIC_TIME_TRIGGER);
        // A negative stored trigger falls back to the configured default interval, converted from
        // seconds to milliseconds.
        if (timeTrigger < 0) {
            timeTrigger = GeoMath.secondsToMillis(storage.getFloatConfig(KLConstants.PERIODIC_DEFAULT_INTERVAL));
        }


        float distanceTrigger = storage.getFloatPref(KLConstants.PERIODIC_DISTANCE_TRIGGER);
        if (distanceTrigger < 0) {
            distanceTrigger = storage.getFloatConfig(KLConstants.PERIODIC_DEFAULT_DISTANCE);
        }

        final FlagState logState = storage.getValuePref(KLConstants.PERIODIC_LOG_CALCULATION);
        final boolean log;
        if (logState.isDefault()) {
            log = storage.getBooleanConfig(KLConstants.PERIODIC_LOG_CALCULATION_DEFAULT);
        } else {
            log = logState.getValue();
        }

        // Check if we've changed location too much
        boolean reportLocationByDistance = false;
        boolean waitingForDistanceDelay = false;
        final KLLocationValue lastRequestLocation = storage.getLocation(3000L, null);
        // A distance trigger still negative after the default turns off the distance check, which
        // is marked by waitingForDistanceDelay. A trigger of 0 reports on any distance above zero.
        if (distanceTrigger < 0) {
            waitingForDistanceDelay = true;
        } else if (KLLocationValue.isLocationFound(location)) {
            if (KLLocationValue.isLocationFound(lastRequestLocation)) {
                final float diff = GeoMath.distanceWithAccuracy(context, location, lastRequestLocation, true, true);
                if (diff > distanceTrigger) {
                    reportLocationByDistance = true;
                } else if (featureContext.isLocationUpdated()) {
                    // A new fix that did not move far enough can still count. With the
                    // half-distance check on, a better location within half the trigger, such as
                    // 250 for a trigger of 500, is reported. With it off, a better location only
                    // replaces the reference.
                    if (storage.getBooleanConfig(KLConstants.PERIODIC_HALF_DISTANCE_CHECK)) {
                        // A better location within half the distance filter is also reported
                        final float distance = distanceTrigger / 2;
                        if (LocationAlertDialog.isBetterLocationWithMinAccuracy(context, storage, lastRequestLocation, location, distance)) {
                            reportLocationByDistance = true;
                        }
                    } else {
                        if (LocationAlertDialog.isBetterLocation(context, storage, lastRequestLocation, location)) {
                            // Keep the better location as the reference
                            storage.updateLocation(3000L, location);
                        }
                    }
                }
            } else {
                // With no reference location yet, the found location is reported by distance.
                reportLocationByDistance = true;
            }
        }

        // Check time
        boolean reportLocationByTime = false;
        long timeAfterTimePast = 0;
        boolean waitingForTimeDelay = false;
        final long timeOldLocation;
        // A trigger of 0 or less turns off the time check. With no recorded last report, the time
        // check is due at once.
        if (timeTrigger > 0) {
            timeOldLocation = storage.getLongPref(KLConstants.PERIODIC_LAST_REQUEST_TIME);
            if (timeOldLocation > 0) {
                timeAfterTimePast = Clock.getInstance().getTimeLeft(Clock.getInstance().getCurrentTime(), timeOldLocation, timeTrigger);
                // A positive remainder becomes the next location delay; zero or less means the
                // interval has passed.
                if (timeAfterTimePast <= 0) {
                    reportLocationByTime = true;
                } else {
                    params.setLocationTime(timeAfterTimePast);
                    if (log) {
                        params.requestCritical(storage, "Periodic to next call " + timeAfterTimePast);
                    }
                }
            } else {
                reportLocationByTime = true;
            }
        } else {
            waitingForTimeDelay = true;
            timeOldLocation = 0;
        }

        // Decide if its time for a request
        boolean reportLocation = false;
        boolean checkForIdle = false;
        // Both checks due reports, and one check due with the other turned off also reports. One
        // check due while the other is on but not yet due defers to the idle state. Both checks
        // turned off reports on every iteration. Example: with a distance trigger of 500, a move
        // of 600 and the time check on but not due, the decision goes to the idle check.
        if (reportLocationByDistance) {
            if (reportLocationByTime) {
                reportLocation = true;
            } else if (waitingForTimeDelay) {
                reportLocation = true;
            } else {
                checkForIdle = true;
            }
        } else if (reportLocationByTime) {
            if (waitingForDistanceDelay) {
                reportLocation = true;
            } else {
                checkForIdle = true;
            }
        } else if (waitingForTimeDelay && waitingForDistanceDelay) {
            reportLocation = true;
        }

        if (checkForIdle) { // Check the idle state
            final boolean idleMode = storage.getBooleanConfig(KLConstants.PERIODIC_IDLE_MODE);
            // Reports unless the idle state is set. An unset idle state takes its value from the
            // PERIODIC_IDLE_MODE config.
            reportLocation = !storage.getValuePref(KLConstants.PERIODIC_IDLE_STATE.withDefault(FlagState.fromFlags(idleMode, true))).getValue();
        }

        if (reportLocation) {
            // The time and location are recorded before the callback, so the next iteration
            // measures from this report.
            storage.setLongPref(KLConstants.PERIODIC_LAST_REQUEST_TIME, Clock.getInstance().getCurrentTime());
            storage.updateLocation(3000L, location);
            CallbackDispatcher.sendPeriodicLocation(context, location, getResultKey());
            // New delay (Original delay) exist
            if (timeTrigger > 0) {
                // After a report the next delay is the full trigger interval.
                params.setLocationTime(timeTrigger);
                if (log) {
                    params.requestCritical(storage, "Periodic time requested " + timeTrigger);
                }
            }
        } else if ((timeTrigger > 0) && !reportLocationByTime && (timeOldLocation > 0)) {
            // Time trigger exists but no request was made
            timeAfterTimePast = timeTrigger - (Clock.getInstance().getCurrentTime() - timeOldLocation);
            // The remaining wait is the trigger minus the time since the last report. A 60000
            // trigger with the last report 20000 ago gives 40000, which replaces the delay set
            // from getTimeLeft above.
            params.setLocationTime(timeAfterTimePast);
            if (log) {
                params.requestCritical(storage, "Periodic time calculated " + timeAfterTimePast);
            }
        }

        return params;
    }
}
