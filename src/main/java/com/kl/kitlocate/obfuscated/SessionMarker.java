package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.util.Log;

/**
 * Marks in the device log where a location session starts with or without GPS.
 */
public class SessionMarker {

    public void mark(final Context context, final boolean gps) {
        Log.d("KitLocate", context.getPackageName() + ": location session " + (gps ? "with" : "without") + " GPS");
    }
}
