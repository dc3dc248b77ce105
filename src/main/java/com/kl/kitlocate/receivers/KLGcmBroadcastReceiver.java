/*
 * When the app package is replaced, logs an APPUPDATE statistic and refreshes the GCM
 * registration. Any other intent is pointed at KLGcmIntentService and passed to the inherited
 * handleIntent, and the receiver then reports RESULT_OK. onReceive is synchronized, so calls on
 * one receiver instance do not overlap.
 */
package com.kl.kitlocate.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.obfuscated.GcmReceiverBase;
import com.kl.kitlocate.obfuscated.GcmRegistration;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.services.KLGcmIntentService;
import com.kl.kitlocate.shared.KLConstants;

@KitLocateInterface
public class KLGcmBroadcastReceiver extends GcmReceiverBase {
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            StorageAccessor prefs = new StorageAccessor(context);
            prefs.saveStatisticSingle("APPUPDATE", "", KLConstants.LOG_APP_UPDATE);

            GcmRegistration.refreshRegistration(context, true);
        } else {
            // Setting an explicit component makes handleIntent target KLGcmIntentService in this
            // package.
            intent.setComponent(new ComponentName(context.getPackageName(), KLGcmIntentService.class.getName()));

            // Hand the intent over to KLGcmIntentService.
            handleIntent(context, intent);

            // Reports success back to the sender when this is an ordered broadcast.
            setResultCode(Activity.RESULT_OK);
        }
    }
}
