/*
 * Receives platform location fixes and passes them to the shared LocationCache. Each fix sets a
 * static pending flag, which LocationWaiter.requestUpdates reads and clears through
 * consumeUpdatePending. The fix itself is stored unless a broadcast fix was already received while
 * passive broadcast updates are on; status and provider callbacks do nothing.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationCallback implements LocationListener {

    private Context context;
    /**
     * Starts true, so the first consumeUpdatePending call reports pending even before any fix has
     * arrived.
     */
    private static final AtomicBoolean updatePending = new AtomicBoolean(true);

    public static boolean consumeUpdatePending() {
        return updatePending.getAndSet(false);
    }

    public LocationCallback(Context context) {
        this.context = context;
    }

    public void onLocationChanged(Location location) {
        handleLocation(location);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    private synchronized void handleLocation(Location location) {
        updatePending.set(true);
        // The fix is skipped only when PASSIVE_BROADCAST_UPDATES is true and BroadcastHandler
        // already reports a received location; the pending flag above is set either way.
        if (!BroadcastHandler.getInstance().isLocationReceived() || !KLConstants.PASSIVE_BROADCAST_UPDATES) {
            KLLocationValue klLocation = new KLLocationValue(context, location, false);
            LocationCacheManager.getInstance().getCache().storeLocation(context, klLocation);
        }
    }
}
