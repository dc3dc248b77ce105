/*
 * Coordinates starting and stopping the SDK through one process-wide instance. The public
 * initKitLocate and shutKitLocate hold `lock`, so those calls never interleave. The flags and
 * pending counters are guarded by `stateLock`, whose condition is signalled when a queued init
 * finishes. The work itself runs on a single-thread executor, so init and shutdown tasks run one
 * at a time in submission order. Init goes through a chain of steps: the cool-down decision in
 * shouldInitialize, then applyApiKey, then the INTERNET permission check, then the persisted
 * enabled flag, and finally the queued runInit, which reports through notifyInitResult. handle
 * answers IS_KITLOCATE_ENABLED queries from that persisted flag, optionally after waiting for a
 * pending init.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLSuccessFailResponse;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KitLocateInitializer implements EventHandler {
    private static final String TAG = KitLocateInitializer.class.getSimpleName() + ": ";
    private static KitLocateInitializer instance = null;
    /**
     * With one worker thread, a shutdown queued after an init runs only once the init task has
     * finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Counts of queued but unfinished init and shutdown tasks. waitForEnabled uses them to decide
     * whether to block.
     */
    private int pendingInits = 0;
    private int pendingShuts = 0;
    /**
     * Set the first time an init is queued and not cleared by any code here. shouldInitialize uses
     * it for the FORCE_FIRST_INIT case.
     */
    private boolean initStarted = false;
    /**
     * initPending is set when an init is queued and cleared when a shutdown is queued. initialized
     * is set false by init and true by shutdown, and both decision methods read it.
     */
    private boolean initPending = false;
    private boolean initialized = false;
    private final Lock lock = new ReentrantLock();
    /**
     * The lock is reentrant, so helpers such as hasPendingInit can take it again while a caller
     * already holds it.
     */
    private final Lock stateLock = new ReentrantLock();
    private final Condition stateChanged = stateLock.newCondition();

    private KitLocateInitializer() {
    }

    public synchronized static KitLocateInitializer getInstance() {
        if (instance == null) {
            instance = new KitLocateInitializer();
        }
        return instance;
    }

    @Override
    public EventResult handle(final Context context, final Events.ServiceEventType event_type, final EventPayload event_payload) {
        EventResult ret = null;
        switch (event_type) {
            case IS_KITLOCATE_ENABLED:
                ret = new BooleanResult(waitForEnabled(context, (BoolSetting) event_payload));
                break;
            default:
                break;
        }
        return ret;
    }

    public void shutKitLocate(final Context context, final String reason) {
        lock.lock();
        try {
            shutdownIfInitialized(context, reason);
        } finally {
            lock.unlock();
        }
    }

    public void initKitLocate(final Context context, final String package_name, final String api_key, final boolean wait_until_finished, final IKLSuccessFailResponse callback) {
        lock.lock();
        try {
            initKitLocateLocked(context, package_name, api_key, wait_until_finished, callback);
        } finally {
            lock.unlock();
        }
    }

    private boolean waitForEnabled(final Context context, final BoolSetting wait_setting) {
        // Without the wait setting, the persisted flag is returned straight away.
        if (wait_setting.shouldWait()) {
            stateLock.lock();
            try {
                // Wait for a running init unless a shutdown is also pending
                if (hasPendingInit() && !hasPendingShut()) {
                    // Waits once and is woken by the signalAll in adjustPendingInit when any
                    // queued init completes. A pending shutdown skips the wait, because the flag
                    // will soon be cleared anyway.
                    stateChanged.await();
                }
            } catch (InterruptedException ignored) {
                // An interrupt returns false without reading the persisted flag.
                return false;
            } finally {
                stateLock.unlock();
            }
        }
        return readEnabledState(context);
    }

    private void shutdownIfInitialized(final Context context, final String reason) {
        Future<?> shutdownTask;
        stateLock.lock();
        try {
            // Nothing is queued when no init is pending and the SDK is already marked shut down or
            // its persisted flag is off.
            if (!initPending && (initialized || !readEnabledState(context))) {
                return;
            }
            // The shutdown is counted before it is queued, so a concurrent waitForEnabled sees it
            // and does not block.
            adjustPendingShut(true);
            initPending = false;
            initialized = true;
            final Context final_context = context;
            final String final_reason = reason;
            shutdownTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    performShutdown(final_context, final_reason);
                    adjustPendingShut(false);
                }
            });
        } finally {
            stateLock.unlock();
        }
        // The wait happens after stateLock is released, because the task's adjustPendingShut needs
        // that lock. The outer `lock` is still held, so no init can start until the shutdown is
        // done.
        if (shutdownTask != null) {
            try {
                shutdownTask.get();
            } catch (InterruptedException ignored) {
            } catch (ExecutionException ignored) {
            }
        }
    }

    /**
     * A decrement happens only while the count is positive, so the count never goes below zero.
     * Each decrement wakes every thread waiting in waitForEnabled.
     */
    private void adjustPendingInit(final boolean is_increment) {
        stateLock.lock();
        try {
            if (is_increment) {
                pendingInits++;
            } else {
                if (hasPendingInit()) {
                    pendingInits--;
                    stateChanged.signalAll();
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    private void adjustPendingShut(final boolean is_increment) {
        stateLock.lock();
        try {
            if (is_increment) {
                pendingShuts++;
            } else {
                if (hasPendingShut()) {
                    pendingShuts--;
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    private boolean hasPendingInit() {
        stateLock.lock();
        try {
            return pendingInits > 0;
        } finally {
            stateLock.unlock();
        }
    }

    private boolean hasPendingShut() {
        stateLock.lock();
        try {
            return pendingShuts > 0;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Runs with `lock` held. stateLock is held for the whole decision so that the flags, counters
     * and queued task stay consistent.
     */
    private void initKitLocateLocked(final Context context, final String package_name, final String api_key, final boolean wait_until_finished, final IKLSuccessFailResponse callback) {
        stateLock.lock();
        try {
            final StorageAccessor settings = new StorageAccessor(context);
            MissingComponentLog.init(settings);
            final boolean is_force_start = wait_until_finished;
            // Null key or package become empty strings so that the equalsIgnoreCase comparisons
            // below can run. The comparisons ignore case, so a key that differs only in letter
            // case counts as unchanged.
            final String safe_develop_key = api_key == null ? "" : api_key;
            final String safe_package_name = package_name == null ? "" : package_name;
            boolean service_ready = KitLocateCore.getInstance().isServiceReady(settings);
            boolean is_api_key_changed = !safe_develop_key.equalsIgnoreCase(settings.getStringPref(KLConstants.API_KEY)) && settings.getBooleanConfig(KLConstants.INIT_ON_API_KEY_CHANGE);
            boolean is_bundle_id_changed = !safe_package_name.equalsIgnoreCase(settings.getStringPref(KLConstants.PACKAGE_NAME)) && settings.getBooleanConfig(KLConstants.INIT_ON_PACKAGE_CHANGE);
            // In cool-down, the result is reported with the COOL_DOWN code. It goes to success or
            // fail depending on whether the service is already ready, and nothing is queued.
            if (!shouldInitialize(context, is_api_key_changed, is_bundle_id_changed, service_ready)) {
                MissingComponentLog.log("initKitLocate started, initKitLocate in cool down", true);
                notifyInitResult(context, settings, service_ready, ResultCode.COOL_DOWN.getCode(), callback);
                return;
            }
            if (is_api_key_changed) {
                // The previous user's data is dropped before the new key is stored.
                KitLocateCore.getInstance().handleUserDeleted(context, new StorageAccessor(context), "ApiKeyChanged", false);
            }
            // Runs before the permission check, so the package name, key and server URL are stored
            // even when init stops afterwards.
            boolean is_valid_key = applyApiKey(context, settings, safe_develop_key, safe_package_name);
            KitLocateCore.getInstance().checkSetupAsync(context, safe_develop_key, false);
            // The missing permission is checked first, so a device lacking both INTERNET and a
            // valid key reports NO_INTERNET_CONNECTION.
            if (!KitLocateCore.getInstance().checkPermissionAndRecord(context, "android.permission.INTERNET", KLConstants.INTERNET_PERMISSION_STATISTIC, "INTERNET")) {
                notifyInitResult(context, settings, false, ResultCode.NO_INTERNET_CONNECTION.getCode(), callback);
                return;
            }
            if (!is_valid_key) {
                notifyInitResult(context, settings, false, ResultCode.NO_DEVELOPER_KEY.getCode(), callback);
                return;
            }
            MissingComponentLog.log("initKitLocate started, KL_VERSION - 5.17", false);
            // The flag is persisted before the task runs, so readEnabledState already returns true
            // while init is in progress.
            writeEnabledState(context, true);
            adjustPendingInit(true);
            initStarted = true;
            initPending = true;
            initialized = false;
            // The call returns without waiting for the task, whatever the value of
            // wait_until_finished. That value only reaches InitTask as its force-start flag.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    InitTask config = new InitTask(is_force_start, is_api_key_changed);
                    runInit(context, settings, config, callback);
                    // Decremented only after runInit, and therefore its callback, has finished, so
                    // waiters wake after the result has been reported.
                    adjustPendingInit(false);
                }
            });
        } finally {
            stateLock.unlock();
        }
    }

    private void runInit(final Context context, final StorageAccessor settings, final InitTask config, final IKLSuccessFailResponse callback) {
        StopwatchLog app_init_timer = new StopwatchLog(context, "initKitLocate", KLConstants.INIT_TIMER);
        // This start time is what the interval check in shouldInitialize measures against.
        settings.setLongPref(KLConstants.LAST_INIT_START_TIME, Clock.getInstance().getCurrentTime());
        PreferenceMigrator.migrate(settings);
        // Runs two dispatch rounds. The results of the start event are wrapped in a listener,
        // which becomes the payload of the start-result event, and FlagCodeResult gives the final
        // success flag and code.
        FilterResult init_start_listeners = new FilterResult(
                Dispatcher.getInstance(context).collectServiceResults(context, Events.ServiceEventType.INIT_KITLOCATE_START, config));
        InitStartListener result_listener = new InitStartListener(init_start_listeners);
        FlagCodeResult init_start_result = new FlagCodeResult(
                Dispatcher.getInstance(context).collectServiceResults(context, Events.ServiceEventType.INIT_KITLOCATE_START_RESULT, result_listener));
        KitLocateInitializer.getInstance().notifyInitResult(context, settings, init_start_result.isSuccess(), init_start_result.getCode(), callback);
        // An init that brings up no services shuts the SDK down again. The shut-down is asked for
        // from the serial thread, as the public call does: it waits for its task on this
        // executor, whose only thread is running this init.
        if (!config.hasServices()) {
            KitLocateCore.getInstance().runAsync(new Runnable() {
                @Override
                public void run() {
                    shutKitLocate(context, "init without services");
                }
            }, "shutKitLocate");
        }
        app_init_timer.releaseAfter(0L);
    }

    /**
     * The steps run in this order: stop sensors, record the reason, clear the stub location, tell
     * the services, then clear the persisted flag last. readEnabledState therefore stays true
     * until the services have been told.
     */
    private void performShutdown(final Context context, final String reason) {
        MissingComponentLog.log("shutKitLocate requested", false);
        StorageAccessor settings = new StorageAccessor(context);
        SensorRegistry.getInstance().stopAll(context);
        settings.saveStatisticSingle("FUN_SHUT", reason, KLConstants.SHUT_STATISTIC);
        LocationCacheManager.getInstance().clearStubLocation(new StorageAccessor(context), true);
        Dispatcher.getInstance(context).collectServiceResults(context, Events.ServiceEventType.SHUT_KITLOCATE);
        writeEnabledState(context, false);
    }

    private void writeEnabledState(final Context context, final boolean is_initialized) {
        ManagerRegistry.getInstance()
                .getPreferenceStore()
                .setBooleanPref(context, KLConstants.KITLOCATE_ENABLED, is_initialized);
    }

    private boolean readEnabledState(final Context context) {
        return ManagerRegistry.getInstance()
                .getPreferenceStore()
                .getBooleanPref(context, KLConstants.KITLOCATE_ENABLED);
    }

    /**
     * INIT_STATE is written and a callback is fired on every call. The statistic and
     * REPORTED_INIT_STATE change only when the readiness differs from the last report. For
     * example, a report of true followed by another true records no statistic but still calls
     * success.
     */
    private void notifyInitResult(final Context context, final StorageAccessor settings, final boolean service_ready, final int init_result, final IKLSuccessFailResponse callback) {
        FlagState old_state = settings.getValuePref(KLConstants.REPORTED_INIT_STATE);
        settings.setValuePref(KLConstants.INIT_STATE, FlagState.fromFlags(service_ready, false));
        // Only report when the state differs from the last reported one
        boolean need_notify = old_state.isDefault() || !(old_state.getValue() == service_ready);
        if (service_ready) {
            if (need_notify) {
                settings.saveStatisticSingle("KITLOCATE", "1", KLConstants.KITLOCATE_ENABLED_STATISTIC);
            }
            CallbackDispatcher.notifyInitSuccess(context, init_result);
            if (callback != null) {
                callback.success(init_result);
            }
        } else {
            if (need_notify) {
                settings.saveStatisticSingle("KITLOCATE", "0", KLConstants.KITLOCATE_DISABLED_STATISTIC);
            }
            CallbackDispatcher.notifyInitFailure(context, init_result);
            if (callback != null) {
                callback.fail(init_result);
            }
        }
        if (need_notify) {
            settings.setValuePref(KLConstants.REPORTED_INIT_STATE, FlagState.fromFlags(service_ready, false));
        }
    }

    /**
     * A package name that differs from the app's own is recorded as a statistic but stored anyway.
     * A key that does not parse as a UUID is removed, and the method returns false. Certain known
     * key UUIDs select their own server URL, and every other key keeps the default.
     */
    private boolean applyApiKey(final Context context, final StorageAccessor settings, final String develop_key, final String package_name) {
        boolean is_develop_key_valid = false;
        String bundle_id = context.getApplicationContext().getPackageName();
        if (!package_name.equalsIgnoreCase(bundle_id)) {
            settings.saveStatisticWithCheck("ERR_BUNDLE_INVALID", new String[]{package_name, bundle_id}, KLConstants.BUNDLE_INVALID_STATISTIC);
        }
        settings.setStringPref(KLConstants.PACKAGE_NAME, package_name);
        UUID developKeyUuid = KitLocateCore.getInstance().parseUuid(develop_key);
        String url = "https://prod.service.example/";
        if (developKeyUuid == null) {
            settings.removeKey(KLConstants.API_KEY);
        } else {
            settings.setStringPref(KLConstants.API_KEY, develop_key);
            is_develop_key_valid = true;
            // Some keys are served by dedicated servers
            if (develop_key != null) {
                if (KLConstants.ANDROID_TEST_API_KEY.equals(developKeyUuid)) {
                    url = "http://203.0.113.10:8042/";
                } else if (KLConstants.IOS_TEST_API_KEY.equals(developKeyUuid)) {
                    url = "http://203.0.113.10:8042/";
                } else if (KLConstants.DEDICATED_SERVER_API_KEY.equals(developKeyUuid)) {
                    url = "https://locate.partner-one.example/";
                } else if (KLConstants.SECOND_DEDICATED_SERVER_API_KEY.equals(developKeyUuid)) {
                    url = "https://locate.partner-two.example/gateway/";
                }
            }
        }
        // The URL is written on every path, so a removed key also resets the server to the
        // default.
        settings.setStringPref(KLConstants.SERVER_URL, url);
        return is_develop_key_valid;
    }

    /**
     * Checks the cases in this order: key change, restart after a shutdown, forced first init,
     * package change, then the interval. The first one that applies wins. The chosen reason is
     * stored under INIT_DECISION, and "cooldown" means no init happens.
     */
    private boolean shouldInitialize(
            final Context context,
            final boolean is_api_key_changed,
            final boolean is_bundle_id_changed,
            final boolean service_ready) {
        final StorageAccessor settings = new StorageAccessor(context);
        boolean should_initialize = false;
        String decision = "";
        if (is_api_key_changed) {
            should_initialize = true;
            decision = "key";
        } else if ((initialized || !readEnabledState(context)) && settings.getBooleanConfig(KLConstants.INIT_AFTER_SHUT)) {
            should_initialize = true;
            decision = "shut";
        } else if (!initStarted && settings.getBooleanConfig(KLConstants.FORCE_FIRST_INIT)) {
            should_initialize = true;
            decision = "force";
        } else if (is_bundle_id_changed) {
            should_initialize = true;
            decision = "package";
        } else {
            // Cool down: a zero interval always allows init, a negative one never does
            long latency_minimum_interval;
            // The interval depends on whether the service is already ready, so the enabled and
            // disabled states can have different cool-downs.
            if (service_ready) {
                latency_minimum_interval = settings.getLongPref(KLConstants.INIT_INTERVAL_WHEN_ENABLED);
            } else {
                latency_minimum_interval = settings.getLongPref(KLConstants.INIT_INTERVAL_WHEN_DISABLED);
            }
            if (latency_minimum_interval == 0) {
                should_initialize = true;
                decision = "time";
            } else if (latency_minimum_interval > 0) {
                long last_init_start = settings.getLongPref(KLConstants.LAST_INIT_START_TIME);
                long current_millis = Clock.getInstance().getCurrentTime();
                if (Clock.getInstance().hasElapsed(current_millis, last_init_start, latency_minimum_interval)) {
                    should_initialize = true;
                    decision = "time";
                } else {
                    decision = "cooldown";
                }
            } else {
                decision = "cooldown";
            }
        }
        settings.setStringPref(KLConstants.INIT_DECISION, decision);
        return should_initialize;
    }
}
