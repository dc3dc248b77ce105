/*
 * Exported receiver that hands every broadcast it receives, with its context, to the shared
 * BroadcastHandler instance.
 */
package com.kl.kitlocate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.obfuscated.BroadcastHandler;

@KitLocateInterface
public class KLBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastHandler.getInstance().handleIntent(context, intent);
    }
}
