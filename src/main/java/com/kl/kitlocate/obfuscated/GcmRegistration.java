package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.receivers.KLGcmBroadcastReceiver;
import com.kl.kitlocate.services.KLGcmIntentService;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLPushResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registration class for the Google cloud messaging service
 */
public class GcmRegistration {
	/**
	 * Reloads the registration token in the background
	 * 
	 * @param context The application context
	 * @param skipCheck Skip the check whether a registration token is available
	 */
	public static void refreshRegistration(final Context context, boolean skipCheck) {
		// only register if forced or a sender id exists without a valid token
		if (skipCheck || ((getSavedSenderId(context) != null && getSavedRegistrationId(context) == null))) {
			// register in a separate thread
			(new Thread(new Runnable() {
				@Override
				public void run() {
					GcmClient gcm = GcmClient.getInstance(context);
					if (gcm != null) {
						// The old registration is cleared only after register returns, so an
						// IOException keeps the previous token and version. The forced save then
						// always records the statistic and dispatches the PUSH_TOKEN event.
						try {
							// get the registration id
							String registrationToken = gcm.register(getSavedSenderId(context));

							// clear the registration
							clearRegistration(context);

							// save token
							saveRegistrationToken(context, registrationToken, true);
						} catch (IOException e) {
							// could not register
						}
					}
				}
			})).start();
		}
	}

	/**
	 * Returns the used sender id
	 * 
	 * @param context The application context
	 * @return The sender id used for the current registration token
	 */
	public static String getSavedSenderId(Context context) {
		StorageAccessor preferenceAccessor = new StorageAccessor(context);
		return preferenceAccessor.getStringPref(KLConstants.PUSH_SENDER_ID);
	}

	/**
	 * Returns the current registration token from the permanent store
	 * 
	 * @param context The application context
	 * @return The push registration token / null if not avaiable
	 */
	public static String getSavedRegistrationId(Context context) {
		StorageAccessor preferenceAccessor = new StorageAccessor(context);
		String token = preferenceAccessor.getStringPref(KLConstants.PUSH_TOKEN);

		if (token == null)
			return null;

		// check the version
		int oldVersion = preferenceAccessor.getIntPref(KLConstants.PUSH_TOKEN_APP_VERSION);
		int newVersion = KitLocateCore.getInstance().getVersionCode(context);

		// A token saved under a different app version code counts as missing, which forces a new
		// registration after an update.
		if (oldVersion != newVersion)
			return null;

		// return the token
		return token;
	}

	/**
	 * Returns a list of setup problems for the gcm service if any exist
	 * 
	 * @param context The application context
	 * @param onlyOnErrors Return an empty list if none of the gcm components is set up
	 * @return An ArrayList with description strings which setup problem occured
	 */
	public static ArrayList<String> getSetupProblems(final Context context, boolean onlyOnErrors) {
		ArrayList<String> arrayList = new ArrayList<String>();
		// foundAll stays true only when every check below fails, i.e. nothing is set up. Any
		// component that is present clears it.
		boolean foundAll = true;

		// check receiver
		if (!KitLocateCore.getInstance().checkReceiverEnabled(context, KLGcmBroadcastReceiver.class, KLConstants.GCM_RECEIVER_STATE,
				"PER_GCM_BROADCAST_RECEIVER")) {
			arrayList.add("Missing receiver com.kl.kitlocate.receivers.KLGcmBroadcastReceiver");
		} else {
			foundAll = false;
		}

		// check GET_ACCOUNTS
		if (!KitLocateCore.getInstance().checkPermissionAndRecord(context, "android.permission.GET_ACCOUNTS",
				KLConstants.GET_ACCOUNTS_PERMISSION, "GET_ACCOUNTS")) {
			arrayList.add("Missing permission android.permission.GET_ACCOUNTS");
		} else {
			foundAll = false;
		}

		// check RECEIVE
		if (!KitLocateCore.getInstance().checkPermissionAndRecord(context,
				"com.google.android.c2dm.permission.RECEIVE", KLConstants.GCM_RECEIVE_PERMISSION, "RECEIVE")) {
			arrayList.add("Missing permission com.google.android.c2dm.permission.RECEIVE");
		} else {
			foundAll = false;
		}

		// check service com.kl.kitlocate.services.KLGcmIntentService
		if (!KitLocateCore.getInstance().checkServiceRegistered(context, KLGcmIntentService.class,
				KLConstants.GCM_SERVICE_STATE, "PER_GCM_SERVICE")) {
			arrayList.add("Missing service com.kl.kitlocate.services.KLGcmIntentService");
		} else {
			foundAll = false;
		}

		// emit an empty list if nothing is set up
		if (onlyOnErrors && foundAll) {
			// With onlyOnErrors, a completely absent setup is treated as GCM not being used and
			// nothing is reported. A partial setup, e.g. receiver present but service missing,
			// still lists the missing parts.
			return new ArrayList<String>();
		}

		// return the result set
		return arrayList;
	}

	/**
	 * Internal method to setup the GCM registration
	 * 
	 * @param context The application context
	 * @param senderId The Google sender application id
	 * @param classCallback The class implementing the response interface
	 */
	public static void register(Context context, String senderId, Class<? extends IKLPushResponse> classCallback) {
		// check setup
		StorageAccessor preferenceAccessor = new StorageAccessor(context);
		ArrayList<String> arrayList = getSetupProblems(context, false);

		// log every setup problem
		for (String errorString : arrayList) {
			// Setup problems are only logged; registration continues regardless.
			MissingComponentLog.log(errorString, true);
		}

		// set the class name
		String className = "null";

		// The response class is stored by name. A null class removes the stored name and is
		// reported as "null" in the statistic.
		if (classCallback != null) {
			preferenceAccessor.setStringPref(KLConstants.PUSH_CALLBACK_CLASS, classCallback.getName());
			className = classCallback.getName();
		} else {
			preferenceAccessor.removeKey(KLConstants.PUSH_CALLBACK_CLASS);
		}

		// push the new push response class to the store
		if (!className.equalsIgnoreCase(preferenceAccessor.getStringPref(KLConstants.PUSH_CALLBACK_CLASS))) {
			// push a new statistic
			preferenceAccessor.saveStatisticSingle("CALLBACK_PUSH", className, KLConstants.STAT_CALLBACK_PUSH);
		}

		// check the saved sender id
		String saved = preferenceAccessor.getStringPref(KLConstants.PUSH_SENDER_ID);
		// Sender ids are compared case-insensitively. A changed sender, or a token that is missing
		// or stale for this app version, triggers a forced re-registration on a new thread.
		if (saved == null || !saved.equalsIgnoreCase(senderId) || getSavedRegistrationId(context) == null) {
			// new push registration, save statistic
			preferenceAccessor.saveStatisticSingle("GOOGLE_SENDER_ID", senderId, KLConstants.STAT_PUSH_REGISTRATION);
			// store the new sender id
			preferenceAccessor.setStringPref(KLConstants.PUSH_SENDER_ID, senderId);
			// reload the registration token
			refreshRegistration(context, true);
		}
	}

	/**
	 * Clears all register entries
	 * 
	 * @param context The application context
	 */
	public static void clearRegistration(Context context) {
		StorageAccessor preferenceAccessor = new StorageAccessor(context);

		// clear all entries
		preferenceAccessor.removeKey(KLConstants.PUSH_TOKEN_APP_VERSION);
		preferenceAccessor.removeKey(KLConstants.PUSH_TOKEN);
	}

	/**
	 * Saves the registration token to the local store
	 * 
	 * @param context The application context
	 * @param registrationToken The token to save
	 * @param forceSave Enforces that the data will be stored
	 */
	public static void saveRegistrationToken(Context context, String registrationToken, boolean forceSave) {
		StorageAccessor preferenceAccessor = new StorageAccessor(context);

		// check the saved registration id
		String stored = preferenceAccessor.getStringPref(KLConstants.PUSH_TOKEN);
		// The version is stored even when the token is unchanged, so getSavedRegistrationId
		// accepts the token for the current build.
		int newVersion = KitLocateCore.getInstance().getVersionCode(context);

		// update the version
		preferenceAccessor.setIntPref(KLConstants.PUSH_TOKEN_APP_VERSION, newVersion);

		// create the empty string
		if (registrationToken == null) {
			registrationToken = "";
		}

		if (forceSave || stored == null || !stored.equalsIgnoreCase(registrationToken)) {
			// save the statistic if forced or the registration token has changed
			preferenceAccessor.saveStatisticSingle("PUSH_TOKEN", registrationToken, KLConstants.STAT_PUSH_REGISTRATION);
			// new push registration, save the token
			preferenceAccessor.setStringPref(KLConstants.PUSH_TOKEN, registrationToken);
			// broadcast the state
			Dispatcher.getInstance(context).dispatchAppEvent(context, Events.EventType.PUSH_TOKEN);
		}
	}

}
