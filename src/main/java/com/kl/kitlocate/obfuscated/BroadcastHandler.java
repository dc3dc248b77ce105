/*
 * Takes broadcast intents and handles them one at a time on a single background thread. A
 * boot-completed intent is reported to KLSpeedsPackage and may raise a safe boot event. Any other
 * intent may raise a safe broadcast event; if it carries a "location" extra, it marks a location
 * as received and hands it to the location cache on a second single thread, unless a stored
 * preference says to ignore it. Each event kind is throttled by its own stored interval, but both
 * share one stored last-event time. An event is sent only when the dispatcher reports the service
 * enabled.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.class_interface.KLSpeedsPackage;
import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper class for broadcast handler logic.
 */
public class BroadcastHandler {

    private static final String TAG = BroadcastHandler.class.getSimpleName() + ": ";

    /**
     * Separate queue so that storing a location never delays the next intent; locations are still
     * stored in arrival order.
     */
    private final ExecutorService locationExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService broadcastExecutor = Executors.newSingleThreadExecutor();
    /**
     * True only while dispatchEvent runs; handleBroadcast skips its event while it is set.
     */
    private volatile boolean handlingBroadcast = false;

    private static BroadcastHandler instance;

    /**
     * Set by any non-boot intent with a location extra, even when forwarding is ignored, and stays
     * true until clearLocationReceived.
     */
    private volatile boolean locationReceived = false;

    private BroadcastHandler() {}

    public static synchronized BroadcastHandler getInstance() {
        if (instance == null) {
            instance = new BroadcastHandler();
        }
        return instance;
    }

    public boolean isLocationReceived() {
        return locationReceived;
    }

    public void clearLocationReceived() {
        locationReceived = false;
    }

    /**
     * Returns at once and queues the work, so intents are processed in the order received; a null
     * intent is dropped.
     */
    public void handleIntent(final Context context, final Intent intent) {
        broadcastExecutor.execute(new Runnable() {

            @Override
            public void run() {
                if (intent != null) {
                    StorageAccessor sa = new StorageAccessor(context);

                    if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                        getInstance().handleBootCompleted(context, sa);

                    } else {
                        // The broadcast event check runs for every non-boot intent, before and
                        // regardless of any location extra.
                        getInstance().handleBroadcast(context, sa);

                        String key = "location";

                        if (intent.hasExtra(key)) {
                            final Location location = (Location) intent.getExtras().get(key);

                            locationReceived = true;

                            if (!sa.getBooleanPref(KLConstants.IGNORE_BROADCAST_LOCATION)) {
                                locationExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        getInstance().forwardLocation(context, location);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    private void handleBootCompleted(Context context, StorageAccessor sa) {
        KLSpeedsPackage.onBootCompleted(sa);

        // Interval for isDue: 0 raises the event on every boot, and a negative value never does.
        long timeReportDelta = sa.getLongPref(KLConstants.BOOT_COMPLETED_EVENT_INTERVAL);

        if (isDue(sa, timeReportDelta)) {
            sa.saveStatisticSingle("ALERT_BOOT_COMPLETED", "", KLConstants.ALERT_STATISTIC_TYPE);
            dispatchEvent(context, sa, Events.EventType.SAFE_BOOT_COMPLETED);
        }
    }

    private void dispatchEvent(Context context, StorageAccessor sa, Events.EventType eventType) {
        handlingBroadcast = true;

        // The enabled query defaults to false; only on success is the shared last-event time
        // stamped, before the event goes out.
        BooleanResult dTry = new BooleanResult(Dispatcher.getInstance(context).collectServiceResults(context, Events.ServiceEventType.IS_KITLOCATE_ENABLED, new BoolSetting(false)));

        if (dTry.isSuccess()) {
            setLastEventTime(sa);
            Dispatcher.getInstance(context).dispatchAppEvent(context, eventType);
        }

        handlingBroadcast = false;
    }

    private long getLastEventTime(StorageAccessor sa) {
        return sa.getLongPref(KLConstants.LAST_SAFE_EVENT_TIME);
    }

    private void setLastEventTime(StorageAccessor sa) {
        long now = Clock.getInstance().getCurrentTime();
        sa.setLongPref(KLConstants.LAST_SAFE_EVENT_TIME, now);
    }

    /**
     * Example: timeSince 0 is always due and -5 is never due, while 60000 defers to
     * Clock.hasElapsed with the current time and the stored last-event time.
     */
    private boolean isDue(StorageAccessor sa, long timeSince) {
        if (timeSince == 0) {
            return true;
        } else if (timeSince < 0) {
            return false;
        } else {
            long lastEventTime = getLastEventTime(sa);
            long now = Clock.getInstance().getCurrentTime();

            return Clock.getInstance().hasElapsed(now, lastEventTime, timeSince);
        }
    }

    private void handleBroadcast(Context context, StorageAccessor sa) {
        long timeReportDelta = sa.getLongPref(KLConstants.BROADCAST_EVENT_INTERVAL);
        long timeSince = timeReportDelta;

        if (isDue(sa, timeSince) && !handlingBroadcast) {
            dispatchEvent(context, sa, Events.EventType.SAFE_BROADCAST_EVENT);
        }
    }

    private void forwardLocation(Context context, Location location) {
        KLLocationValue klLocationValue = new KLLocationValue(context, location, false);
        LocationCacheManager.getInstance().getCache().storeLocation(context, klLocationValue);
    }
}
