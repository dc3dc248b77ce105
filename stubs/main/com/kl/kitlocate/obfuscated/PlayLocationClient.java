/*
 * Stand-in for Google Play services' LocationClient, which is not to be had here: it hands the
 * requests on to Android's fused location provider. Connecting succeeds where the device has that
 * provider and fails with SERVICE_MISSING where it has not.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

public class PlayLocationClient {

    private final Context context;
    private final Callbacks.Callback connectionCallback;
    private final Callbacks.ResultListener failureListener;
    private boolean connected;

    public PlayLocationClient(final Context context, final Callbacks.Callback connectionCallback, final Callbacks.ResultListener failureListener) {
        this.context = context;
        this.connectionCallback = connectionCallback;
        this.failureListener = failureListener;
    }

    public void connect() {
        int status = PlayServicesUtil.isAvailable(context);
        if (status == 0) {
            connected = true;
            connectionCallback.onBundle(null);
        } else {
            failureListener.onResult(new PlayConnectionResult(status));
        }
    }

    public void disconnect() {
        connected = false;
        connectionCallback.onFinished();
    }

    public boolean isConnected() {
        return connected;
    }

    private LocationManager manager() {
        if (!connected) {
            throw new IllegalStateException("not connected");
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(final PlayLocationRequest request, final LocationUpdateCallback callback) {
        manager().requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.getInterval(), 0f, callback, Looper.getMainLooper());
    }

    public void removeLocationUpdates(final LocationUpdateCallback callback) {
        manager().removeUpdates(callback);
    }
}
