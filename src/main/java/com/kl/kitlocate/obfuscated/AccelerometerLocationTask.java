/*
 * Decides whether the device counts as idle and, once in idle mode, watches for the device to
 * leave it. fetchLocation may first return a cached location. While running, it registers an
 * accelerometer motion detector and a screen-state listener, then waits in timed rounds that
 * either one can cut short through signalStart. Motion, a screen change, a changed idle condition
 * or too few shakes in a round end the wait with a FRESH_START outcome, after saveMotionStart has
 * reset the idle counters. isIdle combines config, screen, provider states and speed history into
 * a candidate result, then applies candidate-count, delay and repeat limits. It also records in
 * prefs the screen, GPS and network state at idle entry, which isIdleConditionMet later compares
 * against.
 */
package com.kl.kitlocate.obfuscated;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.class_interface.KLSpeedsPackage;
import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.TimeUnit;

public class AccelerometerLocationTask extends BaseLocationTask {
    private static final String TAG = AccelerometerLocationTask.class.getSimpleName() + ": ";
    /**
     * Set by the screen-state listener on another thread. It is volatile so the waiting loop sees
     * the change once awaitStartSignal returns.
     */
    private volatile boolean motionDetectedFlag;

    @Override
    protected boolean isSufficientResult(Context context, StorageAccessor prefs, boolean requireResult, FeatureParams params) {
        // BaseLocationTask.runTask keeps a wake lock for this task only while the params are
        // critical.
        return params.isCritical();
    }

    /**
     * Every exit that means the device left idle goes through here. This clears the counters and
     * the idle-entry snapshot before FRESH_START is returned.
     */
    private TaskOutcome restartOutcome(StorageAccessor prefs) {
        saveMotionStart(prefs);
        return new TaskOutcome(OutcomeKind.FRESH_START);
    }

    @Override
    protected TaskOutcome fetchLocation(Service context, final StorageAccessor prefs, LocationMode mode, FeatureParams params, boolean requireLocation) throws InterruptedException {
        // A cached location found here ends the task at once, without touching any sensor. The
        // third argument is true only when no location is required.
        if (prefs.getBooleanConfig(KLConstants.IDLE_USE_CACHED_LOCATION)) {
            KLLocationValue location = LocationCacheManager.getInstance().getLocation(context, prefs, !requireLocation, false);
            if (KLLocationValue.isLocationFound(location)) {
                return new TaskOutcome(OutcomeKind.NORMAL, new LocationContext(mode, location, null));
            }
        }
        // If the environment already differs from the idle-entry snapshot, the method returns
        // before any listener is registered.
        if (getRunning()) {
            if (isIdleConditionMet(context, prefs)) {
                return restartOutcome(prefs);
            }
            SensorManager sensorManager = (SensorManager) context.getSystemService("sensor");
            Sensor sensor = sensorManager.getDefaultSensor(1);
            int sensorDelay = prefs.getIntConfig(KLConstants.ACCELEROMETER_SENSOR_DELAY);
            // A negative configured delay falls back to 3 before it is passed to registerListener.
            if (sensorDelay < 0) {
                sensorDelay = 3;
            }
            float firstThreshold = prefs.getFloatConfig(KLConstants.SHAKE_THRESHOLD);
            float noiseThreshold = prefs.getFloatConfig(KLConstants.MOTION_NOISE_THRESHOLD);
            float totalThreshold = prefs.getFloatConfig(KLConstants.MOTION_THRESHOLD);
            // Each detector instance has fresh counters and thresholds for this fetch. Crossing
            // its total threshold wakes the wait below.
            AccelerometerMotionDetector motionDetector = new AccelerometerMotionDetector(firstThreshold, totalThreshold, noiseThreshold) {
                @Override
                protected void onMotionDetected() {
                    AccelerometerLocationTask.this.signalStart();
                }
            };
            sensorManager.registerListener(motionDetector, sensor, sensorDelay);
            // The flag is cleared only after the sensor is registered and before the screen
            // listener is added, so only screen changes during this fetch count.
            this.motionDetectedFlag = false;
            EventListener motionListener = new EventListener() {
                @Override
                public void onEvent(Context context, Events.EventType eventType, EventPayload eventPayload) {
                    AccelerometerLocationTask.this.motionDetectedFlag = true;
                    AccelerometerLocationTask.this.signalStart();
                }
            };
            // Any screen-state change is treated as motion: it both sets the flag and wakes the
            // wait.
            Dispatcher.getInstance(context).addAppListener(motionListener, Events.EventType.SCREEN_STATE_CHANGED);
            try {
                int maxMotionDetectionIterations = prefs.getIntConfig(KLConstants.MOTION_CHECK_ITERATIONS);
                long motionDetectionIterationDuration = prefs.getLongConfig(KLConstants.MOTION_CHECK_INTERVAL);
                int shakeMinCount = prefs.getIntConfig(KLConstants.MIN_SHAKE_COUNT);
                // This is a do-while, so one round always runs even when MOTION_CHECK_ITERATIONS
                // is 0 or less. With 3 iterations and an interval of 10000 ms, a quiet device
                // waits about 30 s before falling through to the cached location below.
                int iteration = 1;
                do {
                    awaitStartSignal(motionDetectionIterationDuration, TimeUnit.MILLISECONDS);
                    // If the task was stopped during the wait, null is returned, and
                    // BaseLocationTask.performTask turns it into a plan with nothing scheduled.
                    if (!getRunning()) {
                        return null;
                    }
                    if (this.motionDetectedFlag) {
                        return restartOutcome(prefs);
                    }
                    if (motionDetector.isMotionDetected()) {
                        return restartOutcome(prefs);
                    }
                    // This check runs only when MIN_SHAKE_COUNT is positive. With a minimum of 5
                    // and only 2 samples above the shake threshold in the round, idle is disabled
                    // for the current screen state and the task restarts.
                    if (shakeMinCount > 0 && motionDetector.getMotionCount() < shakeMinCount) {
                        saveIdleModeFlag(context, prefs);
                        return restartOutcome(prefs);
                    }
                    // The count is per round, so each round must reach the minimum shake count on
                    // its own.
                    motionDetector.resetMotionCount();
                } while (++iteration <= maxMotionDetectionIterations);
            } finally {
                // Both listeners are removed on every exit, including the early returns and an
                // InterruptedException from the wait.
                sensorManager.unregisterListener(motionDetector);
                Dispatcher.getInstance(context).removeAppListener(motionListener, Events.EventType.SCREEN_STATE_CHANGED);
            }
        }
        // Reached when every round passed quietly. If the task was not running at the first check,
        // it is still not running here, and null is returned.
        if (getRunning()) {
            KLLocationValue location = LocationCacheManager.getInstance().getLocation(context, prefs, false, true);
            return new TaskOutcome(OutcomeKind.NORMAL, new LocationContext(mode, location, null));
        }
        return null;
    }

    /**
     * When IDLE_BY_SCREEN_STATE is off, idle is always allowed. Otherwise the pref for the current
     * screen state decides, and saveIdleModeFlag sets that pref to false.
     */
    public boolean isIdleAllowed(Context context, StorageAccessor prefs) {
        if (prefs.getBooleanConfig(KLConstants.IDLE_BY_SCREEN_STATE)) {
            if (ScreenMonitor.getInstance().isScreenOn(context, true)) {
                return prefs.getBooleanPref(KLConstants.IDLE_ALLOWED_SCREEN_ON);
            }
            return prefs.getBooleanPref(KLConstants.IDLE_ALLOWED_SCREEN_OFF);
        }
        return true;
    }

    /**
     * The statistic is saved only when the stored state is still the default or differs from the
     * new value. For example, a stored true set to true again logs nothing, but the pref is still
     * rewritten as a non-default flag.
     */
    public void setIdleMode(Context context, boolean value) {
        StorageAccessor prefs = new StorageAccessor(context);
        FlagState lastIdle = prefs.getValuePref(KLConstants.IDLE_MODE_STATE.withDefault(FlagState.DEFAULT_TRUE));
        if (lastIdle.isDefault() || lastIdle.getValue() != value) {
            if (value) {
                prefs.saveStatisticSingle("FUN_IDLE_MODE", "1", KLConstants.IDLE_MODE_STATISTIC);
            } else {
                prefs.saveStatisticSingle("FUN_IDLE_MODE", "0", KLConstants.IDLE_MODE_STATISTIC);
            }
        }
        prefs.setValuePref(KLConstants.IDLE_MODE_STATE, FlagState.fromFlags(value, false));
    }

    /**
     * Starts a new idle-candidate period. It zeroes the repeat count, zeroes the candidate count
     * unless KEEP_IDLE_CANDIDATE_COUNT is set, stamps the candidate start time and drops the
     * idle-entry snapshot.
     */
    private void saveMotionStart(StorageAccessor prefs) {
        prefs.setIntPref(KLConstants.IDLE_REPEAT_COUNT, 0);
        if (!prefs.getBooleanConfig(KLConstants.KEEP_IDLE_CANDIDATE_COUNT)) {
            prefs.setIntPref(KLConstants.IDLE_CANDIDATE_COUNT, 0);
        }
        prefs.setLongPref(KLConstants.IDLE_CANDIDATE_START_TIME, Clock.getInstance().getCurrentTime());
        prefs.removeKey(KLConstants.IDLE_SCREEN_OFF);
        prefs.removeKey(KLConstants.IDLE_NETWORK_OFF);
        prefs.removeKey(KLConstants.IDLE_GPS_OFF);
    }

    /**
     * Returns true when the environment differs from the snapshot taken at idle entry: a network
     * or GPS provider that was off is now enabled, or the screen state changed. For example, with
     * idle entered with the screen off, turning the screen on makes screenInactive false, which no
     * longer matches the stored true.
     */
    private boolean isIdleConditionMet(Context context, StorageAccessor prefs) {
        boolean screenInactive = !ScreenMonitor.getInstance().isScreenOn(context, true);
        boolean networkMonitorOn = LocationWaiter.getNetworkState(context).isEnabled();
        boolean gpsMonitorOn = LocationWaiter.getGpsState(context).isEnabled();
        if (prefs.getBooleanPref(KLConstants.IDLE_NETWORK_OFF) && networkMonitorOn) {
            return true;
        }
        if (prefs.getBooleanPref(KLConstants.IDLE_GPS_OFF) && gpsMonitorOn) {
            return true;
        }
        if (prefs.getBooleanPref(KLConstants.IDLE_SCREEN_OFF) != screenInactive) {
            return true;
        }
        return false;
    }

    public boolean isIdle(Context context, StorageAccessor prefs, FeatureParams params) {
        boolean idle;
        // When the idle service is not registered, the result is false and no pref is read or
        // written.
        if (KitLocateCore.getInstance().checkServiceRegistered(context, LocationMode.IDLE.getServiceClass(), KLConstants.IDLE_SERVICE_FEATURE, "PER_ACCELEROMETER_SERVICE")) {
            boolean isScreenInactive = !ScreenMonitor.getInstance().isScreenOn(context, true);
            boolean wasIdle = prefs.getBooleanPref(KLConstants.IS_IDLE);
            // A candidate is rejected for any of these reasons: the params ask to avoid idle, idle
            // is not allowed for this screen state, or idle mode is switched off.
            if (params.isAvoid()) {
                idle = false;
            } else if (!isIdleAllowed(context, prefs)) {
                idle = false;
            } else if (prefs.getValuePref(KLConstants.IDLE_MODE_STATE.withDefault(FlagState.fromFlags(prefs.getBooleanConfig(KLConstants.IDLE_MODE_DEFAULT), true))).getValue()) {
                // An already-idle device whose environment changed since entry stops being a
                // candidate.
                if (wasIdle && isIdleConditionMet(context, prefs)) {
                    idle = false;
                } else {
                    KLSpeedsPackage klSpeedsPackage = KLSpeedsPackage.load(prefs);
                    // A speed history that is non-empty but too short rejects idle. For example,
                    // with a minimum of 5, 3 samples give not idle, while 0 samples skip this
                    // check.
                    if (klSpeedsPackage.getSpeedsCount() > 0 && klSpeedsPackage.getSpeedsCount() < prefs.getIntConfig(KLConstants.MIN_SPEEDS_COUNT)) {
                        idle = false;
                    } else {
                        float maxSpeedsThreshold = prefs.getFloatConfig(KLConstants.MAX_IDLE_OPTIONAL_SPEED);
                        // Any positive speed rejects idle. So does an optional speed above
                        // MAX_IDLE_OPTIONAL_SPEED, but only when that threshold is not negative.
                        // For example, with a threshold of 2.0, an optional speed of 3.5 gives not
                        // idle.
                        if (klSpeedsPackage.getSpeedInKmPerHour() > 0.0f || (maxSpeedsThreshold >= 0.0f && klSpeedsPackage.getOptionalSpeedInKmPerHour() > maxSpeedsThreshold)) {
                            idle = false;
                        } else {
                            idle = true;
                        }
                    }
                }
            } else {
                idle = false;
            }
            // maxCount holds MIN_IDLE_CANDIDATES, the number of earlier candidate passes required
            // before idle is reported. A value of 0 or less turns the count gate off.
            int maxCount = prefs.getIntConfig(KLConstants.MIN_IDLE_CANDIDATES);
            int maxRepeat = prefs.getIntConfig(KLConstants.MAX_IDLE_REPEATS);
            // While not idle, each candidate pass raises the count, but idle is reported only once
            // the count before this pass reaches maxCount and, if configured, the candidate time
            // has elapsed since the start stamp. With maxCount 2, passes with counts 0 and 1 stay
            // not idle, and the third may go idle. A non-candidate pass resets both the count and
            // the start time.
            if (!wasIdle) {
                if (maxRepeat > 0) {
                    prefs.setIntPref(KLConstants.IDLE_REPEAT_COUNT, 0);
                }
                if (maxCount > 0) {
                    int occurCount = prefs.getIntPref(KLConstants.IDLE_CANDIDATE_COUNT);
                    if (idle) {
                        prefs.setIntPref(KLConstants.IDLE_CANDIDATE_COUNT, occurCount + 1);
                        if (occurCount < maxCount) {
                            idle = false;
                        } else {
                            long maxDelayTime = prefs.getLongConfig(KLConstants.MIN_IDLE_CANDIDATE_TIME);
                            if (maxDelayTime > 0) {
                                long candidateStartTime = prefs.getLongPref(KLConstants.IDLE_CANDIDATE_START_TIME);
                                if (!Clock.getInstance().hasElapsed(Clock.getInstance().getCurrentTime(), candidateStartTime, maxDelayTime)) {
                                    idle = false;
                                }
                            }
                        }
                    } else {
                        prefs.setLongPref(KLConstants.IDLE_CANDIDATE_START_TIME, Clock.getInstance().getCurrentTime());
                        prefs.setIntPref(KLConstants.IDLE_CANDIDATE_COUNT, 0);
                    }
                }
            } else if (idle && maxRepeat > 0) {
                // While idle, each idle pass raises the repeat count. Passing MAX_IDLE_REPEATS
                // forces one not-idle result and resets the count. With a limit of 3, passes 1 to
                // 3 stay idle and the 4th leaves.
                int repeatCount = prefs.getIntPref(KLConstants.IDLE_REPEAT_COUNT) + 1;
                if (repeatCount > maxRepeat) {
                    idle = false;
                    repeatCount = 0;
                }
                prefs.setIntPref(KLConstants.IDLE_REPEAT_COUNT, repeatCount);
            }
            // The snapshot is taken only on the pass that enters idle, so later passes compare
            // against the state at entry.
            if (idle && !wasIdle) {
                boolean networkMonitorOn = LocationWaiter.getNetworkState(context).isEnabled();
                boolean gpsMonitorOn = LocationWaiter.getGpsState(context).isEnabled();
                prefs.setBooleanPref(KLConstants.IDLE_SCREEN_OFF, isScreenInactive);
                if (!gpsMonitorOn) {
                    prefs.setBooleanPref(KLConstants.IDLE_GPS_OFF, true);
                } else {
                    prefs.removeKey(KLConstants.IDLE_GPS_OFF);
                }
                if (!networkMonitorOn) {
                    prefs.setBooleanPref(KLConstants.IDLE_NETWORK_OFF, true);
                } else {
                    prefs.removeKey(KLConstants.IDLE_NETWORK_OFF);
                }
            }
            // The snapshot is cleared whenever the result is not idle, so isIdleConditionMet never
            // compares against an older idle period.
            if (!idle) {
                prefs.removeKey(KLConstants.IDLE_SCREEN_OFF);
                prefs.removeKey(KLConstants.IDLE_NETWORK_OFF);
                prefs.removeKey(KLConstants.IDLE_GPS_OFF);
            }
            // This becomes wasIdle on the next call.
            prefs.setBooleanPref(KLConstants.IS_IDLE, idle);
        } else {
            idle = false;
        }
        return idle;
    }

    /**
     * Idle is disabled only for the screen state the device is in now. isIdleAllowed reads that
     * pref.
     */
    private void saveIdleModeFlag(Context context, StorageAccessor prefs) {
        if (ScreenMonitor.getInstance().isScreenOn(context, true)) {
            prefs.setBooleanPref(KLConstants.IDLE_ALLOWED_SCREEN_ON, false);
        } else {
            prefs.setBooleanPref(KLConstants.IDLE_ALLOWED_SCREEN_OFF, false);
        }
    }
}
