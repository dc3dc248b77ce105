package com.kl.kitlocate.obfuscated;

import android.util.Log;

/**
 * Tells the app's developer, in the device log, what the setup lacks and how init goes. Lines
 * name the app that init was last run for.
 */
public final class MissingComponentLog {

    private static final String TAG = "KitLocate";
    private static volatile String app = "";

    private MissingComponentLog() {
    }

    public static void init(final StorageAccessor settings) {
        app = settings.getContext().getPackageName();
    }

    public static void log(final String message, final boolean problem) {
        String line = app + ": " + message;
        if (problem) {
            Log.e(TAG, line);
        } else {
            Log.i(TAG, line);
        }
    }
}
