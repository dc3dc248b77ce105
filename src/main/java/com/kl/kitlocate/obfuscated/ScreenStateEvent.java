/*
 * Carries the screen's new on or off state from ScreenMonitor's receiver to the event's handlers.
 */
package com.kl.kitlocate.obfuscated;

/**
 * The SCREEN_STATE_CHANGED payload.
 */
public class ScreenStateEvent implements EventPayload {

    private final boolean screenOn;

    public ScreenStateEvent(final boolean screenOn) {
        this.screenOn = screenOn;
    }

    public boolean isScreenOn() {
        return screenOn;
    }
}
