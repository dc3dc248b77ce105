package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

/**
 * Agent which retrieves a location value (simply a geographic coordinate) using Google Play Services.
 */
public final class GooglePlayLocationProvider extends LocationProviderBase implements Callbacks.Callback, Callbacks.ResultListener, LocationUpdateCallback {

    private PlayLocationRequest locationClient;
    private PlayLocationClient updatesListener;

    private boolean started = false;
    private boolean updatesActive = false;

    public GooglePlayLocationProvider(Context context) {
        super(context);
    }

    /**
     * Checks if Google Play Services is available.
     * 
     * @return True if the service is available.
     */
    public boolean isGooglePlayAvailable() {
        return PlayServicesUtil.isAvailable(getContext()) == 0;
    }

    /**
     * Starts Google Play Services and connects to the location listening service.
     * 
     * @param enableHighAccuracy If true, high accuracy is requested, otherwise balanced power accuracy.
     */
    public synchronized void start(boolean enableHighAccuracy) {
        // Do not create second object for same location->provider
        try {
            if (!this.started) {
                this.locationClient = PlayLocationRequest.create();
                // Requests updates every 1000 ms and accepts them as often as every 100 ms.
                this.locationClient.setInterval(1000L);
                this.locationClient.setFastestInterval(100L);
                this.updatesListener = new PlayLocationClient(getContext(), this, this);
                this.started = true;
                // priority 100 needs the fine location permission, priority 102 the coarse one
                if (enableHighAccuracy) {
                    // If the permission check fails, no priority is set on the request.
                    if (KitLocateCore.getInstance().checkPermissionAndRecord(getContext(), "android.permission.ACCESS_FINE_LOCATION", KLConstants.PERMISSION_FINE_LOCATION, "ACCESS_FINE_LOCATION")) {
                        new StorageAccessor(getContext()).saveStatisticSingle("FORCE_GPS", "KLGooglePlayLocation", KLConstants.STATISTICS_FORCE_GPS);
                        this.locationClient.setPriority(100);
                    }
                } else {
                    if (KitLocateCore.getInstance().checkPermissionAndRecord(getContext(), "android.permission.ACCESS_COARSE_LOCATION", KLConstants.PERMISSION_COARSE_LOCATION, "ACCESS_COARSE_LOCATION")) {
                        this.locationClient.setPriority(102);
                    }
                }
                // Updates are requested in onBundle after the connection completes, not here.
                this.updatesListener.connect();
            }
        } catch (Throwable e) {
            // started may already be true when this is reached, so later start calls skip setup
            // until stop runs.
            KitLocateCore.getInstance().logError(getContext(), "174", e);
        }
    }

    /**
     * Stops the location service, unregistering from location updates and disconnecting.
     */
    public synchronized void stop() {
        // Updates are removed only while connected. started is cleared even if teardown throws, so
        // the next start rebuilds everything.
        try {
            if (this.started) {
                if (this.isConnected()) {
                    if (this.updatesActive) {
                        try {
                            this.updatesListener.removeLocationUpdates(this);
                        } catch (IllegalStateException e) {
                        }
                        this.updatesActive = false;
                    }
                }
                if (this.updatesListener != null) {
                    this.updatesListener.disconnect();
                    this.updatesListener = null;
                }
            }
        } catch (Throwable e) {
            KitLocateCore.getInstance().logError(getContext(), "469", e);
        }
        this.started = false;
    }

    /**
     * Checks whether the location client is connected.
     * 
     * @return The connection info.
     */
    private boolean isConnected() {
        try {
            return this.updatesListener != null && this.updatesListener.isConnected();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public synchronized void onBundle(Bundle connectionHint) {
        // After stop, started is false and updatesListener is null, so a late connection callback
        // requests nothing.
        if (this.started && this.isConnected()) {
            try {
                this.updatesListener.requestLocationUpdates(this.locationClient, this);
                this.updatesActive = true;
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onResult(PlayConnectionResult result) {
        // connection failures are ignored
    }

    /**
     * Stores a location delivered by Google Play Services in the location cache.
     * 
     * @param location The found Location.
     */
    @Override
    public void onLocationChanged(Location location) {
         // Each update is converted and added to the shared cache; the provider keeps no copy.
         KLLocationValue result = new KLLocationValue(getContext(), location, true);
         LocationCacheManager.getInstance().getCache().storeLocation(getContext(), result);
    }
}
