package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

/**
 * Manages the lifecycle of the user WakeLock.
 */
public class WakeLockManager {

    private static WakeLockManager instance = null;

    private StopwatchLog wakeLockHolder = null;

    private WakeLockManager() {}

    public static synchronized WakeLockManager getInstance() {
        if (instance == null) {
            instance = new WakeLockManager();
        }
        return instance;
    }

    /**
     * Creates the user WakeLock holder if there is none yet.
     */
    public synchronized boolean acquire(Context context) {
        // Only one user holder exists at a time. A second acquire returns false and does not stack
        // another wake lock.
        if (wakeLockHolder == null) {
            wakeLockHolder = new StopwatchLog(context, "UserWakeLock", KLConstants.USER_WAKE_LOCK_ENABLED);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Releases WakeLock managed by calling acquire.
     */
    public synchronized boolean release() {
        boolean ret = false;
        if (wakeLockHolder != null) {
            // The field is cleared at once, so a new acquire can create a fresh holder while this
            // one is still waiting its one second to release.
            wakeLockHolder.releaseAfter(1000);  // release after 1 second
            wakeLockHolder = null;
            ret = true;
        }
        return ret;
    }
}
