/*
 * Wires handlers to the Dispatcher once, in the constructor: CommunicationHandler,
 * LocationActionHandler and FeatureManager to app and service events, and KitLocateInitializer to
 * IS_KITLOCATE_ENABLED. Several events reach more than one handler, such as APP_OPEN,
 * SAFE_BROADCAST_EVENT and SAFE_BOOT_COMPLETED, and SHUT_KITLOCATE reaches all three of the first
 * handlers.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.obfuscated.Events.EventType;
import com.kl.kitlocate.obfuscated.Events.ServiceEventType;

/**
 * Registers the library's handlers with the Dispatcher, each for the events that its switch
 * handles. Nothing answers WRITE_STATISTICS, so statistics are written locally.
 */
class DispatcherSetup {

    DispatcherSetup(final Context context) {
        Dispatcher dispatcher = Dispatcher.getInstance(context);

        CommunicationHandler communication = CommunicationHandler.getInstance();
        // App events go through addAppListener and service events through addServiceListener; a
        // type left out of these arrays never reaches the handler.
        for (EventType type : new EventType[] {EventType.APP_OPEN, EventType.PUSH_TOKEN, EventType.USER_CHANGED,
                EventType.FORCE_COMMUNICATION, EventType.SAFE_BROADCAST_EVENT, EventType.FORCE_COMMUNICATION_WITH_STATISTICS,
                EventType.SAFE_BOOT_COMPLETED, EventType.SAVE_UNIQUE_ID, EventType.USER_FORCE_EVENT}) {
            dispatcher.addAppListener(communication, type);
        }
        for (ServiceEventType type : new ServiceEventType[] {ServiceEventType.COMMUNICATION_SYNC_SEND_COMBINED,
                ServiceEventType.SHUT_KITLOCATE, ServiceEventType.INIT_KITLOCATE_START,
                ServiceEventType.INIT_KITLOCATE_START_RESULT}) {
            dispatcher.addServiceListener(communication, type);
        }

        LocationActionHandler location = LocationActionHandler.getInstance();
        for (EventType type : new EventType[] {EventType.SAFE_BROADCAST_EVENT, EventType.SAFE_BOOT_COMPLETED,
                EventType.FORCE_LOCATION_ITERATION, EventType.APP_UPDATE, EventType.APP_OPEN}) {
            dispatcher.addAppListener(location, type);
        }
        // The location handler gets only the start and shutdown service events, not the start
        // result or the sync events.
        dispatcher.addServiceListener(location, ServiceEventType.INIT_KITLOCATE_START);
        dispatcher.addServiceListener(location, ServiceEventType.SHUT_KITLOCATE);

        FeatureManager features = FeatureManager.getInstance();
        dispatcher.addAppListener(features, EventType.SAFE_BOOT_COMPLETED);
        dispatcher.addServiceListener(features, ServiceEventType.SHUT_KITLOCATE);

        // The initializer is the one handler registered here for IS_KITLOCATE_ENABLED.
        dispatcher.addServiceListener(KitLocateInitializer.getInstance(), ServiceEventType.IS_KITLOCATE_ENABLED);
    }
}
