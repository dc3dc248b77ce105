package com.kl.kitlocate.obfuscated;

import android.content.Context;

/**
 * Notified of the app events that it is registered for.
 */
public interface EventListener {
    void onEvent(Context context, Events.EventType type, EventPayload payload);
}
