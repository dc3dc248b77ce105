/*
 * Stand-in for Google Cloud Messaging's client (GoogleCloudMessaging), which is not to be had
 * here: registering issues a token for the sender id and the app without a network, and the type
 * of a received message is the one its intent carries ("gcm" when it names none).
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GcmClient {

    private final Context context;

    private GcmClient(final Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmClient getInstance(final Context context) {
        return new GcmClient(context);
    }

    public String register(final String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return senderId + ":" + context.getPackageName() + ":" + UUID.randomUUID();
    }

    public String getMessageType(final Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
