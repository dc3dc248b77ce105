/*
 * Schedules each group's LocationMode as an alarm or a direct service start, and turns the
 * resulting service starts into runs on the mode's ServiceRunner. onServiceStartCommand hands the
 * intent to handleInnerStart on a new thread. That method drops intents whose SERVICE_KEY no
 * longer equals the mode's restart count, counts the rest in a ServicePackage and starts the
 * runner. A finished run calls applyPlan, which schedules the next starts, and finishService,
 * which may stop the idle service. State is shared through the servicePackages map and per-mode
 * preferences: active flag, start, stop, last-boot and alarm times, and restart counts. Most entry
 * points synchronize on the one instance.
 */
package com.kl.kitlocate.obfuscated;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Schedules the SDK's services with alarms, restarts them when they stop working properly
 * and keeps track of which ones are running.
 */
public final class ServiceManager {

    /**
     * Created eagerly; all synchronized methods lock this single instance, so scheduling, starts
     * and plan handling never interleave.
     */
    private static final ServiceManager instance = new ServiceManager();

    /**
     * @return the single instance.
     */
    public static ServiceManager getInstance() {
        return instance;
    }

    private static final String logPrefix = ServiceManager.class.getSimpleName() + ": ";

    /**
     * Keyed by the service class's simple name, so modes that share a service class share one
     * package; entries are added in handleInnerStart and removed when the service is stopped.
     */
    protected final HashMap<String, ServicePackage> servicePackages = new HashMap<String, ServicePackage>();

    private ServiceManager() {
    }

    public void onServiceCreate(Service service) {
        final StorageAccessor storage = new StorageAccessor(service);
        storage.saveStatisticSingle("SERVICE_LIFECYCLE", "onServiceCreate - " + service.getClass().getSimpleName(), KLConstants.STAT_SERVICE_LIFECYCLE);
    }

    public void onServiceDestroy(Service service) {
        StorageAccessor storage = new StorageAccessor(service);
        storage.saveStatisticSingle("SERVICE_LIFECYCLE", "onServiceDestroy - " + service.getClass().getSimpleName(), KLConstants.STAT_SERVICE_LIFECYCLE);
    }

    /**
     * Handles the start command on a new thread.
     *
     * @return the value for Service.onStartCommand.
     */
    public int onServiceStartCommand(final Service service, final Intent intent) {
        StorageAccessor storage = new StorageAccessor(service);
        storage.saveStatisticSingle("SERVICE_LIFECYCLE", "onServiceStartCommand - " +
                service.getClass().getSimpleName(), KLConstants.STAT_SERVICE_LIFECYCLE);
        // Runs off the caller's thread because handleInnerStart must take the manager's lock,
        // which another thread may hold while finishService waits for a run to end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleInnerStart(service, intent);
            }
        }).start();
        // The system will not recreate the service with a null intent; restarts depend on the
        // alarms and checks here, and a null intent would only stop the service anyway.
        return Service.START_NOT_STICKY;
    }

    /**
     * Applies the plan produced by a finished run: schedules the next starts and finishes the run.
     */
    public synchronized void applyPlan(Service service, StorageAccessor storage, ServicePlan plan) {
        boolean serviceAlreadyStarted = false;
        boolean planAlreadyStarted = false;
        boolean anyServiceDoesntExist = false;
        // If the SDK is disabled or the core is not ready, nothing is scheduled and the whole
        // group is stopped once this run is finished.
        if (!isKitLocateEnabled(service) || !KitLocateCore.getInstance().isServiceReady(storage)) {
            anyServiceDoesntExist = true;
        } else {
            // Each filter in the plan resets the modes it accepts: alarm cancelled, timing keys
            // cleared, run finished.
            for (LocationFilter lf : plan.getFilters()) {
                startMatching(service, storage, lf);
            }
            for (final ScheduledStart scheduled : plan.getScheduled()) {
                final TriggerType type = scheduled.getMode().getTriggerType();
                // A scheduled start is kept only if some mode with the same trigger type still has
                // a pending alarm (last boot above zero) or pending starts in its package.
                boolean triggerIsAvailable = anyServiceMatches(storage, new LocationFilter() {
                    @Override
                    public boolean matches(LocationMode other) {
                        return other.getTriggerType() == type;
                    }
                });
                // A motion sampling is asked for by a location run, never kept by an earlier one.
                if (triggerIsAvailable || type == TriggerType.MOTION) {
                    // Becomes true only when an immediate start (delay of 2000 ms or less) targets
                    // the same service class as the plan's mode, so finishService does not stop a
                    // service that is about to run again.
                    if (startScheduled(service, storage, scheduled) && !serviceAlreadyStarted) {
                        serviceAlreadyStarted = scheduled.getMode().getServiceClass().getSimpleName().
                                equalsIgnoreCase(plan.getMode().getServiceClass().getSimpleName());
                    }
                }
                // Set whenever the plan schedules its own mode, even if that start was skipped;
                // finishService then keeps the active flag and does not release the runner.
                if (!planAlreadyStarted && scheduled.getMode().equals(plan.getMode())) {
                    planAlreadyStarted = true;
                }
            }
        }
        // Recording the stop time before finishing makes stop not earlier than start, so
        // isWorkingProperly does not treat this run as stuck.
        storage.setLongPref(plan.getMode().getStopTimeKey(), Clock.getInstance().getCurrentTime());
        finishService(storage, plan.getMode(), serviceAlreadyStarted, planAlreadyStarted);
        if (anyServiceDoesntExist) {
            stopCategory(service, plan.getMode().getGroup());
        }
    }

    private synchronized void handleInnerStart(Service service, Intent intent) {
        final StorageAccessor storage = new StorageAccessor(service);
        LocationMode type = null;
        // -1 marks a missing key; an intent without an action or SERVICE_KEY, including a null
        // intent, only stops the service.
        int serviceKey = -1;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && !action.equalsIgnoreCase("")) {
                // The action must be a LocationMode constant name, as buildServiceIntent sets it.
                type = LocationMode.valueOf(action);
            }
            Bundle extra = intent.getExtras();
            if (extra != null && extra.containsKey("SERVICE_KEY")) {
                serviceKey = extra.getInt("SERVICE_KEY");
            }
        }
        if (type != null && serviceKey != -1) {
            String receiverName = service.getClass().getSimpleName();
            // The restart count grows on every cancelAlarm, so it acts as a generation number.
            // Example: an intent stamped with key 4 whose alarm was later cancelled arrives when
            // the count is 5 and is dropped.
            int currentKey = getRestartCount(storage, type);
            storage.saveStatisticWithCheck("HB_SERVICE_MANAGER",
                    new String[]{"innerServiceStartCommand", type.name(), type.getServiceClass().getSimpleName(),
                            receiverName, String.valueOf(serviceKey), String.valueOf(currentKey)}, KLConstants.STAT_HB_SERVICE_MANAGER);
            // An intent naming another service class is not this service's work, so the service
            // stops itself.
            if (type.getServiceClass().getSimpleName().equalsIgnoreCase(receiverName)) {
                ServicePackage servicePackage = servicePackages.get(receiverName);
                if (servicePackage == null) {
                    servicePackage = new ServicePackage(service);
                    servicePackages.put(receiverName, servicePackage);
                }
                // Counted before the key check so that either the decrement below or the one in
                // finishService balances it.
                servicePackage.increment(type);
                // A current start reopens the group's restart window and records the start time.
                // It clears last boot, which marks the scheduled start as delivered for
                // isWorkingProperly and hasActiveService, and then hands the intent to the runner.
                if (currentKey == serviceKey) {
                    resetStartTime(storage, type.getGroup());
                    KitLocateCore.getInstance().reportIfEnabled(servicePackage, type);
                    storage.setLongPref(type.getStartTimeKey(), Clock.getInstance().getCurrentTime());
                    storage.removeKey(type.getLastBootKey());
                    type.getRunner().handleStartIntent(service, intent, type);
                } else {
                    // A stale start is uncounted; the service stops only when no mode has pending
                    // starts left.
                    if (!servicePackage.decrement(type)) {
                        service.stopSelf();
                        servicePackages.remove(receiverName);
                    }
                }
            } else {
                service.stopSelf();
            }
        } else {
            service.stopSelf();
        }
    }

    private void finishService(StorageAccessor storage, LocationMode type, boolean serviceAlreadyStarted, boolean planAlreadyStarted) {
        // Stops the mode's current run and blocks until it ends; it returns at once when idle or
        // when called on the runner's own worker thread, where applyPlan runs.
        type.getRunner().waitForFinish();
        String receiverName = type.getServiceClass().getSimpleName();
        ServicePackage servicePackage = servicePackages.get(receiverName);
        if (servicePackage != null) {
            // Only when the plan did not reschedule this mode is it marked inactive and its runner
            // released.
            if (!planAlreadyStarted) {
                storage.setBooleanPref(type.getActiveKey(), false);
                type.getRunner().releaseService(servicePackage.getService());
            }
            // The decrement is evaluated first and so always happens. The service stops only if no
            // starts remain pending, STOP_IDLE_SERVICES is on and no immediate start of this class
            // was just issued.
            if (!servicePackage.decrement(type) && storage.getValuePref(KLConstants.STOP_IDLE_SERVICES).getValue()
                    && !serviceAlreadyStarted) {
                KitLocateCore.getInstance().stopForegroundService(servicePackage.getService());
                servicePackage.getService().stopSelf();
                servicePackages.remove(receiverName);
            }
        } else {
            // Reached, for example, when initializeService resets a mode whose service has not
            // handled a start in this process; only a statistic is recorded.
            storage.saveStatisticSingle("SERVICE_MANAGER_PROBLEM", "onServiceFinish - cannot find servicePackage!!!, Type " +
                    type.name(), KLConstants.STAT_SERVICE_MANAGER_PROBLEM);
        }
    }

    /**
     * Checks whether category enabled.
     */
    public boolean isCategoryEnabled(StorageAccessor storage, ServiceGroup type) {
        return storage.getBooleanPref(type.getEnabledKey());
    }

    private void setCategoryEnabled(StorageAccessor storage, ServiceGroup type, boolean enabled) {
        storage.setBooleanPref(type.getEnabledKey(), enabled);
    }

    public void startCategory(Context context, ServiceGroup type) {
        // A delay of -1 selects the tolerance delay or the group's restart window, and the start
        // is not forced.
        startCategoryDelayed(context, type, -1, false, true);
    }

    /**
     * Starts the category and, if it was started, runs the given action.
     *
     * @return the action's result, or null.
     */
    public <T> T startCategoryCall(Context context, ServiceGroup type, boolean force, Callable<T> action) {
        // Without an action the start still happens, through the no-op callable in
        // startCategoryDelayed, and null is returned.
        if (action == null) {
            startCategoryDelayed(context, type, -1, force, true);
            return null;
        }
        return startCategoryWithCall(context, type, -1, force, true, action);
    }

    private synchronized void startCategoryDelayed(Context context, ServiceGroup type, long delay, boolean force, boolean useTolerance) {
        startCategoryWithCall(context, type, delay, force, useTolerance, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return null;
            }
        });
    }

    private synchronized <T> T startCategoryWithCall(Context context, ServiceGroup type, long delay, boolean force, boolean useTolerance, Callable<T> action) {
        T actionResult = null;
        StorageAccessor storage = new StorageAccessor(context);
        // While the group's runner has a stop requested, nothing is started and null is returned.
        if (!type.isStopRequested()) {
            boolean startService;
            // A forced call counts as forced only when ALLOW_FORCED_RESTART is on.
            boolean isForced = force && storage.getValuePref(KLConstants.ALLOW_FORCED_RESTART).getValue();
            // A disabled group starts without a reset. An enabled group is reset and started when
            // forced, or else only when isWorkingProperly reports a problem.
            boolean canContinue = !isCategoryEnabled(storage, type);
            if (canContinue) {
                startService = true;
            } else {
                if (isForced) {
                    startCategoryServices(context, type, storage);
                    startService = true;
                } else {
                    startService = !isWorkingProperly(storage, type);
                    if (startService) {
                        startCategoryServices(context, type, storage);
                    }
                }
            }
            if (startService) {
                LocationMode mode = type.getService();
                // Negative delays resolve in order: START_TOLERANCE_DELAY if tolerance is used,
                // then the group's restart window. Example: a COMMUNICATION start with a tolerance
                // of -1 gets delay 0 and starts at once.
                if (useTolerance && delay < 0) {
                    delay = storage.getLongConfig(KLConstants.START_TOLERANCE_DELAY);
                }
                if (delay < 0) {
                    delay = type.getRestartWindow(storage);
                }
                // Set before startScheduled, which refuses groups that are not enabled.
                setCategoryEnabled(storage, type, true);
                startScheduled(context, storage, new ScheduledStart(mode, delay));
                storage.setLongPref(type.getLastStartKey(), Clock.getInstance().getCurrentTime());
                // The action runs only after a start was scheduled; its exception is printed and
                // leaves the result null.
                if (action != null) {
                    try {
                        actionResult = action.call();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return actionResult;
    }

    /**
     * Resets, rather than starts, every mode of the group: alarms cancelled, timing keys cleared,
     * runs finished and runners released.
     */
    private void startCategoryServices(Context context, final ServiceGroup type, StorageAccessor storage) {
        startMatching(context, storage, new LocationFilter() {
            @Override
            public boolean matches(LocationMode service) {
                return service.getGroup().equals(type);
            }
        });
    }

    public synchronized void stopCategory(Context context, ServiceGroup type) {
        StorageAccessor storage = new StorageAccessor(context);
        // Disabling first makes any later startScheduled for this group do nothing until it is
        // enabled again.
        setCategoryEnabled(storage, type, false);
        startCategoryServices(context, type, storage);
    }

    /**
     * Checks whether the services of the category are running as scheduled.
     */
    public synchronized boolean isWorkingProperly(StorageAccessor storage, ServiceGroup type) {
        // For each active mode of the group without pending starts: a start later than the stop
        // means an unfinished run, and last boot at zero or below means no pending alarm. Either
        // reports a problem. The first mode whose alarm delay has passed since last boot decides
        // through shouldRestart; if none applies the group counts as working.
        if (isCategoryEnabled(storage, type)) {
            for (LocationMode mode : LocationMode.values()) {
                if (mode.getGroup().equals(type) && storage.getBooleanPref(mode.getActiveKey())) {
                    long start = storage.getLongPref(mode.getStartTimeKey());
                    long stop = storage.getLongPref(mode.getStopTimeKey());
                    ServicePackage servicePackage = servicePackages.get(mode.getServiceClass().getSimpleName());
                    boolean hasRealStart = servicePackage != null && servicePackage.hasActiveTasks();
                    if (!hasRealStart) {
                        if (start > stop) {
                            storage.saveStatisticSingle("SERVICE_MANAGER_PROBLEM", "restart: isWorkingProperly - " +
                                    mode.name() + " - Start-Stop=" + (start - stop) + ", pack found: " + (servicePackage != null), KLConstants.STAT_SERVICE_MANAGER_PROBLEM);
                            return false;
                        }
                        long lastBoot = storage.getLongPref(mode.getLastBootKey());
                        if (lastBoot <= 0) {
                            storage.saveStatisticSingle("SERVICE_MANAGER_PROBLEM", "restart: isWorkingProperly - lastBoot <= 0", KLConstants.STAT_SERVICE_MANAGER_PROBLEM);
                            return false;
                        }
                        long curTime = Clock.getInstance().getCurrentTime();
                        long alarmTime = storage.getLongPref(mode.getAlarmTimeKey());
                        if (Clock.getInstance().hasElapsed(curTime, lastBoot, alarmTime)) {
                            boolean shouldRestart = shouldRestart(storage, type);
                            if (shouldRestart) {
                                storage.saveStatisticSingle("SERVICE_MANAGER_PROBLEM", "restart: isWorkingProperly - shouldRestart = true", KLConstants.STAT_SERVICE_MANAGER_PROBLEM);
                            }
                            return !shouldRestart;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Limits restarts within a window. With MAX_RESTART_COUNT 3, the first three overdue checks
     * only raise the count, to 1, 2 and 3, and return false. Later checks return true once
     * RESTART_TIME_SPAN has passed since the window started. A negative maximum disables restarts.
     */
    private boolean shouldRestart(StorageAccessor storage, ServiceGroup type) {
        int restartCount = storage.getIntConfig(KLConstants.MAX_RESTART_COUNT);
        if (restartCount >= 0) {
            long restartTimeSpan;
            int restartTimeCount;
            long timeStart = storage.getLongPref(type.getTimeKey());
            long timeCurrent = Clock.getInstance().getCurrentTime();
            boolean actualizeCount = false;
            // A missing window start, or one in the future, opens a new window now with a count of
            // zero.
            if (timeStart <= 0 || timeStart > timeCurrent) {
                timeStart = timeCurrent;
                storage.setLongPref(type.getTimeKey(), timeCurrent);
                restartTimeCount = 0;
            } else {
                restartTimeCount = storage.getIntPref(type.getCountKey());
            }
            if (restartTimeCount >= restartCount) {
                restartTimeSpan = storage.getLongConfig(KLConstants.RESTART_TIME_SPAN);
                if (restartTimeSpan >= 0 && Clock.getInstance().hasElapsed(timeCurrent, timeStart, restartTimeSpan)) {
                    actualizeCount = true;
                }
            } else {
                storage.setIntPref(type.getCountKey(), restartTimeCount + 1);
            }
            return actualizeCount;
        }
        return false;
    }

    private void resetStartTime(StorageAccessor storage, ServiceGroup type) {
        // Removing the key makes the next shouldRestart open a fresh window.
        storage.removeKey(type.getTimeKey());
    }

    /**
     * Cancels and resets every mode accepted by the filter, or all modes if the filter is null.
     */
    private synchronized void startMatching(Context context, StorageAccessor storage, LocationFilter filter) {
        // A null filter resets every mode.
        for (LocationMode mode : LocationMode.values()) {
            if (filter == null || filter.matches(mode)) {
                initializeService(context, storage, mode);
            }
        }
    }

    /**
     * Restarts the enabled category if forced, if it is not working properly or, with
     * restartAfterResetTime set, if the configured time since its last start has passed.
     */
    public synchronized void startIfNeeded(Context context, StorageAccessor storage, ServiceGroup type, boolean force, boolean restartAfterResetTime, long delay) {
        // Skipped while the group is disabled or its runner has a stop requested.
        boolean canContinue = isCategoryEnabled(storage, type) && !type.isStopRequested();
        if (canContinue) {
            boolean needToStart = force || !isWorkingProperly(storage, type);
            // With restartAfterResetTime set, a non-negative RESTART_RESET_TIME elapsed since the
            // last start also triggers a start.
            if (!needToStart && restartAfterResetTime) {
                long resetTime = storage.getLongConfig(KLConstants.RESTART_RESET_TIME);
                if (resetTime >= 0) {
                    long lastStart = storage.getLongPref(type.getLastStartKey());
                    long timeCurrent = Clock.getInstance().getCurrentTime();
                    needToStart = Clock.getInstance().hasElapsed(timeCurrent, lastStart, resetTime);
                }
            }
            if (needToStart) {
                // Passes force as true, so ALLOW_FORCED_RESTART decides whether modes are reset.
                // Tolerance is off, so a negative delay goes straight to the restart window.
                startCategoryDelayed(context, type, delay, true, false);
            }
        }
    }

    private void initializeService(Context context, StorageAccessor storage, LocationMode mode) {
        // cancelAlarm raises the restart count, which makes every intent built earlier for this
        // mode stale.
        cancelAlarm(context, mode);
        storage.removeKey(mode.getLastBootKey());
        storage.removeKey(mode.getAlarmTimeKey());
        storage.removeKey(mode.getStartTimeKey());
        storage.setBooleanPref(mode.getActiveKey(), false);
        storage.setLongPref(mode.getStopTimeKey(), Clock.getInstance().getCurrentTime());
        // Finishes as neither rescheduled nor started again, so the runner is released and the
        // idle service may stop.
        finishService(storage, mode, false, false);
    }

    private synchronized int getRestartCount(StorageAccessor storage, LocationMode mode) {
        return storage.getIntPref(mode.getRestartCountKey());
    }

    private synchronized void incrementRestartCount(StorageAccessor storage, LocationMode mode) {
        int restartCount = getRestartCount(storage, mode) + 1;
        storage.setIntPref(mode.getRestartCountKey(), restartCount);
    }

    private boolean isKitLocateEnabled(Context context) {
        BoolSetting defaultResult = new BoolSetting(false);
        // Asks the dispatcher for IS_KITLOCATE_ENABLED results with false as the default and
        // answers with their combined success.
        ArrayList<EventResult> results = Dispatcher.getInstance(context).collectServiceResults(context, Events.ServiceEventType.IS_KITLOCATE_ENABLED, defaultResult);
        BooleanResult result = new BooleanResult(results);
        return result.isSuccess();
    }

    private boolean startScheduled(Context context, StorageAccessor storage, ScheduledStart scheduled) {
        LocationMode mode = scheduled.getMode();
        if (isKitLocateEnabled(context) && isCategoryEnabled(storage, mode.getGroup())) {
            // Returns true only when the service was started at once; disabled SDK or group
            // returns false.
            return setAlarm(context, mode, scheduled.getDelay());
        }
        return false;
    }

    private Intent buildServiceIntent(Context context, StorageAccessor storage, LocationMode mode) {
        // The action carries the mode name so handleInnerStart can map it back with valueOf.
        Intent intent = new Intent(context, mode.getServiceClass());
        intent.setAction(mode.name());
        // SERVICE_KEY lets the started service ignore intents from alarms that were cancelled in the meantime
        intent.putExtra("SERVICE_KEY", getRestartCount(storage, mode));
        return intent;
    }

    private AlarmManager cancelAlarm(Context context, LocationMode mode) {
        StorageAccessor storage = new StorageAccessor(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            try {
                Intent intent = buildServiceIntent(context, storage, mode);
                // Rebuilds the same component, action and request code as setAlarm, so the
                // PendingIntent matches the registered alarm; extras such as SERVICE_KEY do not
                // affect the match.
                PendingIntent pendingIntent = PendingIntent.getService(context, mode.getGroup().getPriority(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            } catch (Exception ex) {
                // no handling
            }
        }
        // Runs even when there was no AlarmManager or the cancel threw, so the generation always
        // advances.
        storage.removeKey(mode.getLastBootKey());
        incrementRestartCount(storage, mode);
        return alarmManager;
    }

    /**
     * Schedules the mode's service with an alarm, or starts it right away for short delays.
     *
     * @return whether the service was started right away.
     */
    private boolean setAlarm(Context context, LocationMode mode, long delay) {
        StorageAccessor storage = new StorageAccessor(context);
        boolean startImmediately;
        Intent intent = buildServiceIntent(context, storage, mode);
        final long curTime = Clock.getInstance().getCurrentTime();
        long triggerAtTime = 0;
        boolean allowWakeUp = false;
        // The threshold is 2000 ms. Longer delays set a one-shot wall-clock alarm at now plus
        // delay, using RTC_WAKEUP when ALARM_WAKEUP_MODE is 1 and RTC otherwise.
        if (delay > 200 * 10) {
            startImmediately = false;
            triggerAtTime = delay + curTime;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(context, mode.getGroup().getPriority(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (storage.getIntConfig(KLConstants.ALARM_WAKEUP_MODE) == 1) {
                allowWakeUp = true;
                storage.saveStatisticSingle("ALARM_RTC_WAKELOCK", mode.name(), KLConstants.STAT_ALARM_RTC_WAKELOCK);
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, triggerAtTime, pendingIntent);
            }
        } else {
            // For short delays, the current run is asked to stop and the service is started
            // directly. ACQUIRE makes the runner start even if a run is in progress, and WAIT_TIME
            // is the delay clamped at zero: 1500 stays 1500, -5 becomes 0.
            mode.getRunner().requestStop();
            startImmediately = true;
            intent.putExtra("WAIT_TIME", Math.max(0, delay));
            intent.putExtra("ACQUIRE", true);
            context.startService(intent);
        }
        storage.saveStatisticWithCheck("HB_SERVICE_MANAGER",
                new String[]{"unprotectedSetAlarm", mode.name(), String.valueOf(delay), String.valueOf(triggerAtTime),
                        String.valueOf(allowWakeUp), String.valueOf(getRestartCount(storage, mode))}, KLConstants.STAT_HB_SERVICE_MANAGER);
        // Last boot, alarm delay and active flag are what isWorkingProperly uses to detect overdue
        // or lost starts.
        storage.setLongPref(mode.getLastBootKey(), curTime);
        storage.setLongPref(mode.getAlarmTimeKey(), delay);
        storage.setBooleanPref(mode.getActiveKey(), true);
        return startImmediately;
    }

    private boolean hasActiveService(StorageAccessor storage, LocationMode mode) {
        // Last boot above zero means a start was scheduled but not yet handled, since
        // handleInnerStart clears it on a current start.
        if (storage.getLongPref(mode.getLastBootKey()) > 0) {
            return true;
        }
        if (servicePackages.isEmpty()) {
            return false;
        }
        ServicePackage servicePackage = servicePackages.get(mode.getServiceClass().getSimpleName());
        return servicePackage != null && servicePackage.hasActiveTasks();
    }

    private boolean anyServiceMatches(StorageAccessor storage, LocationFilter filter) {
        for (LocationMode mode : LocationMode.values()) {
            // A null filter matches every mode; the first mode with an active service ends the
            // search.
            if (filter == null || filter.matches(mode)) {
                if (hasActiveService(storage, mode)) {
                    return true;
                }
            }
        }
        return false;
    }
}
