/*
 * Runs library work on two single-thread executors and checks whether the host app's permissions,
 * manifest components, SIM and location providers are set up, storing each observed state flag and
 * logging a statistic when it first appears or changes. It also keeps the stored user ids, posts
 * ordinary and foreground-service notifications, tests the current time against configured
 * schedule and squelch windows, and adds or removes user geofences. Most methods build a fresh
 * StorageAccessor from the Context, so persistent state lives in that store rather than in fields.
 * Other components are reached through Dispatcher events and callbacks, and failures are written
 * as error statistics through logErrorToStore.
 */
package com.kl.kitlocate.obfuscated;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.receivers.KLBroadcastReceiver;
import com.kl.kitlocate.services.KLAccelerometerService;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLAddRemoveGeofenceResponse;
import com.kl.kitlocate.utilities.interfaces.IKLSuccessFailResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class KitLocateCore {

    private static final String LOG_TAG = KitLocateCore.class.getSimpleName() + ": ";
    /**
     * Created lazily by getInstance and kept for the life of the process; the shown code never
     * resets it.
     */
    private static KitLocateCore instance = null;

    /**
     * One worker thread, so tasks from runBlocking and runAsync never overlap and run in the order
     * they were submitted.
     */
    private final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    /**
     * A separate single thread for runOnBackground, so its tasks do not queue behind serial tasks;
     * they are ordered only among themselves.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    private KitLocateCore() {
    }

    /**
     * synchronized so two threads calling it for the first time at once cannot build two
     * instances.
     */
    public static synchronized KitLocateCore getInstance() {
        if (instance == null) {
            instance = new KitLocateCore();
        }
        return instance;
    }

    /**
     * Submits the task to the serial queue and waits for it, so the caller sees its effects on
     * return. It must not be called from a task already on the serial queue, because the lone
     * thread would then wait on itself. An interruption or an exception thrown by the task is
     * caught, and the method simply returns.
     */
    public void runBlocking(final Runnable runnable, String tag) {
        try {
            Future<?> future = serialExecutor.submit(new Runnable() {
                public void run() {
                    runnable.run();
                }
            });
            // get() blocks until the runnable finishes; a RuntimeException thrown by the task
            // arrives here wrapped in ExecutionException.
            future.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
    }

    /**
     * Queues the task without waiting; it runs after everything already queued by runBlocking or
     * runAsync.
     */
    public void runAsync(final Runnable runnable, String tag) {
        serialExecutor.execute(new Runnable() {
            public void run() {
                runnable.run();
            }
        });
    }

    public void runOnBackground(final Runnable runnable, String tag) {
        backgroundExecutor.execute(new Runnable() {
            public void run() {
                runnable.run();
            }
        });
    }

    /**
     * Order matters. Config and server-sourced geofences are wiped on every call, even when no
     * user is stored. The user id is read before clearUserId so the statistic can still carry it.
     * With no valid stored id the method stops there, and no USER_CHANGED event is sent.
     */
    public void handleUserDeleted(Context context, StorageAccessor preferences, String debugPrevious, boolean wasSuccess) {
        preferences.deleteAllConfig();
        preferences.deleteReceivedGeofences(KLGeofence.Received.SERVER);
        String userId = getUserIdFromContext(context);
        if (!isValidUserId(userId)) {
            return;
        }
        clearUserId(preferences);
        if (isValidUserId(userId)) {
            String[] args = new String[2];
            args[0] = debugPrevious;
            args[1] = userId;
            // The statistic args are the caller's debug text followed by the removed user id.
            preferences.saveStatisticWithCheck("ERR_USER_DELETED", args, KLConstants.STAT_USER_DELETED);
        }
        // Listeners learn of the removal through the dispatcher, and wasSuccess travels in the
        // payload.
        Dispatcher.getInstance(context).dispatchAppEvent(context, Events.EventType.USER_CHANGED, new UserChangedPayload(wasSuccess));
    }

    /**
     * Returns null instead of throwing for a null or malformed string, so isValidUuid can test any
     * input.
     */
    public UUID parseUuid(String uuidString) {
        try {
            return UUID.fromString(uuidString);
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        }
        return null;
    }

    public boolean isValidUuid(String uuidString) {
        return parseUuid(uuidString) != null;
    }

    /**
     * Builds readable setup problems and, as a side effect, records each permission, receiver and
     * service state through recordPermissionState, so calling it also updates stored flags and
     * statistics. An empty list means every reported check passed.
     */
    public ArrayList<String> collectSetupIssues(Context context, String manualSdkKey) {
        ArrayList<String> missing = new ArrayList<String>();
        if (!isValidUuid(manualSdkKey)) {
            missing.add("Developer key is not in the format of UUID " + manualSdkKey);
        }
        if (!checkPermissionAndRecord(context, "android.permission.WRITE_EXTERNAL_STORAGE", KLConstants.PERMISSION_WRITE_EXTERNAL_STORAGE, "WRITE_EXTERNAL_STORAGE")) {
        }
        // checkSimState returns null for a ready SIM, and also when there is no telephony service,
        // so neither case adds a message.
        String simError = checkSimState(context);
        if (simError != null) {
            missing.add("Missing sim in Device, error: " + simError);
        }
        if (!checkPermissionAndRecord(context, "android.permission.INTERNET", KLConstants.PERMISSION_INTERNET, "INTERNET")) {
            missing.add("Missing permission android.permission.INTERNET");
        }
        if (!checkPermissionAndRecord(context, "android.permission.READ_PHONE_STATE", KLConstants.PERMISSION_READ_PHONE_STATE, "READ_PHONE_STATE")) {
            missing.add("Missing permission android.permission.READ_PHONE_STATE");
        }
        if (!checkPermissionAndRecord(context, "android.permission.RECEIVE_BOOT_COMPLETED", KLConstants.PERMISSION_RECEIVE_BOOT_COMPLETED, "RECEIVE_BOOT_COMPLETED")) {
            missing.add("Missing permission android.permission.RECEIVE_BOOT_COMPLETED");
        }
        if (!checkPermissionAndRecord(context, "android.permission.ACCESS_COARSE_LOCATION", KLConstants.PERMISSION_ACCESS_COARSE_LOCATION, "ACCESS_COARSE_LOCATION")) {
            missing.add("Missing permission android.permission.ACCESS_COARSE_LOCATION");
        }
        if (!checkPermissionAndRecord(context, "android.permission.ACCESS_FINE_LOCATION", KLConstants.PERMISSION_ACCESS_FINE_LOCATION, "ACCESS_FINE_LOCATION")) {
            missing.add("Missing permission android.permission.ACCESS_FINE_LOCATION");
        }
        // Unlike checkPermissionAndRecord, the receiver and service checks use the tag as given,
        // so their callers pass it already prefixed with PER_.
        if (!getInstance().checkReceiverEnabled(context, KLBroadcastReceiver.class, KLConstants.BROADCAST_RECEIVER_STATE, "PER_KITLOCATE_BROADCAST_RECEIVER")) {
            missing.add("Missing receiver com.kl.receivers.KLBroadcastReceiver");
        }
        if (!checkPermissionAndRecord(context, "android.permission.CHANGE_WIFI_STATE", KLConstants.PERMISSION_CHANGE_WIFI_STATE, "CHANGE_WIFI_STATE")) {
            missing.add("Missing permission android.permission.CHANGE_WIFI_STATE");
        }
        if (!checkPermissionAndRecord(context, "android.permission.ACCESS_WIFI_STATE", KLConstants.PERMISSION_ACCESS_WIFI_STATE, "ACCESS_WIFI_STATE")) {
            missing.add("Missing permission android.permission.ACCESS_WIFI_STATE");
        }
        if (!checkPermissionAndRecord(context, "android.permission.ACCESS_NETWORK_STATE", KLConstants.PERMISSION_ACCESS_NETWORK_STATE, "ACCESS_NETWORK_STATE")) {
            missing.add("Missing permission android.permission.ACCESS_NETWORK_STATE");
        }
        if (!checkPermissionAndRecord(context, "android.permission.WAKE_LOCK", KLConstants.PERMISSION_WAKE_LOCK, "WAKE_LOCK")) {
            missing.add("Missing permission android.permission.WAKE_LOCK");
        }
        if (!checkServiceRegistered(context, KLLocationService.class, KLConstants.LOCATION_SERVICE_STATE, "PER_LOCATION_SERVICE")) {
            missing.add("Missing service com.kl.services.KLLocationService");
        }
        if (!checkServiceRegistered(context, KLAccelerometerService.class, KLConstants.ACCELEROMETER_SERVICE_STATE, "PER_ACCELEROMETER_SERVICE")) {
            missing.add("Missing service com.kl.services.KLAccelerometerService");
        }
        // Push registration problems come from GcmRegistration and are appended unchanged.
        missing.addAll(GcmRegistration.getSetupProblems(context, true));
        // Each provider is reported as missing or as disabled, never both, because enablement is
        // checked only for an available provider.
        LocationWaiter.ProviderState satelliteState = LocationWaiter.getGpsState(context);
        if (!satelliteState.isAvailable()) {
            missing.add("Device location satellite is missing");
        } else if (!satelliteState.isEnabled()) {
            missing.add("User location satellites is disabled");
        }
        LocationWaiter.ProviderState networkState = LocationWaiter.getNetworkState(context);
        if (!networkState.isAvailable()) {
            missing.add("Device location network is missing");
        } else if (!networkState.isEnabled()) {
            missing.add("User location network is disabled");
        }
        return missing;
    }

    /**
     * With asyncEnabled true, the checks run on a new thread and the method returns at once. With
     * false, run() is called directly, so the checks execute on the caller's thread and finish
     * before the method returns. Either way, issues go to MissingComponentLog, not back to the
     * caller.
     */
    public void checkSetupAsync(final Context context, final String manualSdkKey, boolean asyncEnabled) {
        Thread checkThread = new Thread(new Runnable() {
            public void run() {
                ArrayList<String> missing = collectSetupIssues(context, manualSdkKey);
                for (String issue : missing) {
                    MissingComponentLog.log(issue, true);
                }
            }
        });
        if (asyncEnabled) {
            checkThread.start();
        } else {
            checkThread.run();
        }
    }

    /**
     * Maps TelephonyManager.getSimState to a name, returning null for READY and the name
     * otherwise. The PER_SIM_STATE statistic is written only when the state differs from the last
     * stored one, so repeated checks with the same SIM log once.
     */
    public String checkSimState(Context context) {
        StorageAccessor preferences = new StorageAccessor(context);
        boolean simReady = false;
        String simState = null;
        int simFlag = -1;

        // "phone" is the telephony system service; if it is missing, simFlag stays -1 and simState
        // stays null.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        if (telephonyManager != null) {
            simFlag = telephonyManager.getSimState();
            // Codes 1 to 5 are the platform's SIM_STATE_ABSENT, PIN_REQUIRED, PUK_REQUIRED,
            // NETWORK_LOCKED and READY values; any other state is reported as UNKNOWN.
            switch (simFlag) {
                case 1:
                    simState = "ABSENT";
                    break;
                case 2:
                    simState = "PIN_REQUIRED";
                    break;
                case 3:
                    simState = "PUK_REQUIRED";
                    break;
                case 4:
                    simState = "NETWORK_LOCKED";
                    break;
                case 5:
                    simReady = true;
                    simState = "READY";
                    break;
                default:
                    simState = "UNKNOWN";
                    break;
            }
        }

        int storedSimState = preferences.getIntPref(KLConstants.LAST_SIM_STATE);
        // A stored -1 counts as never seen, so the first check logs. After that, only a change is
        // logged, for example from 1 to 5 when a SIM becomes ready, and the new flag is saved.
        if (storedSimState == -1 || storedSimState != simFlag) {
            preferences.setIntPref(KLConstants.LAST_SIM_STATE, simFlag);
            String perSimState = "PER_SIM_STATE";
            if (simReady) {
                preferences.saveStatisticSingle(perSimState, simState, KLConstants.STAT_STATE_ON);
            } else {
                preferences.saveStatisticSingle(perSimState, simState, KLConstants.STAT_STATE_OFF);
            }
        }

        if (simReady) {
            return null;
        } // no error
        return simState;
    }

    public String getStoredAppKey(Context context) {
        StorageAccessor preferences = new StorageAccessor(context);
        // The cached key is stored under a key scoped to this app's package name.
        ConfigKey<String> cacheKey = KLConstants.APP_KEY.forPackage(context.getApplicationContext().getPackageName());
        return preferences.getStringPref(cacheKey);
    }

    /**
     * Only dispatches the event; the sync itself is done by whichever handler receives
     * FORCE_COMMUNICATION_WITH_STATISTICS.
     */
    public void forceStatisticsSync(Context context) {
        Events.EventType event = Events.EventType.FORCE_COMMUNICATION_WITH_STATISTICS;
        Dispatcher.getInstance(context).dispatchAppEvent(context, event);
    }

    /**
     * Returns null without contacting the server when neither credential is stored; otherwise
     * returns whatever ServerRequests gives back.
     */
    public ArrayList<ArrayList<String>> pushGeofences(Context context, ArrayList<?> extraParams) {
        if (hasStoredCredentials(context)) {
            return ServerRequests.pushGeofences(context, extraParams);
        }
        return null;
    }

    /**
     * Same credential gate as pushGeofences.
     */
    public ArrayList<ArrayList<String>> sendDebugRequest(Context context, String[] statIds) {
        if (hasStoredCredentials(context)) {
            return ServerRequests.sendDebugRequest(context, statIds);
        }
        return null;
    }

    /**
     * Parses the stored ACK_RESPONSE text into rows. The rows are accepted only when the first row
     * has at least two cells and its first cell is ACKACK in any letter case; otherwise the method
     * returns null, including when nothing is stored.
     */
    public ArrayList<ArrayList<String>> getAckResponse(Context context) {
        StorageAccessor preferences = new StorageAccessor(context);
        ArrayList<ArrayList<String>> ackService = ServerSync.parseRows(preferences.getStringPref(KLConstants.ACK_RESPONSE));
        if (ackService == null || ackService.size() <= 0 || ackService.get(0).size() <= 1
                || !ackService.get(0).get(0).equalsIgnoreCase("ACKACK")) {
            return null;
        }
        return ackService;
    }

    /**
     * The roles differ from the names. contentText becomes the ticker, contentTitle becomes the
     * body and big text, and contentPanelTitle, or the app label, becomes the title. customId is
     * the notification id, so a later call with the same id replaces this notification. Returns
     * false after logging error code 145 when anything throws.
     */
    public boolean showNotification(Context context, String contentText,
                                    String contentTitle, String contentPanelTitle,
                                    Intent intent, int smallIconId, Bitmap largeBitmap,
                                    boolean alertOnce, boolean isSound, Uri soundUri,
                                    int customId, boolean uniqueId, long waitLimit,
                                    long additionalDelay, boolean flag2, String extraText) {
        String resolvedPanelTitle;
        try {
            // The displayed timestamp is now plus additionalDelay, but the notification is still
            // posted immediately.
            long postTime = Clock.getInstance().getCurrentTime() + additionalDelay;
            // A null panel title falls back to the app label, or to "unknown" when the package
            // info cannot be read.
            if (contentPanelTitle == null) {
                PackageManager packageManager = context.getApplicationContext().getPackageManager();
                ApplicationInfo appInfo;
                try {
                    appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    appInfo = null;
                }
                final String appName = (String) (appInfo != null ? packageManager.getApplicationLabel(appInfo) : "unknown");
                resolvedPanelTitle = appName;
            } else {
                resolvedPanelTitle = contentPanelTitle;
            }

            // flag2 records a PUSH_SENT statistic with the current date and refreshes the last
            // push time. The time is overwritten only while the stored value is non-negative, so a
            // negative stored value stays as it is.
            if (flag2) {
                StorageAccessor preferences = new StorageAccessor(context);
                preferences.saveStatisticSingle("PUSH_SENT", GeoMath.toDisplayDate(new Date()), KLConstants.STAT_PUSH_SENT);
                if (preferences.getLongPref(KLConstants.LAST_PUSH_SENT_TIME) >= 0) {
                    preferences.setLongPref(KLConstants.LAST_PUSH_SENT_TIME, Clock.getInstance().getCurrentTime());
                }
            }
            // The StopwatchLog is built only for its constructor's effect and is not kept;
            // waitLimit is passed as its limit.
            if (uniqueId) new StopwatchLog(context, StopwatchLog.buildFlags(true), waitLimit, "Notification",
                    KLConstants.STOPWATCH_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An empty Intent still lets PendingIntent.getActivity build a content intent when the
            // caller gave none.
            if (intent == null) {
                intent = new Intent();
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this method
            // shares one PendingIntent, whose extras are replaced by the latest intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification;
            // Chooses between Notification.Builder and the field-based legacy Notification; both
            // paths set the icon, ticker, timestamp, sound and auto-cancel.
            if (KLConstants.USE_NOTIFICATION_BUILDER) {
                final Notification.Builder builder = new Notification.Builder(context);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(smallIconId);
                if (largeBitmap != null) {
                    builder.setLargeIcon(largeBitmap);
                }
                if (contentText != null) {
                    builder.setTicker(contentText);
                }
                builder.setWhen(postTime);
                builder.setAutoCancel(true);
                builder.setContentTitle(resolvedPanelTitle);
                if (extraText != null) {
                    builder.setSubText(extraText);
                }
                boolean soundPlayed = false;
                if (soundUri != null) {
                    builder.setSound(soundUri);
                    soundPlayed = true;
                }
                // setDefaults(2) is the platform DEFAULT_VIBRATE value and 1 is DEFAULT_SOUND.
                if (alertOnce) {
                    builder.setDefaults(2);
                }
                // A custom sound URI takes precedence over the default sound. Each call replaces the
                // defaults, so vibration is kept here.
                if (isSound && !soundPlayed) {
                    builder.setDefaults(alertOnce ? 2 | 1 : 1);
                }
                // The body text is contentTitle. With USE_NOTIFICATION_BUILD it is also shown
                // expanded through BigTextStyle; otherwise the older getNotification call builds
                // the notification.
                builder.setContentText(contentTitle);
                if (KLConstants.USE_NOTIFICATION_BUILD) {
                    builder.setStyle(new Notification.BigTextStyle().bigText(contentTitle));
                    notification = builder.build();
                } else {
                    notification = builder.getNotification();
                }
            }
            else {
                // The legacy path ORs the default flags together, so sound and vibration can both
                // be set without one call replacing the other.
                notification = new Notification();
                notification.icon = smallIconId;
                if (contentText != null) {
                    notification.tickerText = contentText;
                }
                notification.when = postTime;
                boolean customSoundSet = false;
                if (soundUri != null) {
                    notification.sound = soundUri;
                    customSoundSet = true;
                }
                if (isSound && !customSoundSet) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                if (alertOnce) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                notification.setLatestEventInfo(context, resolvedPanelTitle, contentTitle, pendingIntent);
                // Plain assignment, so FLAG_AUTO_CANCEL is the only flag on this notification.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            }

            notificationManager.notify(customId, notification);
            return true;
        } catch (final Throwable th) {
            logError(context, "145", th);
        }
        return false; // failed show or error
    }

    /**
     * Reads the configured start and end weekdays and tests today's Calendar weekday against them.
     */
    public boolean isWithinScheduleWindow(StorageAccessor preferences) {
        int startDay = preferences.getIntConfig(KLConstants.SCHEDULE_START_DAY);
        int endDay = preferences.getIntConfig(KLConstants.SCHEDULE_END_DAY);
        return isDayInRange(startDay, endDay, Calendar.getInstance());
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). A bound of -1 accepts every day; otherwise
     * the day must lie between start and end inclusive, with no wrap past Saturday, so start 6 and
     * end 2 match no day.
     */
    public boolean isDayInRange(int startDay, int endDay, Calendar calendar) {
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return isValueInRange(dayOfWeek, startDay, endDay, -1);
    }

    /**
     * Same test as isWithinScheduleWindow, but for HHMM start and end times against the current
     * hour and minute.
     */
    public boolean isWithinScheduleTimes(StorageAccessor preferences) {
        int startTime = preferences.getIntConfig(KLConstants.SCHEDULE_START_TIME);
        int endTime = preferences.getIntConfig(KLConstants.SCHEDULE_END_TIME);
        return isTimeInRange(startTime, endTime, Calendar.getInstance());
    }

    public boolean isTimeInRange(int startTime, int endTime, Calendar calendar) {
        // Equal bounds, including both -1, mean no time restriction.
        if (startTime == endTime) {
            return true;
        }
        // The current time is encoded as HHMM, so 13:05 gives 1305, matching the configured
        // format.
        int checkTimem = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
        // For 2200 to 0600 at 01:30, the check value becomes 2530 and the end becomes 3000, so
        // 01:30 falls inside. An end of -1 turns the test off and is left as it is.
        if (startTime > endTime && endTime != -1) {
            if (startTime > checkTimem) {
                checkTimem += 2400;
            }
            endTime += 2400;
        }
        return isValueInRange(checkTimem, startTime, endTime, -1);
    }

    /**
     * check is the sentinel that switches a bound off: if either bound equals it, any value
     * passes; otherwise an inclusive range test applies.
     */
    private boolean isValueInRange(int value, int minValue, int maxValue, int check) {
        return (minValue == check || maxValue == check || (minValue <= value && value <= maxValue));
    }

    /**
     * True when either the primary or the alternate credential config is non-empty.
     */
    public boolean hasStoredCredentials(Context context) {
        return !new StorageAccessor(context).getStringConfig(KLConstants.SERVER_CREDENTIAL).equalsIgnoreCase("")
                || !new StorageAccessor(context).getStringConfig(KLConstants.SERVER_CREDENTIAL_ALT).equalsIgnoreCase(
                "");
    }

    /**
     * granted becomes true when the caller or this app holds the permission, or, failing that,
     * when it appears in the manifest's requested permissions, so a declared but ungranted
     * permission still counts. The result is recorded under "PER_" plus the tag. Any Throwable is
     * logged as 314, and the value reached so far is returned.
     */
    public boolean checkPermissionAndRecord(Context context, String permissionName, ConfigKey<FlagState> flagOption, String tag) {
        boolean granted = false;
        try {
            granted = (context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
            if (!granted) {
                int requestedPermGroupsFlag = PackageManager.GET_PERMISSIONS;
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), requestedPermGroupsFlag);
                String[] permissionsRequested = packageInfo.requestedPermissions;
                if (permissionsRequested != null) {
                    for (String permRequested : permissionsRequested) {
                        if (permRequested.equals(permissionName)) {
                            granted = true;
                        }
                    }
                }
            }

            // Recording happens after both checks, so the stored flag reflects the final value.
            recordPermissionState(context, "PER_" + tag, flagOption, granted);
        } catch (final Throwable th) {
            logError(context, "314", th);
        }
        return granted;
    }

    /**
     * Records a boolean state as "1" or "0", using the shared ON and OFF statistic configs.
     */
    public void recordPermissionState(Context context, String perTag, ConfigKey<FlagState> flag, boolean isGranted) {
        updateStateFlag(context, perTag, flag, isGranted, KLConstants.STAT_STATE_ON, KLConstants.STAT_STATE_OFF, "1", "0");
    }

    /**
     * Writes a statistic only when the state was never stored (default) or has flipped, then
     * stores the new value. Stored true with newState true does nothing; stored true with newState
     * false logs offValue under offConfig and saves false.
     */
    public void updateStateFlag(Context context, String stateTag, ConfigKey<FlagState> stateFlag, boolean newState, ConfigFlag<Boolean> onConfig,
                                ConfigFlag<Boolean> offConfig, String onValue, String offValue) {
        StorageAccessor preferences = new StorageAccessor(context);
        FlagState storedState = preferences.getValuePref(stateFlag);
        boolean didChange = (storedState.isDefault()) || (storedState.getValue() != newState);
        if (didChange) {
            String stateValue;
            if (newState) {
                stateValue = onValue;
                preferences.saveStatisticSingle(stateTag, stateValue, onConfig);
            } else {
                stateValue = offValue;
                preferences.saveStatisticSingle(stateTag, stateValue, offConfig);
            }
            // Saved after the statistic, so the next call compares against this value.
            preferences.setValuePref(stateFlag, FlagState.fromFlags(newState, false));
        }
    }

    /**
     * Resolves an explicit Intent for serviceClass with MATCH_DEFAULT_ONLY, and any match counts
     * as registered. A null PackageManager is treated as not registered. The result is recorded
     * under serviceTag whether it is true or false.
     */
    public boolean checkServiceRegistered(Context context, Class<?> serviceClass, ConfigKey<FlagState> stateFlag, String serviceTag) {
        boolean isRegistered = false;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            Intent intent = new Intent(context, serviceClass);
            int flags = PackageManager.MATCH_DEFAULT_ONLY;
            List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, flags);

            if (resolveInfo != null && resolveInfo.size() > 0) {
                isRegistered = true;
            }
        }
        recordPermissionState(context, serviceTag, stateFlag, isRegistered);
        return isRegistered;
    }

    /**
     * Logs FUN_INIT with the pending init tag, the connection parameter and the device info.
     */
    public void recordInit(StorageAccessor preferences, String connectionParam, String escapedDeviceInfo) {
        String initTag = preferences.getStringPref(KLConstants.INIT_TAG);
        if (initTag == null) {
            initTag = "null";
        }
        String[] args = new String[3];
        args[0] = initTag;
        args[1] = connectionParam;
        args[2] = escapedDeviceInfo;
        preferences.saveStatisticWithCheck("FUN_INIT", args, KLConstants.STAT_FUN_INIT);
        // The tag is removed after logging, so the next init logs the text "null" unless a new tag
        // has been stored.
        preferences.removeKey(KLConstants.INIT_TAG);
    }

    /**
     * A null id is stored as the empty string. The statistic, the store and the SAVE_UNIQUE_ID
     * event happen when forced, when nothing was stored, or when the id differs ignoring case; a
     * case-only change counts as the same id.
     */
    public void saveUniqueUserId(Context context, String userId, boolean forceCommunication) {
        StorageAccessor preferences = new StorageAccessor(context);
        String storedUserId = preferences.getStringPref(KLConstants.UNIQUE_USER_ID);
        if (userId == null) {
            userId = "";
        }
        boolean isNewUserId = forceCommunication || storedUserId == null || !storedUserId.equalsIgnoreCase(userId);
        if (isNewUserId) {
            preferences.saveStatisticSingle("UUSID", userId, KLConstants.STAT_UUSID);
            preferences.setStringPref(KLConstants.UNIQUE_USER_ID, userId);
            Dispatcher.getInstance(context).dispatchAppEvent(context, Events.EventType.SAVE_UNIQUE_ID);
        }
    }

    /**
     * Rejects null, the empty string and the USER_ID default value, all compared ignoring case.
     */
    public boolean isValidUserId(String userId) {
        if (userId == null) {
            return false;
        }
        return (!userId.equalsIgnoreCase(KLConstants.USER_ID.getDefaultValue()) && !userId.equalsIgnoreCase(""));
    }

    public String getUserIdFromContext(Context context) {
        return getStoredUserId(new StorageAccessor(context));
    }

    public String getStoredUserId(StorageAccessor preferences) {
        return preferences.getStringPref(KLConstants.USER_ID);
    }

    public void clearUserId(StorageAccessor preferences) {
        preferences.removeKey(KLConstants.USER_ID);
    }

    /**
     * Ignores null and the default value. It stores newUserId and notifies callbacks when the old
     * id is invalid or differs ignoring case, and returns true only then. For example, stored
     * "abc" and new "ABC" returns false and stores nothing.
     */
    public boolean updateUserId(Context context, StorageAccessor preferences, String newUserId) {
        if (newUserId != null && !newUserId.equalsIgnoreCase(KLConstants.USER_ID.getDefaultValue())) {
            String oldUserId = getStoredUserId(preferences);
            boolean hasChanged = !isValidUserId(oldUserId) || !oldUserId.equalsIgnoreCase(newUserId);
            if (hasChanged) {
                preferences.setStringPref(KLConstants.USER_ID, newUserId);
                CallbackDispatcher.notifyUserChanged(context, newUserId);
                return true;
            }
        }
        return false;
    }

    /**
     * Passing true removes the foreground notification as the service leaves the foreground; a
     * null service is ignored.
     */
    public void stopForegroundService(Service service) {
        if (service != null) {
            boolean removeNotification = true;
            service.stopForeground(removeNotification);
        }
    }

    /**
     * When SHOW_SERVICE_NOTIFICATION is set, puts the service into the foreground. The
     * notification's title is the service class's simple name, its body is the counts for
     * locationMode, and its id comes from the mode, so each mode has its own id.
     */
    public void reportIfEnabled(ServicePackage servicePackage, LocationMode locationMode) {
        StorageAccessor preferences = new StorageAccessor(servicePackage.getService());
        boolean enabled = preferences.getBooleanPref(KLConstants.SHOW_SERVICE_NOTIFICATION);
        if (enabled) {
            String simpleName = servicePackage.getService().getClass().getSimpleName();
            String locationMeasure = servicePackage.describeCounts(locationMode);
            boolean noSound = false;
            int extraTag = locationMode.getNotificationId();
            // noSound is passed as the testing argument, so no StopwatchLog is created here.
            showForegroundNotification(servicePackage.getService(), simpleName, locationMeasure, noSound, extraTag);
        }
    }

    /**
     * When FOREGROUND_ENABLED is set, shows the stored title and text under the fixed id 156212;
     * nothing happens if the stored icon name does not resolve.
     */
    public void startServiceForeground(Service service) {
        StorageAccessor preferences = new StorageAccessor(service);
        boolean isForeground = preferences.getBooleanPref(KLConstants.FOREGROUND_ENABLED);
        if (isForeground) {
            String titleText = preferences.getStringPref(KLConstants.FOREGROUND_TITLE);
            String contentText = preferences.getStringPref(KLConstants.FOREGROUND_TEXT);
            showForegroundNotification(service, titleText, contentText, false, 156212);
        }
    }

    /**
     * Returns -1 when the package cannot be found.
     */
    public int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return -1;
    }

    /**
     * Requires the battery statistic config to be on. The interval is in seconds: a positive value
     * logs once per elapsed interval, zero logs on every call, and a negative value never logs.
     */
    public void logBatteryState(Context context, StorageAccessor preferences) {
        boolean canLog = preferences.getBooleanConfig(KLConstants.STAT_BATTERY);
        if (!canLog) {
            return;
        }
        float refreshRate = preferences.getFloatConfig(KLConstants.BATTERY_LOG_INTERVAL);
        boolean readyForLogging = false;
        if (refreshRate > 0) {
            long now = Clock.getInstance().getCurrentTime();
            long timeLastLogged = preferences.getLongPref(KLConstants.LAST_BATTERY_LOG_TIME);
            // An interval of 300 becomes 300000 ms through secondsToMillis. The timestamp is
            // stamped as soon as the interval has passed, before the battery is read, so a failed
            // read still waits a full interval.
            if (Clock.getInstance().hasElapsed(now, timeLastLogged, GeoMath.secondsToMillis(refreshRate))) {
                readyForLogging = true;
                preferences.setLongPref(KLConstants.LAST_BATTERY_LOG_TIME, now);
            }
        } else if (refreshRate == 0) {
            readyForLogging = true;
        }
        try {
            if (readyForLogging) {
                final Context appContext = context.getApplicationContext();
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                BroadcastReceiver ignored = null; // registering with null means don't need to unregister
                // With a null receiver, registerReceiver just returns the sticky
                // ACTION_BATTERY_CHANGED intent, or null when none has been sent.
                Intent intent = appContext.registerReceiver(ignored, filter);

                if (intent != null) {
                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                    int levelNum = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    int scaling = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                    // The format is level/scale, plugged, health, status, with -1 for any missing
                    // extra; level 85 on scale 100 starts the text with 85/100.
                    String info = levelNum + "/" + scaling + ", " + plugged + ", " + health + ", " + status;
                    preferences.saveStatisticSingle("BATTERY", info, KLConstants.STAT_BATTERY);
                }

            }
        } catch (final Throwable e) {
            // Failures are logged as error 390 directly to the given store.
            logErrorToStore(preferences, "390", e);
        }
    }

    /**
     * Returns 0 for a null or empty name; getIdentifier also returns 0 when no drawable has that
     * name.
     */
    private int getDrawableId(Context context, String resourceName) {
        if (resourceName == null || resourceName.equalsIgnoreCase("")) {
            return 0;
        }
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * Requires the stored FOREGROUND_ICON to resolve to a drawable; without it nothing is shown,
     * startForeground is not called, and false is returned. Otherwise builds an ongoing
     * notification and promotes the service under uniqueId.
     */
    private boolean showForegroundNotification(Service service, String contentTitle, String contentText, boolean testing, int uniqueId) {
        StorageAccessor preferences = new StorageAccessor(service);
        String foregroundIcon = preferences.getStringPref(KLConstants.FOREGROUND_ICON);
        int smallIconId = getDrawableId(service, foregroundIcon);
        if (smallIconId != 0) {
            // testing creates a StopwatchLog with a fixed 5000 ms limit.
            if (testing) new StopwatchLog(service, StopwatchLog.buildFlags(true), 5000L,
                    "Notification", KLConstants.STOPWATCH_NOTIFICATION);

            PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, new Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification;

            if (KLConstants.USE_NOTIFICATION_BUILDER) {
                final Notification.Builder builder = new Notification.Builder(service);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(smallIconId);
                // Ongoing and not auto-cancel, so the user cannot swipe it away while the service
                // is in the foreground.
                builder.setAutoCancel(false);
                builder.setContentTitle(contentTitle);
                builder.setOngoing(true);
                builder.setContentText(contentText);
                if (KLConstants.USE_NOTIFICATION_BUILD) {
                    notification = builder.build();
                }
                else {
                    notification = builder.getNotification();
                }
            } else {
                notification = new Notification();
                notification.icon = smallIconId;
                notification.setLatestEventInfo(service, contentTitle, contentText, pendingIntent);
                // The legacy path marks the notification as an ongoing event.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
            }

            // Reusing the same uniqueId replaces the earlier foreground notification.
            service.startForeground(uniqueId, notification);
            return true;
        }

        return false;
    }

    /**
     * Reads the squelch switch, the start and stop strings, the default delay and the random range
     * from config, and evaluates them against the current time.
     */
    public long getSquelchDelay(StorageAccessor preferences) {
        boolean squelchIsEnabled = preferences.getBooleanConfig(KLConstants.SQUELCH_ENABLED);
        String dateTimes = preferences.getStringConfig(KLConstants.SQUELCH_START_TIMES);
        String endDateTimes = preferences.getStringConfig(KLConstants.SQUELCH_STOP_TIMES);
        long defaultDelay = preferences.getLongConfig(KLConstants.SQUELCH_DEFAULT_DELAY);
        long randomDelayRange = preferences.getLongConfig(KLConstants.SQUELCH_RANDOM_RANGE);
        Calendar nowCalendar = Calendar.getInstance();
        return computeSquelchDelay(preferences, squelchIsEnabled, dateTimes, endDateTimes, defaultDelay, randomDelayRange, nowCalendar);
    }

    /**
     * Start and stop times are "HHMM" values, either one for every day or seven comma separated
     * values (one per weekday, negative meaning none). Returns the delay in milliseconds until the
     * current squelch period ends, or -1 when not inside one.
     */
    public long computeSquelchDelay(StorageAccessor preferences, boolean squelchIsEnabled, String dateTimes, String endDateTimes, long defaultDelay, long randomDelayRange, Calendar nowCalendar) {
        // A disabled squelch, or an empty start or stop string, returns -1 before any parsing.
        // Entries are parsed with Integer.valueOf, which throws NumberFormatException on
        // non-numeric text.
        if (!squelchIsEnabled) {
            return -1;
        }
        if (dateTimes.equalsIgnoreCase("") || endDateTimes.equalsIgnoreCase("")) {
            return -1;
        }
        int dayOfWeek = -1;
        boolean isValid = true;

        int startDay;
        int starttime;
        int stopDay;
        int stoptime;
        int extraDays = -1;

        // Converts Calendar's 1-based weekday to 0 (Sunday) through 6 (Saturday), so it indexes
        // the seven-value lists directly.
        dayOfWeek = nowCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        int timem = nowCalendar.get(Calendar.HOUR_OF_DAY) * 100 + nowCalendar.get(Calendar.MINUTE);

        startDay = -1;
        String[] startTimes = dateTimes.split(",");
        String[] stopTimes = endDateTimes.split(",");
        starttime = -1;
        // With one start value, the period is taken to start today, and a negative value means no
        // squelch.
        if (startTimes.length == 1) {
            startDay = dayOfWeek;
            starttime = Integer.valueOf(startTimes[0]);
            if (starttime < 0) {
                isValid = false;
            }
        }
        else if (startTimes.length == 7) {
            startDay = dayOfWeek;
            starttime = Integer.valueOf(startTimes[startDay]);
            // If today's start has already passed, the period began today and startDay stays on
            // today.
            if (starttime >= 0 && timem >= starttime) {
            }
            else {
                // Today's start is missing or still ahead, so the loop looks for the most recent
                // earlier start. For example, on Wednesday (3) with a start only on Monday (1),
                // Tuesday is passed over, Monday is found on the second pass, and extraDays ends
                // at 1.
                isValid = false;
                // extraDays ends up as the number of days back to the last start time
                for (extraDays = 0; extraDays < 6; extraDays++) {
                    startDay -= 1;
                    if (startDay < 0) {
                        startDay = 6;
                    }
                    starttime = Integer.valueOf(startTimes[startDay]);
                    if (starttime >= 0) {
                        isValid = true;
                        break;
                    }
                }
                // With no start on any of the previous six days, the code falls back to today's
                // start even though it is still ahead of now, leaving extraDays at 6.
                if (!isValid) {
                    startDay = dayOfWeek;
                    starttime = Integer.valueOf(startTimes[startDay]);
                    if (starttime >= 0) {
                        isValid = true;
                    }
                }
            }
        }

        if (isValid) {
            stoptime = -1;
            stopDay = startDay;
            // A single stop below the start means the window crosses midnight. With start 2200 and
            // stop 0600, now 0130 gives time 2530 against stop 3000, which is inside; now 1200
            // gives 3600, which is outside. A negative stop leaves isValid unchanged.
            if (stopTimes.length == 1) {
                stoptime = Integer.valueOf(stopTimes[0]);
                if (stoptime >= 0) {
                    int start = starttime;
                    int stop = stoptime;
                    int time = timem;
                    if (stoptime < starttime) {
                        if (time < starttime) {
                            time += 2400;
                        }
                        stop += 2400;
                    }
                    if (start <= time && time < stop) {
                        isValid = true;
                    }
                    else {
                        isValid = false;
                    }
                }
            }
            else if (stopTimes.length == 7) {
                // With seven stop values, a stop today that has already passed ends the period.
                stopDay = dayOfWeek;
                stoptime = Integer.valueOf(stopTimes[stopDay]);
                if (stoptime >= 0 && stoptime <= timem) {
                    isValid = false;
                }
                else {
                    // For a start on an earlier day, any non-negative stop on the days between
                    // that start and today means the period has already closed. With start Monday
                    // 2200, stop Tuesday 0600 and now Wednesday 0300, stepping back one day
                    // reaches Tuesday's 0600, so isValid becomes false.
                    if (extraDays >= 0) {
                        for (int xdiff = 0; xdiff < extraDays; xdiff++) {
                            stopDay -= 1;
                            if (stopDay < 0) {
                                stopDay = 6;
                            }
                            if (Integer.valueOf(stopTimes[stopDay]) < 0) {
                                continue;
                            }
                            isValid = false;
                            break;
                        }
                    }

                    // When the start lies one or more days back, stopDay steps onto the start day
                    // itself. A stop there at or after the start time closed the period on that
                    // same day.
                    if (isValid && extraDays >= 0) {
                        stopDay -= 1;
                        if (stopDay < 0) {
                            stopDay = 6;
                        }
                        if (Integer.valueOf(stopTimes[stopDay]) >= starttime) {
                            isValid = false;
                        }
                    }
                }
            }

            // From here the code measures the time from now to the stop that ends the current
            // period.
            if (isValid) {
                int fuzz = 0;
                // fuzz counts whole days from today forward to the day whose stop time ends the
                // period, as the time left is measured from now.
                stopDay = dayOfWeek;

                if (stopTimes.length == 1) {
                    stoptime = Integer.valueOf(stopTimes[0]);
                    // A single stop already behind now falls tomorrow, so one day is added.
                    if (timem > stoptime) {
                        fuzz++;
                    }
                }
                else if (stopTimes.length == 7) {
                    stoptime = Integer.valueOf(stopTimes[stopDay]);
                    // A stop today that is still ahead of now ends the period today, so fuzz stays
                    // 0.
                    if (stoptime >= 0 && stoptime >= timem) {
                    }
                    else {
                        // Walks forward to the next day that has a stop, counting each day in
                        // fuzz.
                        for (int xdiff = 0; xdiff < 7; xdiff++) {
                            stopDay += 1;
                            if (stopDay > 6) {
                                stopDay = 0;
                            }
                            fuzz += 1;
                            stoptime = Integer.valueOf(stopTimes[stopDay]);
                            if (stoptime >= 0) {
                                break;
                            }
                        }
                    }
                }

                long delaySeconds = 0;
                // Minutes and hours are subtracted separately from the HHMM values. Now 2300 with
                // stop 0600 tomorrow (fuzz 1) gives diffm 0 and diffh 6+24-23 = 7, so 25200 s. Now
                // 0130 with stop 0600 today gives diffm -30 and diffh 5, so (300-30)×60 = 16200 s.
                long diffm = (stoptime % 100) - (timem % 100);
                long diffh = ((stoptime / 100) + (fuzz * 24)) - (timem / 100);

                delaySeconds = (diffh * 60 + diffm) * 60;

                long delayMillis = -1;
                // A positive time-to-stop caps a positive default delay and replaces a
                // non-positive one. With 16200 s left, a default of 3600 stays 3600, while a
                // default of 0 becomes 16200.
                if (delaySeconds > 0) {
                    if (defaultDelay > 0) {
                        defaultDelay = Math.min(defaultDelay, delaySeconds);
                    }
                    else {
                        defaultDelay = delaySeconds;
                    }
                }
                // A delay that is still non-positive leaves delayMillis at -1, which is logged and
                // returned.
                if (defaultDelay > 0) {
                    // A positive range adds 0 up to range-1 seconds. A negative range adds a value
                    // strictly between -|range| and |range|. Zero adds nothing.
                    if (randomDelayRange != 0) {
                        long fuzzDelay = 0;
                        if (randomDelayRange > 0) {
                            fuzzDelay = Math.abs(new Random().nextLong() % randomDelayRange);
                        }
                        else {
                            fuzzDelay = new Random().nextLong() % Math.abs(randomDelayRange);
                        }
                        defaultDelay += fuzzDelay;
                    }
                    delayMillis = GeoMath.secondsToMillis(defaultDelay);
                }
                // The SQUELCH statistic records the start day and time, stop day and time, fuzz,
                // now, the final delay in seconds and the milliseconds returned.
                String[] args = new String[8];
                args[0] = String.valueOf(startDay);
                args[1] = String.valueOf(starttime);
                args[2] = String.valueOf(stopDay);
                args[3] = String.valueOf(stoptime);
                args[4] = String.valueOf(fuzz);
                args[5] = String.valueOf(timem);
                args[6] = String.valueOf(defaultDelay);
                args[7] = String.valueOf(delayMillis);
                preferences.saveStatisticWithCheck("SQUELCH", args, KLConstants.STAT_SQUELCH);
                return delayMillis;
            }
        }
        // Reached when now lies outside every squelch period.
        return -1;
    }

    /**
     * A null context skips logging entirely.
     */
    public void logError(Context context, String errorCode, Throwable throwable) {
        if (context != null) {
            StorageAccessor preferences = new StorageAccessor(context);
            logErrorToStore(preferences, errorCode, throwable);
        }
    }

    /**
     * Logs the code, when non-null, under "E_" plus the library version. A detail entry holding
     * the throwable's message, not its stack trace, is added only when a throwable is given, the
     * detail config is on, and the code is not excluded.
     */
    public void logErrorToStore(StorageAccessor preferences, String errorCode, Throwable throwable) {

        String stackTrace = "";
        if (errorCode != null) {
            preferences.saveStatisticSingle("E_" + KLConstants.getKitLocateVersion(), errorCode, KLConstants.STAT_ERROR);
        }

        if (throwable != null) {
            stackTrace = throwable.getMessage();
            boolean isStackTrackEnabled = preferences.getBooleanConfig(KLConstants.STAT_ERROR_DETAIL);
            if (isStackTrackEnabled) {
                // codes listed in this config get no detailed entry
                String listedCodes = preferences.getStringConfig(KLConstants.ERROR_DETAIL_EXCLUDED_CODES);
                boolean isNoListOK = listedCodes == null || listedCodes.equalsIgnoreCase("");
                boolean isNotListed = false;
                if (!isNoListOK) {
                    // Matching wraps the code in commas, so the list must start and end with one:
                    // ",145,390," excludes 145, but "145,390" excludes nothing. With a non-empty
                    // list, a null code gets no detail entry.
                    isNotListed = errorCode != null && !listedCodes.contains("," + errorCode + ",");
                }
                boolean isListOK = isNoListOK || isNotListed;

                if (isListOK) {
                    String eTag = "EH_" + KLConstants.getKitLocateVersion() + "_" + errorCode;
                    preferences.saveStatisticSingle(eTag, stackTrace, KLConstants.STAT_ERROR_DETAIL);
                }
            }
        }
    }

    /**
     * Only geofences for which isFromUser is true are stored; others leave timeAdded at -1 and
     * fail. Every non-null geofence is logged as GEOFENCING_ADD, even one that fails. The callback
     * gets 0 on success and -1 on failure, and a null geofence is passed to it as is.
     */
    public boolean addGeofence(Context context, KLGeofence geofence, IKLAddRemoveGeofenceResponse fenceResponse) {
        boolean success = false;
        if (geofence != null) {
            long timeAdded = -1;
            StorageAccessor preferences = new StorageAccessor(context);

            if (geofence.isFromUser()) {
                timeAdded = preferences.saveGeofence(geofence);
            }

            preferences.saveStatisticSingle("GEOFENCING_ADD", geofence.toString(), KLConstants.STAT_GEOFENCING_ADD);

            // Any value other than -1 from saveGeofence counts as added.
            success = (timeAdded != -1);

            if (success) {
                // When geofence detection is enabled, a FORCE_LOCATION_ITERATION event is
                // dispatched with a payload carrying true.
                boolean isGeofenceModeReady = GeofenceDetection.getInstance().isEnabled(preferences);
                if (isGeofenceModeReady) {
                    boolean initIfLastIterationNotTooLongAgo;

                    initIfLastIterationNotTooLongAgo = true;
                    LocationIterationPayload flagWrapper = new LocationIterationPayload(initIfLastIterationNotTooLongAgo);
                    Dispatcher.getInstance(context).dispatchAppEvent(context, Events.EventType.FORCE_LOCATION_ITERATION, flagWrapper);
                }
            }
        }

        if (fenceResponse != null) {
            if (success) {
                fenceResponse.success(0, geofence);
            } else {
                fenceResponse.fail(-1, geofence);
            }
        }
        return success;
    }

    /**
     * Reads the receiver's ActivityInfo and uses its enabled attribute. A receiver absent from the
     * manifest raises NameNotFoundException and counts as false. The result is recorded under
     * receiverTag either way.
     */
    public boolean checkReceiverEnabled(Context context, Class<?> receiverClass, ConfigKey<FlagState> stateFlag, String receiverTag) {
        boolean enabled = false;

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ComponentName receiver = new ComponentName(context, receiverClass);
                int flags = PackageManager.GET_RECEIVERS;
                ActivityInfo resolveInfo = packageManager.getReceiverInfo(receiver, flags);

                if (resolveInfo != null) {
                    enabled = resolveInfo.enabled;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        KitLocateCore.getInstance().recordPermissionState(context, receiverTag, stateFlag, enabled);
        return enabled;
    }

    /**
     * Only geofences received from USER can be deleted. The callback runs before the statistic is
     * written. The statistic's reason is the primary id on success, or "delete fail", "not user"
     * or "no geofence".
     */
    public boolean removeGeofence(Context context, KLGeofence geofence, IKLAddRemoveGeofenceResponse fenceResponse) {
        boolean success = false;
        StorageAccessor preferences = new StorageAccessor(context);
        String reason = "";

        if (geofence != null) {
            KLGeofence.Received received = geofence.getReceived();
            if (received.equals(KLGeofence.Received.USER)) {
                boolean deleted = preferences.deleteGeofence(geofence);
                if (deleted) {
                    success = true;
                    reason = String.valueOf(geofence.getIDPrimary());
                }
                else {
                    reason = "delete fail";
                }
            }
            else {
                reason = "not user";
            }
        }
        else {
            reason = "no geofence";
        }

        if (fenceResponse != null) {
            if (success) {
                fenceResponse.success(0, geofence);
            }
            else {
                fenceResponse.fail(-1, geofence);
            }
        }

        preferences.saveStatisticSingle("GEOFENCING_DELETE_ONE", reason, KLConstants.STAT_GEOFENCING_DELETE_ONE);
        return success;
    }

    /**
     * Ready requires both a UUID-formatted developer key in the store and a true value in the
     * stored active-state flag.
     */
    public boolean isServiceReady(StorageAccessor preferences) {
        String cachedSdk = preferences.getStringPref(KLConstants.DEVELOPER_KEY);
        boolean hasValidAppKey = isValidUuid(cachedSdk);
        return hasValidAppKey && preferences.getValuePref(KLConstants.SERVICE_ACTIVE_STATE).getValue();
    }

    /**
     * Gates a combined sync behind SYNC_COOLDOWN in milliseconds. A negative value fails with
     * COOL_DOWN, and zero sends without counting. For a positive value, the attempt counter
     * restarts at 0 once the cooldown has passed; inside the cooldown, a send is allowed while the
     * stored count is below SYNC_MAX_ATTEMPTS. LAST_SYNC_TIME is only read here.
     */
    public void trySendCombined(Context context, IKLSuccessFailResponse response) {
        StorageAccessor preferences = new StorageAccessor(context);
        long coolddown = preferences.getLongPref(KLConstants.SYNC_COOLDOWN);
        if (coolddown >= 0) {
            boolean cooldownOver = false;
            if (coolddown == 0) {
                cooldownOver = true;
            } else {
                long timeLastSynced = preferences.getLongPref(KLConstants.LAST_SYNC_TIME);
                long now = Clock.getInstance().getCurrentTime();
                boolean didConnTimeout = Clock.getInstance().hasElapsed(now, timeLastSynced, coolddown);

                int counter = 0;
                if (didConnTimeout) {
                    counter = 0;
                    cooldownOver = true;
                } else {
                    // With max 3 inside the cooldown, a stored count of 2 sends and stores 3; the
                    // next call sees 3, fails with COOL_DOWN, and stores 4.
                    counter = preferences.getIntPref(KLConstants.SYNC_ATTEMPT_COUNT);
                }

                int max = preferences.getIntConfig(KLConstants.SYNC_MAX_ATTEMPTS);
                if (counter < max) {
                    cooldownOver = true;
                }

                // Every gated call increments and stores the counter, including refused ones;
                // after the cooldown has passed the stored count becomes 1.
                ++counter;
                preferences.setIntPref(KLConstants.SYNC_ATTEMPT_COUNT, counter);
            }

            if (cooldownOver) {
                Dispatcher dispatcher = Dispatcher.getInstance(context);
                Events.ServiceEventType eventType = Events.ServiceEventType.COMMUNICATION_SYNC_SEND_COMBINED;
                // Runs COMMUNICATION_SYNC_SEND_COMBINED through the dispatcher, reduces the
                // collected results to one status, and passes its code to success or fail.
                ArrayList<EventResult> rawResult = dispatcher.collectServiceResults(context, eventType);
                StatusCodeResult ret = new StatusCodeResult(rawResult);
                if (ret.isSuccess()) {
                    response.success(ret.getCode());
                } else {
                    response.fail(ret.getCode());
                }
            } else {
                response.fail(ResultCode.COOL_DOWN.getCode());
            }
        } else {
            response.fail(ResultCode.COOL_DOWN.getCode());
        }
    }
}
