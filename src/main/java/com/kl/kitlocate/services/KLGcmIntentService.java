/*
 * Handles GCM intents on the IntentService worker thread. It passes the intent's extras to
 * CallbackDispatcher as a received push only for the "gcm" message type with non-empty extras. It
 * calls finishIntent for every intent.
 */
package com.kl.kitlocate.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.obfuscated.CallbackDispatcher;
import com.kl.kitlocate.obfuscated.GcmClient;
import com.kl.kitlocate.receivers.KLGcmBroadcastReceiver;

@KitLocateInterface
public class KLGcmIntentService extends IntentService {
    private static final String TAG = KLGcmIntentService.class.getSimpleName();

    public KLGcmIntentService() {
        // The tag becomes the name of the IntentService worker thread.
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GcmClient gcm = GcmClient.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only regular GCM messages are dispatched
        if (!extras.isEmpty() && !"send_error".equals(messageType) && !"deleted_messages".equals(messageType)
                && "gcm".equals(messageType)) {
            CallbackDispatcher.sendPushReceived(getApplicationContext(), extras);
        }
        // Runs for every delivered intent, whether or not it was dispatched.
        KLGcmBroadcastReceiver.finishIntent(intent);
    }
}
