/*
 * Detects parking with a state machine kept as a string preference. An iteration in NONE moves to
 * WAITING_FOR_WALKING, which is kept only while the last location has a geofence nearby, and
 * meanwhile asks for motion sampling. Once walking is active, a found location is checked against
 * nearby geofences, and a parking callback is sent if it lies inside one. If no location is
 * available yet, the machine waits in WAITING_FOR_LOCATION until one arrives. Enabling or
 * disabling the feature also enables or disables the engine driving detection counter feature.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.List;

public class ParkingDetectionFeature extends FeatureBase {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String LOG_TAG = ParkingDetectionFeature.class.getSimpleName() + " :";

    /**
     * Lazy singleton; getInstance is synchronized so only one instance is created.
     */
    private static ParkingDetectionFeature instance = null;

    private ParkingDetectionFeature() {
    }

    public enum ParkingState {
        NONE, WAITING_FOR_WALKING, WAITING_FOR_LOCATION
    }

    public static synchronized ParkingDetectionFeature getInstance() {
        if (ParkingDetectionFeature.instance == null) {
            ParkingDetectionFeature.instance = new ParkingDetectionFeature();
        }
        return ParkingDetectionFeature.instance;
    }

    @Override
    public String getTag() {
        return LOG_TAG;
    }

    @Override
    public FeatureType getFeatureType() {
        return FeatureType.PARKING_DETECTION;
    }

    @Override
    public ConfigKey<String> getResultKey() {
        return KLConstants.PARKING_RESULT;
    }

    @Override
    public ConfigKey<String> getCallbackNameKey() {
        return KLConstants.PARKING_CALLBACK_NAME;
    }

    @Override
    public ConfigKey<FlagState> getEnabledKey() {
        return KLConstants.PARKING_ENABLED;
    }

    @Override
    protected void onEnable(Context context, boolean isNewFlag) {
        enableCommon(context, isNewFlag, "PARKING");
    }

    @Override
    protected void onDisable(StorageAccessor storage, boolean isNewFlag) {
        disableCommon(storage, isNewFlag, "PARKING");
    }

    @Override
    public void reset(Context context) {
        // Nothing to reset
    }

    @Override
    public List<CounterFeature> addDependencies(List<CounterFeature> counters) {
        // Ties engine driving detection to this feature, so enabling parking raises its counter
        // and disabling parking lowers it.
        counters.add(EngineDrivingDetection.getInstance());
        return counters;
    }

    // TODO - Add check for speed and driving before allowing parking - Currently will accept any movement
    @Override
    public FeatureParams iterate(Context context, StorageAccessor storage, FeatureContext featureContext, TriggerType trigger, long lastLocationTimeFromBatteryLevel) {
        // Returns null when the feature is disabled. Any exception is logged and the state is not
        // saved, which includes a missing or unknown stored state name that makes valueOf throw.
        // params starts empty and gains bits only in the walking and POI branches.
        FeatureParams params = null;
        try {
            if (isEnabled(storage)) {
                ParkingState nextState;
                params = new FeatureParams(LOG_TAG, getFeatureType());
                ParkingState currentState = ParkingState.valueOf(storage.getStringPref(KLConstants.PARKING_STATE));
                switch (currentState) {
                    case NONE: // Driving is evaluated but not yet required
                        if ((featureContext.getSnapshot().getMotionStates().get(KLMotionDetection.MotionFeature.DRIVING) == KLMotionDetection.MotionState.ACTIVE) && isNearPoi(storage, featureContext.getLastLocation())) {
                            nextState = ParkingState.WAITING_FOR_WALKING;
                        }
                        // Whatever the driving check above yields, NONE moves to
                        // WAITING_FOR_WALKING. The POI check after the switch sends it back to
                        // NONE when no geofence is near.
                        nextState = ParkingState.WAITING_FOR_WALKING;
                        break;
                    case WAITING_FOR_LOCATION:
                        // Keeps waiting until a location is found, then runs the inside-POI check
                        // and returns to NONE whatever that check yields.
                        if (KLLocationValue.isLocationFound(featureContext.getSnapshot().getLocation())) {
                            handleParkingLocation(context, featureContext.getSnapshot().getLocation());
                            nextState = ParkingState.NONE;
                        } else {
                            nextState = currentState;
                        }
                        break;
                    case WAITING_FOR_WALKING:
                        final KLMotionDetection.MotionState walkingState = featureContext.getSnapshot().getMotionStates().get(KLMotionDetection.MotionFeature.WALKING);
                        // With walking active, the parking location is checked at once if a
                        // location is available; otherwise the state waits for one.
                        if (walkingState == KLMotionDetection.MotionState.ACTIVE) {
                            if (KLLocationValue.isLocationFound(featureContext.getSnapshot().getLocation())) {
                                handleParkingLocation(context, featureContext.getSnapshot().getLocation());
                                nextState = ParkingState.NONE;
                            } else {
                                nextState = ParkingState.WAITING_FOR_LOCATION;
                            }
                        } else {
                            nextState = currentState;
                            // Still waiting for walking .. Warn if walking is not in a final state yet
                            if ((walkingState != null) && (!walkingState.isFinalState())) {
                                // Walking is reported but not yet final, so the iteration asks for
                                // a critical, avoid and GPS location. It also asks for a long one
                                // when the PARKING_SUSPECT_LONG config is on, and each request
                                // logs a statistic.
                                final String message = "Parking SUSPECT WALKING";
                                params.requestCritical(storage, message);
                                params.requestAvoid(storage, message);
                                params.requestGps(storage, message);
                                if (storage.getBooleanConfig(KLConstants.PARKING_SUSPECT_LONG)) {
                                    params.requestLong(storage, message);
                                }
                            }
                        }
                        break;
                    default:
                        nextState = currentState;
                        break;
                }

                // Keep waiting for walking only near a POI
                if (nextState == ParkingState.WAITING_FOR_WALKING) {
                    // Motion sampling is requested only while waiting for walking near a geofence,
                    // so the walk can be seen on a later iteration.
                    if (isNearPoi(storage, featureContext.getLastLocation())) {
                        params.requestMotion(storage, "Parking detection near POI");
                    } else {
                        nextState = ParkingState.NONE;
                    }
                }
                storage.setStringPref(KLConstants.PARKING_STATE, nextState.name());
            }
        } catch (Throwable e) {
            KitLocateCore.getInstance().logError(context, "n111", e);
        }
        return params;
    }

    private boolean isInsidePoi(Context context, StorageAccessor storage, KLLocationValue location) {
        // Searches within the POI distance and returns true on the first geofence classified IN
        // against its push radius. An empty search returns false.
        final ArrayList<KLGeofence> poi = storage.findGeofencesNear(location, storage.getFloatConfig(KLConstants.PARKING_POI_DISTANCE));
        storage.getFloatConfig(KLConstants.PARKING_WIFI_CHECK);
        for (KLGeofence geofence : poi) {
            // Only support in situation - user is actually in the parking lot
            final KLGeofence.Proximity proximity = geofence.classify(context, storage, location, geofence.getPushRadiusInMeters(context));
            if (proximity == KLGeofence.Proximity.IN) {
                return true;
            }
        }
        return false;
    }

    private boolean isNearPoi(StorageAccessor storage, KLLocationValue lastLocation) {
        // The search radius adds the margin to the POI distance, so 100 plus 50 searches 150 and
        // being near covers a wider area than being inside.
        final ArrayList<KLGeofence> poi = storage.findGeofencesNear(lastLocation, storage.getFloatConfig(KLConstants.PARKING_POI_DISTANCE) + storage.getIntConfig(KLConstants.POI_SEARCH_MARGIN));
        return poi.size() > 0;
    }

    private void handleParkingLocation(Context context, KLLocationValue location) {
        // Nothing is sent when the location is outside every nearby geofence.
        if (isInsidePoi(context, new StorageAccessor(context), location)) {
            CallbackDispatcher.sendParkingDetected(context, location, getResultKey());
        }
    }
}
