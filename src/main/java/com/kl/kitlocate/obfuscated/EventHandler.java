package com.kl.kitlocate.obfuscated;

import android.content.Context;

/**
 * Answers the service events that it is registered for; null means no answer.
 */
public interface EventHandler {
    EventResult handle(Context context, Events.ServiceEventType type, EventPayload payload);
}
