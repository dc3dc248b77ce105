/*
 * Stand-in for Google Play services' availability check, which is not to be had here: the
 * services count as available (0) where Android's fused location provider exists.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.location.LocationManager;

public final class PlayServicesUtil {

    private PlayServicesUtil() {
    }

    public static int isAvailable(final Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.getAllProviders().contains(LocationManager.FUSED_PROVIDER)
                ? 0 : PlayConnectionResult.SERVICE_MISSING;
    }
}
