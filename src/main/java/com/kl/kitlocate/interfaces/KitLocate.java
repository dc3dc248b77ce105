/*
 * Public entry points that start and stop the library, store and read user identifiers, and
 * register for remote push. The many initKitLocate overloads only fill in defaults and funnel into
 * the five-argument form, which queues KitLocateInitializer through KitLocateCore.runAsync. The
 * defaults are the package name from the application context, true for starting the service, and
 * null for the response. syncInitKitLocate makes the same initializer call through runBlocking
 * instead. The overloads with a callback class hand it to CallbackDispatcher on the calling thread
 * first.
 */
package com.kl.kitlocate.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.obfuscated.CallbackDispatcher;
import com.kl.kitlocate.obfuscated.GcmRegistration;
import com.kl.kitlocate.obfuscated.KitLocateCore;
import com.kl.kitlocate.obfuscated.KitLocateInitializer;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLPushResponse;
import com.kl.kitlocate.utilities.interfaces.IKLSuccessFailResponse;

@KitLocateInterface
public class KitLocate {

    @KitLocateInterface
    public static void initKitLocate(Context context, String developerKey) {
        // The package name defaults to the application's own; context must not be null, since
        // getApplicationContext is called on it.
        initKitLocate(context, context.getApplicationContext().getPackageName(), developerKey);
    }

    @KitLocateInterface
    public static void initKitLocate(Context context, String developerKey, IKLSuccessFailResponse initKitLocateResponse) {
        // Service start defaults to true here, unlike the overloads that take the flag explicitly.
        initKitLocate(context, context.getApplicationContext().getPackageName(), developerKey, true, initKitLocateResponse);
    }

    @KitLocateInterface
    public static void initKitLocate(Context context, String providedPackageName, String developerKey) {
        initKitLocate(context, providedPackageName, developerKey, true);
    }

    /**
     * Overload resolution picks this form over (context, package, key) only when the third
     * argument is a Class rather than a String.
     */
    @KitLocateInterface
    public static void initKitLocate(Context context, String developerKey, Class<?> CallbackClass) {
        initKitLocate(context, developerKey, CallbackClass, true);
    }

    @KitLocateInterface
    public static void initKitLocate(Context context, String developerKey, Class<?> callbackClass, boolean isToStartKitLocateService) {
        initKitLocate(context, context.getApplicationContext().getPackageName(), developerKey, callbackClass, isToStartKitLocateService);
    }

    @KitLocateInterface
    public static void initKitLocate(Context context, String providedPackageName, String developerKey, Class<?> callbackClass, boolean isToStartKitLocateService) {
        // Runs synchronously before the init is queued, so the callback class is already set when
        // the queued initialization runs.
        CallbackDispatcher.setBackgroundServicesCallback(context, callbackClass);
        initKitLocate(context, providedPackageName, developerKey, isToStartKitLocateService);
    }

    @KitLocateInterface
    public static void initKitLocate(final Context context, final String packageName, final String developerKey, final boolean isToStartKitLocateService) {
        initKitLocate(context, packageName, developerKey, isToStartKitLocateService, null);
    }

    @KitLocateInterface
    public static void initKitLocate(final Context context, final String packageName, final String developerKey, final boolean isToStartKitLocateService, final IKLSuccessFailResponse initKitLocateResponse) {
        // The application context is taken before queuing, so the task never holds the caller's
        // context, such as an Activity.
        final Context appContext = context.getApplicationContext();

        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                KitLocateInitializer.getInstance().initKitLocate(appContext, packageName, developerKey, isToStartKitLocateService, initKitLocateResponse);
            }
        }, "initKitLocate");
    }

    @KitLocateInterface
    public static void syncInitKitLocate(final Context context, final String packageName, final String developerKey, final boolean isToStartKitLocateService, final IKLSuccessFailResponse initKitLocateResponse) {
        final Context appContext = context.getApplicationContext();

        // Makes the same initializer call as initKitLocate, but through runBlocking rather than
        // runAsync.
        KitLocateCore.getInstance().runBlocking(new Runnable() {
            @Override
            public void run() {
                KitLocateInitializer.getInstance().initKitLocate(appContext, packageName, developerKey, isToStartKitLocateService, initKitLocateResponse);
            }
        }, "syncInitKitLocate");
    }

    @KitLocateInterface
    public static String getUniqueKitLocateID(Context context) {
        // Read directly on the calling thread, not queued.
        return KitLocateCore.getInstance().getUserIdFromContext(context);
    }


    @KitLocateInterface
    public static void setUniqueUserID(final Context context, final String uniqueID) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                // Queued like the other calls, so the id is saved only when the task runs, after
                // this method has returned.
                KitLocateCore.getInstance().saveUniqueUserId(context, uniqueID, false);
            }
        }, "initKitLocate");
    }

    @KitLocateInterface
    public static String getUniqueUserID(Context context) {
        // A stored value equal to the key's default, compared ignoring case, means no id was set,
        // so null is returned. Any other value, including null from storage, is returned as is.
        String value = new StorageAccessor(context).getStringPref(KLConstants.UNIQUE_USER_ID);
        if (value != null && value.equalsIgnoreCase(KLConstants.UNIQUE_USER_ID.getDefaultValue())) {
            return null;
        }

        return value;
    }

    @KitLocateInterface
    public static void shutKitLocate(final Context context) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                KitLocateInitializer.getInstance().shutKitLocate(context, "");

            }
        }, "shutKitLocate");
    }

    @KitLocateInterface
    public static void registerForRemotePush(Context context, String googleSenderID) {
        // No push response class is given, so null is passed.
        registerForRemotePush(context, googleSenderID, null);
    }

    @KitLocateInterface
    public static void registerForRemotePush(Context context, String googleSenderID,Class<? extends IKLPushResponse> clazz) {
        // Runs on the calling thread, unlike the queued calls above.
        GcmRegistration.register(context, googleSenderID, clazz);
    }

}
