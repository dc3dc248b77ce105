/*
 * Keeps one process-wide monitor that answers whether the screen is on and, between start and
 * stop, turns the system's screen on and off broadcasts into SCREEN_STATE_CHANGED app events
 * through the Dispatcher. The receiver field doubles as the started flag: start registers only
 * while it is null and stop unregisters only while it is set, both synchronized on the singleton,
 * so repeated starts register once.
 */
package com.kl.kitlocate.obfuscated;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * The screen's state. While started it dispatches SCREEN_STATE_CHANGED when the screen turns on
 * or off.
 */
public final class ScreenMonitor {

    private static final ScreenMonitor instance = new ScreenMonitor();

    private BroadcastReceiver receiver;

    public static ScreenMonitor getInstance() {
        return instance;
    }

    private ScreenMonitor() {
    }

    /**
     * Whether the screen is on. Softly, a locked screen counts as off too, since its user sees no
     * app.
     */
    public boolean isScreenOn(final Context context, final boolean soft) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as on, and in the soft check a missing keyguard service
        // leaves it on too.
        boolean on = power == null || power.isInteractive();
        if (on && soft) {
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            on = keyguard == null || !keyguard.isKeyguardLocked();
        }
        return on;
    }

    public synchronized void start(final Context context) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context received, final Intent intent) {
                    // The filter admits only SCREEN_ON and SCREEN_OFF, so any action other than
                    // SCREEN_ON reports the screen as off.
                    boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                    Dispatcher.getInstance(received).dispatchAppEvent(received, Events.EventType.SCREEN_STATE_CHANGED, new ScreenStateEvent(on));
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered on the application context so that stop can unregister it through any
            // context of the app and the registration does not depend on the caller's context.
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    public synchronized void stop(final Context context) {
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
