/*
 * Process-wide event hub: app listeners are told about EventType events and send nothing back,
 * while service handlers answer ServiceEventType requests with EventResult objects that the caller
 * collects. The first getInstance call creates the single instance and runs setup and the
 * app-update check once. Each listener map is its own lock, and every dispatch copies the list
 * first so callbacks run outside the lock.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.obfuscated.Events.EventType;
import com.kl.kitlocate.obfuscated.Events.ServiceEventType;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dispatcher
{
    private static String LOG_TAG = Dispatcher.class.getSimpleName() + ": ";

    private static Dispatcher instance = null;

    private final Map<EventType, List<EventListener>> appListeners;
    private final Map<ServiceEventType, List<EventHandler>> serviceListeners; 

    /**
     * to have it private and is initialized by first call of getInstance(Context context)
     */
    private Dispatcher() {
        // Every enum constant gets an empty list up front, so get(type) in the add, remove and
        // dispatch methods never returns null.
        appListeners = new HashMap<EventType, List<EventListener>>();
        for (EventType type : EventType.values()) {
            appListeners.put(type, new ArrayList<EventListener>());
        }
        serviceListeners = new HashMap<ServiceEventType, List<EventHandler>>();
        for (ServiceEventType type : ServiceEventType.values()) {
            serviceListeners.put(type, new ArrayList<EventHandler>());
        }
    }

    public static synchronized Dispatcher getInstance(Context context) {
        if (instance == null) {
            // The instance is assigned before initialize runs, so a getInstance call made during
            // initialization on the same thread (the lock is reentrant) returns this instance
            // instead of building a second one.
            instance = new Dispatcher();
            instance.initialize(context);
        }
        return instance;
    }

    private void initialize(Context context) {
        // this is called only once per instance, so do here all what should run only once
        new DispatcherSetup(context);

        // check app-update
        checkAppUpdate(context);
    }

    /**
     * Dispatches APP_UPDATE if the stored KitLocate or app version differs from the current one or none is stored yet.
     * 
     * @param context is context of application
     */
    private void checkAppUpdate(Context context) {
        String currentStoredKitLocateVersion = ManagerRegistry.getInstance().getPreferenceStore().getStringPref(context, KLConstants.STORED_KITLOCATE_VERSION);
        String kitLocateVersion = KLConstants.getKitLocateVersion();
        String currentStoredAppDetailedVersion = ManagerRegistry.getInstance().getPreferenceStore().getStringPref(context, KLConstants.STORED_APP_VERSION);
        String appDetailedVersion = AppInfo.getDetailedVersion(context, context.getPackageManager());

        // Three outcomes: no stored KitLocate version means a first install (update, flag true); a
        // different KitLocate version, or the same one with a different app version, means an
        // upgrade (update, flag false); otherwise nothing is sent.
        boolean isInstalledFrist = true;
        boolean isNeededUpdate = false;
        if (currentStoredKitLocateVersion != null) {
            if (!kitLocateVersion.equalsIgnoreCase(currentStoredKitLocateVersion)) {
                isNeededUpdate = true;
                isInstalledFrist = false;
            } else {
                // A missing stored app version also counts as a change, since equalsIgnoreCase
                // returns false for null.
                if (!appDetailedVersion.equalsIgnoreCase(currentStoredAppDetailedVersion)) {
                    isNeededUpdate = true;
                    isInstalledFrist = false;
                }
            }
        } else {
            isNeededUpdate = true;
        }

        if (isNeededUpdate) {
            // Both versions are stored before the event goes out, so the next comparison finds
            // them equal.
            ManagerRegistry.getInstance().getPreferenceStore().setStringPref(context, KLConstants.STORED_KITLOCATE_VERSION, kitLocateVersion);
            ManagerRegistry.getInstance().getPreferenceStore().setStringPref(context, KLConstants.STORED_APP_VERSION, appDetailedVersion);
            dispatchAppEvent(context, EventType.APP_UPDATE, new AppUpdatePayload(isInstalledFrist));
        }
    }

    public void addAppListener(EventListener listener, EventType type) {
        synchronized (this.appListeners) {
            // Adding the same listener twice makes it run twice per dispatch; removeAppListener
            // drops one occurrence and does nothing for a listener that was never added.
            this.appListeners.get(type).add(listener);
        }
    }

    public void addServiceListener(EventHandler listener, ServiceEventType type) {
        synchronized (this.serviceListeners) {
            this.serviceListeners.get(type).add(listener);
        }
    }

    public void removeAppListener(EventListener listener, EventType type) {
        synchronized (this.appListeners) {
            this.appListeners.get(type).remove(listener);
        }
    }

    public void dispatchAppEvent(Context context, EventType type) {
        dispatchAppEvent(context, type, null);
    }

    public void dispatchAppEvent(Context context, EventType type, EventPayload payload) {
        // The snapshot lets listeners add or remove listeners from inside onEvent without a
        // ConcurrentModificationException and without holding the map lock while they run.
        List<EventListener> tmpListeners = new ArrayList<EventListener>();
        synchronized (this.appListeners) {
            for (EventListener listener : this.appListeners.get(type)) {
                tmpListeners.add(listener);
            }
        }
        for (EventListener listener : tmpListeners) {
            listener.onEvent(context, type, payload);
        }
    }

    public ArrayList<EventResult> collectServiceResults(Context context, ServiceEventType type) {
        return collectServiceResults(context, type, null);
    }

    public ArrayList<EventResult> collectServiceResults(Context context, ServiceEventType type, EventPayload payload) {
        ArrayList<EventResult> results = new ArrayList<EventResult>();
        List<EventHandler> tmpListeners = new ArrayList<EventHandler>();
        synchronized (this.serviceListeners) {
            for (EventHandler listener : this.serviceListeners.get(type)) {
                tmpListeners.add(listener);
            }
        }
        for (EventHandler listener : tmpListeners) {
            EventResult result = listener.handle(context, type, payload);
            // Null answers are dropped, so the list can be shorter than the handler count and is
            // empty when no handler answered; it matches the list constructors of result types
            // such as BooleanResult.
            if (result != null) results.add(result);
        }
        return results;
    }
}
