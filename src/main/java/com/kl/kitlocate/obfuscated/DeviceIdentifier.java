package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.kl.kitlocate.shared.KLConstants;

/**
 * The device's Wi-Fi, which network location uses. Forced network requests hold Wi-Fi on: the
 * first hold turns it on when it is off and the app may change it, and the last release turns it
 * off again if a hold turned it on. It also gives the Wi-Fi MAC address.
 */
public final class DeviceIdentifier {

    private static final DeviceIdentifier instance = new DeviceIdentifier();

    private int holds;
    private boolean enabledByHold;

    public static DeviceIdentifier getInstance() {
        return instance;
    }

    private DeviceIdentifier() {
    }

    private static WifiManager wifi(final Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static boolean mayChangeWifi(final Context context) {
        return KitLocateCore.getInstance().checkPermissionAndRecord(context, "android.permission.CHANGE_WIFI_STATE",
                KLConstants.PERMISSION_CHANGE_WIFI_STATE, "CHANGE_WIFI_STATE");
    }

    public String getMacAddress(final Context context, final String fallback) {
        WifiManager manager = wifi(context);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? fallback : mac;
    }

    /**
     * A fast refresh also counts as forced while Wi-Fi is off, since network location then needs
     * it turned on.
     */
    public synchronized boolean resolveHold(final Context context, final StorageAccessor storage, final boolean forced) {
        WifiManager manager = wifi(context);
        return forced || (manager != null && !manager.isWifiEnabled());
    }

    /**
     * Takes a hold for the named user.
     */
    public synchronized void recordUsage(final Context context, final String user) {
        holds++;
        WifiManager manager = wifi(context);
        if (manager != null && !manager.isWifiEnabled() && mayChangeWifi(context)) {
            enabledByHold = manager.setWifiEnabled(true);
        }
    }

    public synchronized void releaseHold(final Context context, final int count) {
        holds = Math.max(0, holds - count);
        if (holds == 0 && enabledByHold) {
            WifiManager manager = wifi(context);
            if (manager != null) {
                manager.setWifiEnabled(false);
            }
            enabledByHold = false;
        }
    }

    /**
     * Wi-Fi is off and the app may not turn it on.
     */
    public boolean isBlocked(final Context context) {
        WifiManager manager = wifi(context);
        return manager == null || (!manager.isWifiEnabled() && !mayChangeWifi(context));
    }
}
