/*
 * Starts and stops the LOCATION service group in response to app events and service requests.
 * Broadcasts and app opens start it after the configured delay without an immediate start. Boot
 * starts it at once after the boot delay. A forced iteration takes its restart flag and delay from
 * the payload, and an app update starts it at once with no delay. handle starts the group on init
 * only when location is enabled, and on shutdown stops it and resets the location flags. handle
 * returns null in every case.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

public class LocationActionHandler implements EventListener, EventHandler {
    private static LocationActionHandler instance;
    static final String TAG = LocationActionHandler.class.getSimpleName() + ": ";

    /**
     * Created lazily under the class lock, so every caller shares one handler.
     */
    public static synchronized LocationActionHandler getInstance() {
        if (instance == null) {
            instance = new LocationActionHandler();
        }
        return instance;
    }

    @Override
    public void onEvent(Context context, Events.EventType eventType, EventPayload eventPayload) {
        switch (eventType) {
            case SAFE_BROADCAST_EVENT:
                ServiceManager.getInstance().startIfNeeded(context, new StorageAccessor(context), ServiceGroup.LOCATION, false, false, ManagerRegistry.getInstance().getConfigStore().getLongConfig(context, KLConstants.LOCATION_START_DELAY));
                return;
            case SAFE_BOOT_COMPLETED:
                ServiceManager.getInstance().startIfNeeded(context, new StorageAccessor(context), ServiceGroup.LOCATION, true, false, ManagerRegistry.getInstance().getConfigStore().getLongConfig(context, KLConstants.BOOT_LOCATION_DELAY));
                return;
            case FORCE_LOCATION_ITERATION:
                LocationIterationPayload properties = (LocationIterationPayload) eventPayload;
                ServiceManager.getInstance().startIfNeeded(context, new StorageAccessor(context), ServiceGroup.LOCATION, false, properties.isForced(), properties.getDelay());
                return;
            case APP_UPDATE:
                ServiceManager.getInstance().startIfNeeded(context, new StorageAccessor(context), ServiceGroup.LOCATION, true, false, 0);
                return;
            case APP_OPEN:
                ServiceManager.getInstance().startIfNeeded(context, new StorageAccessor(context), ServiceGroup.LOCATION, false, false, ManagerRegistry.getInstance().getConfigStore().getLongConfig(context, KLConstants.LOCATION_START_DELAY));
                return;
            default:
                return;
        }
    }

    @Override
    public EventResult handle(Context context, Events.ServiceEventType serviceEventType, EventPayload eventPayload) {
        switch (serviceEventType) {
            case INIT_KITLOCATE_START:
                if (((InitTask) eventPayload).isLocationEnabled()) {
                    ServiceManager.getInstance().startCategory(context, ServiceGroup.LOCATION);
                }
                break;
            case SHUT_KITLOCATE:
                ServiceManager.getInstance().stopCategory(context, ServiceGroup.LOCATION);
                // Runs after the group is stopped, so the reset flags are not set again by a task
                // still running.
                LocationAlertDialog.resetLocationFlags(new StorageAccessor(context));
                break;
            default:
                break;
        }
        return null;
    }
}
