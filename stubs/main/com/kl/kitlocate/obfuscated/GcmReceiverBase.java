/*
 * Stand-in for the support library's WakefulBroadcastReceiver, which is not to be had here: a
 * receiver that starts a service while holding a partial wake lock, which the service releases
 * when it has handled the intent.
 */
package com.kl.kitlocate.obfuscated;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class GcmReceiverBase extends BroadcastReceiver {

    private static final String WAKE_LOCK_ID = "com.kl.kitlocate.wakelockid";
    private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
    private static int nextId = 1;

    public static void handleIntent(final Context context, final Intent intent) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KitLocate:push");
        synchronized (wakeLocks) {
            int id = nextId++;
            intent.putExtra(WAKE_LOCK_ID, id);
            wakeLock.acquire(60000L);
            wakeLocks.put(id, wakeLock);
        }
        context.startService(intent);
    }

    public static void finishIntent(final Intent intent) {
        PowerManager.WakeLock wakeLock;
        synchronized (wakeLocks) {
            wakeLock = wakeLocks.remove(intent.getIntExtra(WAKE_LOCK_ID, 0));
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
