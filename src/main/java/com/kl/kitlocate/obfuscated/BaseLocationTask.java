/*
 * Shared flow for location tasks run by ServiceRunner. performTask calls the subclass's
 * fetchLocation and turns its outcome into a ServicePlan naming the next mode to schedule. runTask
 * prepares tracking and holds a wake lock for as long as the subclass reports a sufficient result.
 * The outcome's trigger picks the path. A found trigger checks that the service is enabled and
 * ready, then evaluates features. A stale trigger uses fresh params with time 0, and an alarm
 * trigger uses alarm params. Anything else yields a plan for the same mode with nothing scheduled.
 */
package com.kl.kitlocate.obfuscated;

import android.app.Service;
import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

public abstract class BaseLocationTask extends ServiceRunner {
    private static final String TAG = BaseLocationTask.class.getSimpleName() + ": ";
    /**
     * Kept across runs. It is created in runTask and dropped by releaseWakeLock.
     */
    private StopwatchLog wakeLock = null;

    protected abstract TaskOutcome fetchLocation(Service context, StorageAccessor prefs, LocationMode mode, FeatureParams params, boolean requireResult) throws InterruptedException;

    protected abstract boolean isSufficientResult(Context context, StorageAccessor prefs, boolean requireResult, FeatureParams params);

    protected BaseLocationTask() {
    }

    @Override
    protected final ServicePlan performTask(Service context, StorageAccessor prefs, LocationMode mode, boolean requireResult) throws InterruptedException {
        FeatureParams params = FeatureParams.createManagerParams(prefs, "lastIteration");
        TaskOutcome outcome = fetchLocation(context, prefs, mode, params, requireResult);
        // A null outcome or a stopped task yields a plan with nothing scheduled.
        if (getRunning() && outcome != null) {
            return resolveResult(context, mode, outcome);
        }
        return new ServicePlan(mode);
    }

    @Override
    protected final void runTask(Service context, StorageAccessor prefs, LocationMode mode, boolean requireResult) {
        FeatureParams params = FeatureParams.createManagerParams(prefs, "lastIteration");
        prepareTracking(context, prefs, requireResult);
        // While the result is sufficient, an existing lock is kept or a new one is created.
        // Otherwise any held lock is released.
        if (isSufficientResult(context, prefs, requireResult, params)) {
            if (wakeLock == null) {
                wakeLock = new StopwatchLog(context, mode.name(), KLConstants.WAKE_LOCK_TIMEOUT);
                return;
            }
            return;
        }
        releaseWakeLock();
    }

    @Override
    protected final void prepareTask(Service context, LocationMode mode) {
        // Any lock left from an earlier run is released before the next task starts.
        releaseWakeLock();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            // The lock is released 1000 ms later. The field is cleared at once, so the next
            // sufficient run creates a new lock.
            wakeLock.releaseAfter(1000);
            wakeLock = null;
        }
    }

    private void prepareTracking(Context context, StorageAccessor prefs, boolean requireResult) {
        KitLocateCore.getInstance().checkSimState(context);
        SensorRegistry.getInstance().register(context);
        // Battery state is logged only when no result is required.
        if (!requireResult) {
            KitLocateCore.getInstance().logBatteryState(context, prefs);
        }
    }

    private synchronized ServicePlan resolveResult(Context context, LocationMode mode, TaskOutcome taskOutcome) {
        ServicePlan nextLocation;
        StorageAccessor prefs = new StorageAccessor(context);
        if (taskOutcome.getTrigger().isFound()) {
            nextLocation = resolveAlarmResult(context, prefs, mode, taskOutcome.getLocationContext());
        } else if (taskOutcome.getTrigger().isStale()) {
            FeatureParams params = FeatureParams.createManagerParams(prefs, "fresh");
            params.save(prefs);
            // The time is zeroed after the params are saved, so the next mode is scheduled at time
            // 0. forceNext is true, which skips the idle check.
            params.setLocationTime(0);
            nextLocation = decideNextStep(context, prefs, mode, params, true);
        } else if (taskOutcome.getTrigger().isAlarm()) {
            nextLocation = decideNextStep(context, prefs, mode, FeatureParams.createManagerParams(prefs, "alarm"), false);
        } else {
            nextLocation = new ServicePlan(mode);
        }
        return nextLocation;
    }

    private synchronized ServicePlan resolveAlarmResult(Context context, StorageAccessor prefs, LocationMode mode, LocationContext locationContext) {
        ServicePlan nextLocation;
        // Asks every registered service whether the service is enabled, with true as the default.
        // The location is evaluated only when the answer is a success and the service is running
        // and ready.
        BooleanResult result = new BooleanResult(Dispatcher.getInstance(context).collectServiceResults(context, Events.ServiceEventType.IS_KITLOCATE_ENABLED, new BoolSetting(true)));
        // A pending stop request is cleared before the features are evaluated.
        setStopRequested(false);
        if (result.isSuccess()) {
            if (getRunning()) {
                if (KitLocateCore.getInstance().isServiceReady(prefs)) {
                    nextLocation = decideNextStep(context, prefs, mode, FeatureManager.getInstance().evaluateFeatures(context, locationContext), false);
                } else {
                    nextLocation = new ServicePlan(mode);
                }
            } else {
                nextLocation = new ServicePlan(mode);
            }
        } else {
            nextLocation = new ServicePlan(mode);
        }
        return nextLocation;
    }

    /**
     * For modes triggered by location, IDLE is chosen when the idle check says so, unless
     * forceNext is set. Otherwise ALWAYS_LOCATION is chosen when the params request it, GPS is
     * enabled and updates are allowed, and LOCATION in every other case. The chosen mode is
     * scheduled at the params' location time. For other trigger types, LOCATION is scheduled at 0
     * only when a location is requested and no stop is pending.
     */
    private synchronized ServicePlan decideNextStep(Context context, StorageAccessor prefs, LocationMode mode, FeatureParams params, boolean forceNext) {
        ServicePlan nextLocation;
        long nextTime = params.getLocationTime();
        nextLocation = new ServicePlan(mode);
        if (nextLocation.getMode().getTriggerType() == TriggerType.LOCATION) {
            LocationMode newMode;
            boolean dontSubscribe;
            if (forceNext || !IdleManager.getInstance().getIdleChecker().isIdle(context, prefs, params)) {
                dontSubscribe = false;
                if (params.isAlwaysLocation()) {
                    if (LocationWaiter.getGpsState(context).isEnabled() && LocationUpdateManager.getInstance().isUseAllowed(prefs)) {
                        newMode = LocationMode.ALWAYS_LOCATION;
                    } else {
                        newMode = LocationMode.LOCATION;
                    }
                } else {
                    newMode = LocationMode.LOCATION;
                }
            } else {
                newMode = LocationMode.IDLE;
                dontSubscribe = true;
            }
            nextLocation.addSchedule(new ScheduledStart(newMode, nextTime));
            // Motion that a feature asked for is sampled at once.
            if (params.isMotion()) {
                nextLocation.addSchedule(new ScheduledStart(LocationMode.MOTION, 0));
            }
        } else if (params.hasLocationRequest() && !getStopRequested()) {
            nextLocation.addSchedule(new ScheduledStart(LocationMode.LOCATION, 0));
        }
        // Every returned plan carries a filter that matches modes whose trigger type is MOTION.
        nextLocation.addFilter(new LocationFilter() {
            @Override
            public boolean matches(LocationMode mode) {
                return mode.getTriggerType() == TriggerType.MOTION;
            }
        });
        return nextLocation;
    }
}
