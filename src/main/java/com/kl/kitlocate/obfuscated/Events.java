/*
 * Two key sets for Dispatcher: EventType names notifications sent to app listeners,
 * ServiceEventType names requests whose handlers return results.
 */
package com.kl.kitlocate.obfuscated;

public class Events {

    /**
     * Dispatcher builds one listener list per constant, so a new constant gets its own empty list
     * with no change to Dispatcher.
     */
    public enum EventType {
        APP_OPEN,
        APP_CLOSE,
        USER_FORCE_EVENT,
        PUSH_TOKEN,
        USER_CHANGED,
        SAVE_UNIQUE_ID,
        FORCE_COMMUNICATION_WITH_STATISTICS,
        FORCE_COMMUNICATION,
        APP_UPDATE, // this is when app update occurs
        SAFE_BROADCAST_EVENT,
        SAFE_BOOT_COMPLETED,
        FORCE_LOCATION_ITERATION,
        KL_LOCATION_VALUE_FOUND, // when a new location was found
        SCREEN_STATE_CHANGED,
        NEW_LOCATION_ARRIVED,
        COMMUNICATION_FINISHED
    }

    public enum ServiceEventType {
        INIT_KITLOCATE_START,
        INIT_KITLOCATE_START_RESULT,
        SHUT_KITLOCATE,
        COMMUNICATION_SYNC_SEND_COMBINED,
        WRITE_STATISTICS,
        IS_KITLOCATE_ENABLED;
    }
}
