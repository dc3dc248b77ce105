package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

/**
 * The long-lived registrations that the location engine keeps while KitLocate runs: the screen
 * monitor and the passive location updates. Each run registers them once; shutdown stops them.
 */
public final class SensorRegistry {

    private static final SensorRegistry instance = new SensorRegistry();

    private boolean registered;

    public static SensorRegistry getInstance() {
        return instance;
    }

    private SensorRegistry() {
    }

    public synchronized void register(final Context context) {
        if (!registered) {
            ScreenMonitor.getInstance().start(context);
            if (KLConstants.PASSIVE_BROADCAST_UPDATES) {
                try {
                    LocationWaiter.requestPassiveUpdates(context);
                } catch (SecurityException e) {
                    KitLocateCore.getInstance().logError(context, "passive", e);
                }
            }
            registered = true;
        }
    }

    public synchronized void stopAll(final Context context) {
        ScreenMonitor.getInstance().stop(context);
        LocationWaiter.removeBroadcastUpdates(context);
        registered = false;
    }
}
