/*
 * Synchronizes the device with a server over JSON. performSync registers with the developer key,
 * or updates with the stored user id, and sendStatistics uploads queued statistic events. A sync
 * request carries app and device fields, each sent only when it differs from the value last
 * recorded as sent, plus a pending geofence-delete request, a location and important statistics.
 * The response's Data holds GLB and GEO sections: applySection turns each section's Table into
 * string rows and passes them to a SectionHandler, which writes config entries or geofence records
 * and then the section version. Only a status-0 response with Data leads to commitSentParams,
 * which records the sent values and deletes the sent statistics, so a failed sync sends them again
 * next time.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields. All persisted state is reached through StorageAccessor
 * and the ManagerRegistry stores, and performSync is synchronized so syncs through it run one at a
 * time.
 */
public final class ServerSync {

	// Callbacks applying one data section of the server response (GLB or GEO).
	interface SectionHandler {
		/**
		 * Called before any rows are applied when the section status is positive or the caller is
		 * registering, so the section's stored data is rebuilt from scratch.
		 */
		void reset(StorageAccessor store);

		/**
		 * Returns true when at least one row took effect. applySection writes the new version only
		 * in that case, so the old version stays when a nonempty table changes nothing.
		 */
		boolean applyRows(StorageAccessor store, ArrayList<ArrayList<String>> rows);

		/**
		 * ver is null when the section's Data has no Version.
		 */
		void applyVersion(StorageAccessor store, String ver);
	}

	/**
	 * Reads the two statistics config values once per batch and converts each record in order, so
	 * the array has one entry per record; an empty list yields an empty array. Field names are
	 * parameters because sync requests and statistics uploads use different keys.
	 */
	private static JSONArray buildEventsJson(Context context, ArrayList<StatisticsRecord> items, String fldEventType,
			String fldEventTime, String fldParams) {
		JSONArray jarItems = new JSONArray();
		boolean checkArrLen = ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(context,
				KLConstants.STAT_KEEP_NESTED_ARRAYS);
		int checkStrLen = ManagerRegistry.getInstance().getConfigStore().getIntConfig(context,
				KLConstants.STAT_MAX_CONTENT_LENGTH);
		for (StatisticsRecord item : items) {
			jarItems.put(buildEventJson(context, item, fldEventType, fldEventTime, fldParams, checkArrLen, checkStrLen));
		}
		return jarItems;
	}

	/**
	 * Stored content must be JSON array text. Only custom events are reshaped: the CUSTOM code, or
	 * any type at or above the custom range start; other types pass through unchanged. On a
	 * JSONException the error is logged and the partly filled object is still returned, so the
	 * batch keeps its size.
	 */
	private static JSONObject buildEventJson(Context context, StatisticsRecord item, String fldEventType,
			String fldEventTime, String fldParams, boolean checkArrLen, int checkStrLen) {
		JSONObject val = new JSONObject();
		try {
			val.put(fldEventType, item.getType());
			val.put(fldEventTime, item.getTime());
			JSONArray params = new JSONArray(item.getContent());
			if (item.getType() == EventType.CUSTOM.getCode() || item.getType() >= EventType.getCustomRangeStart()) {
				// When nested arrays are not kept, a second entry must itself be JSON array text:
				// an entry holding the array a, b becomes a and b joined by the delimiter. With
				// more than two entries, params is replaced by the first entry and a marker, so
				// three entries give UNKNOWN_PROBLEM_SIZE_3.
				if (!checkArrLen) {
					if (params.length() == 2) {
						// Flatten the nested parameter array into a single delimited string
						JSONArray ja = new JSONArray(params.getString(1));
						ArrayList<String> arrList = new ArrayList<String>();
						for (int i = 0; i < ja.length(); i++) {
							arrList.add(i, ja.getString(i));
						}
						String strJoin = TextUtils.join("\u00b1-\u00b1-\u00b1-", arrList);
						params.put(1, strJoin);
					} else if (params.length() > 2) {
						JSONArray fakePar = new JSONArray();
						fakePar.put(0, params.get(0));
						fakePar.put(1, "UNKNOWN_PROBLEM_SIZE_" + params.length());
						params = fakePar;
					}
				}
				// A limit of 0 or less turns this check off. With a limit of 100 and a
				// 150-character second entry, the entry becomes CONTENT_SIZE_PROBLEM_150, so only
				// its length is sent; the first entry is never checked.
				if (checkStrLen > 0 && params.length() == 2) {
					String strVal = params.getString(1);
					int diff = strVal.length() - checkStrLen;
					if (diff > 0) {
						params.put(1, "CONTENT_SIZE_PROBLEM_" + strVal.length());
					}
				}
			}
			val.put(fldParams, params);
		} catch (JSONException e) {
			KitLocateCore.getInstance().logError(context, "n59", e);
		}
		return val;
	}

	/**
	 * Adds fldName to the request and queues prefKey with the value, but saves nothing here, so a
	 * value that never reaches the server is compared again next time. The comparison ignores
	 * case, so a change only in letter case is not resent. A null val counts as changed only when
	 * nothing is stored either, and the queued null pair later makes commitSentParams remove the
	 * key.
	 */
	private static void putIfChanged(StorageAccessor storage, boolean ignoreExisting, ConfigKey<String> prefKey,
			String fldName, String val, JSONObject rootObjHolder,
			ArrayList<Pair<ConfigKey<String>, String>> toSetOnSuccess) throws JSONException {
		boolean changed = ignoreExisting;
		if (!ignoreExisting) {
			String curVal = storage.getStringPref(prefKey);
			if (val != null) {
				changed = curVal == null || !val.equalsIgnoreCase(curVal);
			} else {
				changed = curVal == null;
			}
		}
		if (changed) {
			rootObjHolder.put(fldName, val);
			toSetOnSuccess.add(new Pair<ConfigKey<String>, String>(prefKey, val));
		}
	}

	/**
	 * Returns the request body, or null after logging a JSONException. toSetOnSuccess and
	 * statToClearOnSuccess are filled as side effects for commitSentParams. sendRequest passes
	 * forceIntegrity as true when registering, which sends every field.
	 */
	private static JSONObject buildRegistrationParams(Context context, StorageAccessor storage,
			ArrayList<Pair<ConfigKey<String>, String>> toSetOnSuccess,
			ArrayList<StatisticsRecord> statToClearOnSuccess, boolean forceIntegrity) {
		try {
			Context appContext = context.getApplicationContext();
			JSONObject ret = new JSONObject();
			PackageManager manager = appContext.getPackageManager();

			String appName = AppInfo.getAppName(appContext, manager);
			String appVer = AppInfo.getAppVersion(appContext, manager);
			String specificPlatform = AppInfo.getSpecificPlatform();
			String platform = "2";
			String osVer = android.os.Build.VERSION.RELEASE;
			String deviceId = android.provider.Settings.Secure.getString(appContext.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			String appBundle = appContext.getPackageName();
			String sdkVer = KLConstants.getKitLocateVersion();
			String macStr = DeviceIdentifier.getInstance().getMacAddress(appContext, "unknown");
			String broadcastVersion = storage.getStringPref(KLConstants.GLB_VERSION);
			String uniqueId = storage.getStringPref(KLConstants.UNIQUE_ID);
			String pushToken = storage.getStringPref(KLConstants.PUSH_TOKEN);

			// Decides whether every field is sent regardless of stored values. A negative
			// integrity version forces a full send on each sync and 0 sends only changes. A
			// positive version forces full sends until it is recorded as sent: config 3 with sent
			// 2 sends everything, and once commitSentParams stores 3, later syncs send only
			// changes.
			boolean ignoreExisting = forceIntegrity;
			if (!forceIntegrity) {
				int ver = storage.getIntConfig(KLConstants.PARAMS_INTEGRITY_VERSION);
				if (ver < 0) {
					ignoreExisting = true;
				} else if (ver > 0
						&& storage.getIntPref(KLConstants.SENT_PARAMS_INTEGRITY_VERSION) != ver) {
					ignoreExisting = true;
				}
			}
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_APP_NAME, "AppName", appName, ret, toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_APP_VERSION, "AppVersion", appVer, ret,
					toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_SPECIFIC_PLATFORM, "SpecificPlatform",
					specificPlatform, ret, toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_OS_VERSION, "OSVersion", osVer, ret,
					toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_DEVICE_ID, "DeviceID", deviceId, ret,
					toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_MAC_ADDRESS, "MacAddress", macStr, ret,
					toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_PLATFORM, "Platform", platform, ret,
					toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_APP_BUNDLE, "AppBundle", appBundle, ret,
					toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_SDK_VERSION, "SDKVersion", sdkVer, ret,
					toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_UNIQUE_ID, "UniqueID", uniqueId, ret,
					toSetOnSuccess);
			putIfChanged(storage, ignoreExisting, KLConstants.SENT_PUSH_TOKEN, "PushToken", pushToken, ret,
					toSetOnSuccess);
			// Unlike the fields above, GLBVersion goes into every request, not only when it
			// changed.
			ret.put("GLBVersion", broadcastVersion);

			// The pending flag stays set until a GEO response clears it, so the delete request
			// repeats on each sync until then. With a positive minimum of 100 and 150 server
			// fences, the flag is set here and deletion is requested; a minimum of 0 or less turns
			// this off.
			boolean needDeleteFences;
			if (storage.getBooleanPref(KLConstants.GEOFENCES_DELETE_PENDING)) {
				needDeleteFences = true;
			} else {
				needDeleteFences = false;
				long serverGeofenceCount = storage.countReceivedGeofences(KLGeofence.Received.SERVER);
				long minCountForOptimization = storage.getLongConfig(KLConstants.GEOFENCES_DELETE_MIN_COUNT);
				if (minCountForOptimization > 0 && serverGeofenceCount > minCountForOptimization) {
					storage.setBooleanPref(KLConstants.GEOFENCES_DELETE_PENDING, true);
					needDeleteFences = true;
				}
			}
			if (needDeleteFences) {
				ret.put("GeofencesDelete", true);
			}

			// forceIntegrity is passed on to the location request, and the location is added only
			// when one was found.
			KLLocationValue bestLocation = LocationCacheManager.getInstance()
					.requestLocation(storage, forceIntegrity);
			if (KLLocationValue.isLocationFound(bestLocation)) {
				ret.put("Location", bestLocation.toJson());
			}

			// Important statistics go out with the sync and are queued for deletion, which
			// commitSentParams performs only after a successful response.
			if (storage.countStatisticsByFlag(true) > 0) {
				ArrayList<StatisticsRecord> importantStats = ManagerRegistry.getInstance()
						.getStatisticsStore().loadStatistics(appContext, true);
				if (importantStats.size() > 0) {
					ret.put("ImportantUpdates", buildEventsJson(appContext, importantStats, "EventType", "EventTime",
							"EventParams"));
					statToClearOnSuccess.addAll(importantStats);
				}
			}
			return ret;
		} catch (JSONException e) {
			KitLocateCore.getInstance().logError(context, "487", e);
		}
		return null;
	}

	/**
	 * Runs only after a status-0 response with Data. Saves each sent value, or removes its key
	 * when the sent value was null, and deletes the statistics that went out. It then records the
	 * current integrity version as sent, so buildRegistrationParams stops forcing full sends.
	 */
	private static void commitSentParams(StorageAccessor store,
			ArrayList<Pair<ConfigKey<String>, String>> toSetOnSuccess,
			ArrayList<StatisticsRecord> statToClearOnSuccess) {
		for (Pair<ConfigKey<String>, String> curPair : toSetOnSuccess) {
			if (curPair.second == null) {
				store.removeKey(curPair.first);
			} else {
				store.setStringPref(curPair.first, curPair.second);
			}
		}
		ManagerRegistry.getInstance().getStatisticsStore().deleteStatistics(store.getContext(), statToClearOnSuccess);
		int curIntegrityVer = store.getIntConfig(KLConstants.PARAMS_INTEGRITY_VERSION);
		store.setIntPref(KLConstants.SENT_PARAMS_INTEGRITY_VERSION, curIntegrityVer);
	}

	/**
	 * Takes the Register path when no valid user id is stored and the Update path otherwise, then
	 * applies the response. Any Throwable is logged and the result built so far is returned. A
	 * status of 5 or -5 calls handleUserDeleted and, with allowExternalRetries, runs one more
	 * sync; the retry passes false, so it recurses at most once.
	 */
	public static synchronized LocationResult performSync(Context context, boolean allowExternalRetries) {
		boolean tryAgain = false;
		boolean callerIsRegistering = false;
		StorageAccessor store = new StorageAccessor(context);
		boolean serviceReady = KitLocateCore.getInstance().isServiceReady(store);
		LocationResult ret = new LocationResult(ResultCode.UNKNOWN, serviceReady);
		try {
			ArrayList<Pair<ConfigKey<String>, String>> toClearOnSuccess =
					new ArrayList<Pair<ConfigKey<String>, String>>();
			ArrayList<StatisticsRecord> statToClearOnSuccess = new ArrayList<StatisticsRecord>();
			String userId = KitLocateCore.getInstance().getStoredUserId(store);
			JSONObject jobjResult = null;
			// Registration needs a developer key that is a valid UUID. A missing or invalid key
			// sets a result and sends no request.
			if (!KitLocateCore.getInstance().isValidUserId(userId)) {
				String devKey = store.getStringPref(KLConstants.DEVELOPER_KEY);
				if (devKey == null) {
					ret.setResult(ResultCode.NO_DEVELOPER_KEY, false, false);
				} else if (!KitLocateCore.getInstance().isValidUuid(devKey)) {
					ret.setResult(ResultCode.DEVELOPER_KEY_INVALID, false, false);
				} else {
					callerIsRegistering = true;
					jobjResult = sendRequest(context, store, true, devKey,
							"ComConnection/Register", ret, toClearOnSuccess, statToClearOnSuccess);
				}
			} else {
				jobjResult = sendRequest(context, store, false, userId,
						"ComConnection/Update", ret, toClearOnSuccess, statToClearOnSuccess);
			}
			if (jobjResult != null) {
				try {
					if (jobjResult.isNull("Status")) {
						KitLocateCore.getInstance().logError(context, "357", null);
						ret.setResult(ResultCode.INVALID_JSON_FIELDS_FROM_SERVER, true, true);
					} else {
						int statusCode = jobjResult.getInt("Status");
						// A negative status maps to NO_PERMISSION, a positive one to
						// SERVER_UNKNOWN and 0 to SUCCESS. Only status 0 applies the Data
						// sections.
						if (statusCode < 0) {
							ret.setResultExtended(ResultCode.NO_PERMISSION, false, true, true);
						} else if (statusCode > 0) {
							ret.setResult(ResultCode.SERVER_UNKNOWN, true, true);
						} else {
							ret.setResultExtended(ResultCode.SUCCESS, true, true, true);
							if (statusCode == 0 && !jobjResult.isNull("Data")) {
								JSONObject dataObj = jobjResult.getJSONObject("Data");
								// In the GLB handler a reset removes the stored version and all
								// config, and rows become config entries through applyGlbRows.
								applySection(store, dataObj, "GLB", callerIsRegistering, new SectionHandler() {

									@Override
									public void reset(StorageAccessor store) {
										store.removeKey(KLConstants.GLB_VERSION);
										store.deleteAllConfig();
									}

									@Override
									public void applyVersion(StorageAccessor store, String ver) {
										store.setStringPref(KLConstants.GLB_VERSION, ver);
									}

									@Override
									public boolean applyRows(StorageAccessor store, ArrayList<ArrayList<String>> rows) {
										long rowsUpdated = ServerSync.applyGlbRows(store.getContext(), rows);
										return rowsUpdated > 0;
									}
								});
								// The GEO handler stores no version: applyVersion only clears the
								// pending delete flag. When a delete was pending, applyRows first
								// removes all server fences, so the rows then rebuild the server
								// set.
								applySection(store, dataObj, "GEO", callerIsRegistering, new SectionHandler() {

									@Override
									public void reset(StorageAccessor store) {
										store.deleteReceivedGeofences(KLGeofence.Received.SERVER);
										store.setBooleanPref(KLConstants.GEOFENCES_DELETE_PENDING, false);
									}

									@Override
									public void applyVersion(StorageAccessor store, String ver) {
										store.setBooleanPref(KLConstants.GEOFENCES_DELETE_PENDING, false);
									}

									@Override
									public boolean applyRows(StorageAccessor store, ArrayList<ArrayList<String>> rows) {
										boolean needDeleteFences = store.getBooleanPref(
												KLConstants.GEOFENCES_DELETE_PENDING);
										if (needDeleteFences) {
											store.deleteReceivedGeofences(KLGeofence.Received.SERVER);
											store.setBooleanPref(KLConstants.GEOFENCES_DELETE_PENDING, false);
										}
										long effectInsertCount = ServerSync.applyGeofenceRows(
												store.getContext(), rows);
										return effectInsertCount > 0;
									}

								});
								// When registering, a UserID in Data is passed to updateUserId.
								if (callerIsRegistering) {
									if (!dataObj.isNull("UserID")) {
										userId = dataObj.getString("UserID");
										if (KitLocateCore.getInstance().updateUserId(context, store, userId)) {
										}
									}
								}
								// Called after both sections are applied and only in this status-0
								// branch. Failed syncs leave the sent-values record and the
								// statistics as they were for the next attempt.
								commitSentParams(store, toClearOnSuccess, statToClearOnSuccess);
							}
						}
						// A status of 5 or -5 replaces the result set above with USER_HACK and
						// marks the sync for handleUserDeleted and a possible retry.
						if (Math.abs(statusCode) == 5) {
							ret.setResult(ResultCode.USER_HACK, true, true);
							tryAgain = true;
						}
						// Every nonzero status is saved as a single statistic carrying its code.
						if (statusCode != 0) {
							store.saveStatisticSingle("ERR_COMBINED_FAILED", String.valueOf(statusCode),
									KLConstants.STAT_COMBINED_FAILED);
						}
					}
				} catch (JSONException e) {
					KitLocateCore.getInstance().logError(context, "347", e);
					ret.setResult(ResultCode.INVALID_JSON_FIELDS_FROM_SERVER, true, true);
				}
			} else {
				ret.setResult(ret.getFlagState(), true, false);
			}
			if (tryAgain) {
				KitLocateCore.getInstance().handleUserDeleted(context, store, "GotHack", false);
			}
			boolean launchSucceeded = ret.isSuccess();
			// Records whether this sync succeeded. The step is skipped when an exception reaches
			// the outer catch.
			store.setValuePref(KLConstants.LAST_SYNC_STATE, FlagState.fromFlags(launchSucceeded, false));

		} catch (Throwable t) {
			KitLocateCore.getInstance().logError(context, "344", t);
		}
		if (tryAgain) {
			if (allowExternalRetries) {
				return performSync(context, false);
			}
		}
		return ret;
	}

	/**
	 * Applies GLB rows with at least three columns: column 0 is the numeric config code, column 1
	 * the content and column 2 the enabled flag. An enabled row saves the content, with null
	 * stored as empty, and a disabled row deletes the code. A row that throws, such as one with a
	 * non-numeric code, is skipped silently. Rows 7, x, flag and abc, y, flag count 1. -1 comes
	 * only from the outer catch.
	 */
	private static long applyGlbRows(Context context, ArrayList<ArrayList<String>> rows) {
		try {
			long ret = 0;
			try {
				String glbVer = "";
				Iterator<ArrayList<String>> itrGlbRows = rows.iterator();
				while (itrGlbRows.hasNext()) {
					try {
						ArrayList<String> glbRow = itrGlbRows.next();
						if (glbRow.size() >= 3 && hasText(glbRow.get(0)) && hasText(glbRow.get(2))) {
							long bcCode = Long.valueOf(glbRow.get(0));
							boolean bcEnabled = GeoMath.parseBoolean(glbRow.get(2));
							if (bcEnabled) {
								String bcContent = glbRow.get(1);
								if (bcContent == null) {
									bcContent = "";
								}
								ManagerRegistry.getInstance().getConfigStore()
										.saveConfig(context, bcCode, bcContent);
							} else {
								ManagerRegistry.getInstance().getConfigStore().deleteConfig(context, bcCode);
							}
							ret++;
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
			return ret;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Null and the empty string both count as no text.
	 */
	private static boolean hasText(String txt) {
		return txt != null && !txt.equalsIgnoreCase("");
	}

	/**
	 * Copies one server row onto an existing fence, or onto a new SERVER-received record when
	 * fence is null. type, latitude and longitude are parsed by applyGeofenceRows. They are only
	 * used for a new record, so an existing fence keeps its type
	 * and position. Every column that is empty or fails to parse falls back to the default, even
	 * for an existing fence, and parse failures are logged.
	 */
	private static GeofenceRecord fillGeofenceRecord(Context context, GeofenceRecord fence, int type,
			float latitude, float longitude, String serverUniqueId, ArrayList<String> row) {
		boolean addFence = false;
		if (fence == null) {
			addFence = true;
			// A new record starts with id -1, SERVER as its source and default radii,
			// verifications, unset values and no disposal. The columns read below then overwrite
			// some of these fields.
			fence = new GeofenceRecord(-1L, serverUniqueId, "", "", "", type, latitude, longitude,
					KLGeofence.getRadiusDefault(),
					KLGeofence.getRadiusDefault(), KLGeofence.getVerificationDefault(),
					KLGeofence.getVerificationDefault(), KLGeofence.getVerificationDefault(),
					KLGeofence.getVerificationDefault(), String.valueOf(KLGeofence.getUnsetValue()),
					String.valueOf(KLGeofence.getUnsetValue()), KLGeofence.getUnsetValue(),
					KLGeofence.getDisposalNone(),
					KLGeofence.getDisposalNone(), 0, 0, 0, KLGeofence.Received.SERVER.getValue());
		}
		// Columns 1 to 13 are read without size checks. applyGeofenceRows calls this method only
		// for rows with at least 15 columns.
		String userUniqueId = "";
		if (hasText(row.get(1))) {
			userUniqueId = String.valueOf(row.get(1));
		}
		fence.setUserUniqueId(userUniqueId);
		float pushRadius = KLGeofence.getRadiusDefault();
		if (hasText(row.get(5))) {
			try {
				pushRadius = Float.valueOf(row.get(5));
			} catch (NumberFormatException e) {
				KitLocateCore.getInstance().logError(context, "33", e);
			}
		}
		fence.setPushRadius(pushRadius);
		float nearRadius = KLGeofence.getRadiusDefault();
		if (hasText(row.get(6))) {
			try {
				nearRadius = Float.valueOf(row.get(6));
			} catch (NumberFormatException e) {
				KitLocateCore.getInstance().logError(context, "34", e);
			}
		}
		fence.setNearRadius(nearRadius);
		int inVerificationsCount = KLGeofence.getVerificationDefault();
		if (hasText(row.get(7))) {
			try {
				inVerificationsCount = Integer.valueOf(row.get(7));
			} catch (NumberFormatException e) {
				KitLocateCore.getInstance().logError(context, "35", e);
			}
		}
		fence.setInVerificationsCount(inVerificationsCount);
		int inVerificationTime = KLGeofence.getVerificationDefault();
		if (hasText(row.get(8))) {
			try {
				inVerificationTime = Integer.valueOf(row.get(8));
			} catch (NumberFormatException e) {
				KitLocateCore.getInstance().logError(context, "36", e);
			}
		}
		fence.setInVerificationTime(inVerificationTime);
		String group = "";
		if (hasText(row.get(9))) {
			group = String.valueOf(row.get(9));
		}
		fence.setGroup(group);
		int outVerificationsCount = KLGeofence.getVerificationDefault();
		if (hasText(row.get(10))) {
			try {
				outVerificationsCount = Integer.valueOf(row.get(10));
			} catch (NumberFormatException e) {
				KitLocateCore.getInstance().logError(context, "37", e);
			}
		}
		fence.setOutVerificationsCount(outVerificationsCount);
		int outVerificationTime = KLGeofence.getVerificationDefault();
		if (hasText(row.get(11))) {
			try {
				outVerificationTime = Integer.valueOf(row.get(11));
			} catch (NumberFormatException e) {
				KitLocateCore.getInstance().logError(context, "38", e);
			}
		}
		fence.setOutVerificationTime(outVerificationTime);
		// When column 12 is empty or does not parse, the trigger default falls back to the base
		// trigger of the fence's type, which for an existing fence is its stored type.
		int defaultTrigger = KLGeofence.Type.fromValue(fence.getType()).getBaseTrigger();
		int trigger = defaultTrigger;
		if (hasText(row.get(12))) {
			try {
				trigger = Integer.valueOf(row.get(12));
			} catch (NumberFormatException e) {
				KitLocateCore.getInstance().logError(context, "39", e);
			}
		}
		String additionalInfo = "";
		int originalTriggerDefault = fence.getTriggerDefault();
		boolean triggerWasZero = false;
		// A trigger of 0 is stored as 1. A new fence then gets the trigger 0 instead of its
		// default.
		if (trigger == 0) {
			trigger = 1;
			triggerWasZero = true;
		}
		fence.setTriggerDefault(trigger);
		// A new fence of type IN starts with its trigger set to the default, and any other type
		// starts with 0. An existing fence changes its trigger only when the default changed: an
		// IN fence takes the new default, and another type takes it only if its trigger is already
		// nonzero. An existing non-IN fence with trigger 0 keeps 0 when its default goes from 2 to
		// 3.
		if (addFence) {
			if (triggerWasZero) {
				fence.setTrigger(0);
			} else if (fence.getType() == KLGeofence.Type.IN.getValue()) {
				fence.setTrigger(fence.getTriggerDefault());
			} else {
				fence.setTrigger(0);
			}
		} else {
			if (originalTriggerDefault != fence.getTriggerDefault()) {
				if (fence.getType() == KLGeofence.Type.IN.getValue()) {
					fence.setTrigger(fence.getTriggerDefault());
				} else {
					if (fence.getTrigger() != 0) {
						fence.setTrigger(fence.getTriggerDefault());
					}
				}
			}
		}
		if (hasText(row.get(13))) {
			additionalInfo = String.valueOf(row.get(13));
		}
		fence.setAdditionalInfo(additionalInfo);
		return fence;
	}

	/**
	 * Returns how many rows took effect and ignores rows with an empty column 0, the server id. A
	 * row creates or updates only when it has at least 15 columns and column 14 parses as true.
	 * Any other row deletes the fence with that id, and a delete for an id with no stored fence
	 * still counts. Create rows need type, latitude and longitude in columns 2 to 4; a parse
	 * failure is logged and the row is skipped.
	 */
	private static long applyGeofenceRows(Context context, ArrayList<ArrayList<String>> rows) {
		long ret = 0;
		Iterator<ArrayList<String>> itrFenceRows = rows.iterator();
		while (itrFenceRows.hasNext()) {
			ArrayList<String> fenceRow = itrFenceRows.next();
			if (fenceRow.size() > 0 && hasText(fenceRow.get(0))) {
				String ids = String.valueOf(fenceRow.get(0));
				boolean createNewOrUpdate = fenceRow.size() > 14 && hasText(fenceRow.get(14))
						&& GeoMath.parseBoolean(fenceRow.get(14));
				GeofenceRecord existing = ManagerRegistry.getInstance().getGeofenceStore().findGeofenceByServerId(context, ids);
				if (createNewOrUpdate) {
					if (hasText(fenceRow.get(2)) && hasText(fenceRow.get(3))
							&& hasText(fenceRow.get(4))) {
						try {
							int type = Integer.valueOf(fenceRow.get(2));
							float lat = Float.valueOf(fenceRow.get(3));
							float lon = Float.valueOf(fenceRow.get(4));
							// existing may be null, in which case fillGeofenceRecord builds a new
							// record. An insertGeofence result of -1 counts as not saved.
							GeofenceRecord toSave = fillGeofenceRecord(context, existing, type, lat, lon, ids,
									fenceRow);
							long recnoSaved = ManagerRegistry.getInstance().getGeofenceStore()
									.insertGeofence(context, toSave);
							if (recnoSaved != -1) {
								ret++;
							}
						} catch (NumberFormatException x) {
							KitLocateCore.getInstance().logError(context, "323", x);
						}
					}
				} else {
					if (existing != null) {
						boolean res = ManagerRegistry.getInstance().getGeofenceStore().deleteGeofence(context,
								existing);
						if (res) {
							ret++;
						}
					} else {
						ret++;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Does nothing when the section or its Status is missing. A null row becomes an empty list and
	 * a null cell the empty string, so handlers never see null entries. The version is written
	 * when applyRows reports a change, when the Table is empty, or when there is no Table and the
	 * status is negative. A JSONException is logged to the store and the rest of the section is
	 * skipped.
	 */
	private static void applySection(StorageAccessor store, JSONObject dataObj, String sectionName,
			boolean callerIsRegistering, SectionHandler h) {
		try {
			if (!dataObj.isNull(sectionName)) {
				JSONObject sectionObj = dataObj.getJSONObject(sectionName);
				if (!sectionObj.isNull("Status")) {
					int statusCode = sectionObj.getInt("Status");
					// A positive status or a registration resets the section first, so the
					// incoming rows replace the stored data instead of merging with it.
					if (statusCode > 0 || callerIsRegistering) {
						h.reset(store);
					}
					if (!sectionObj.isNull("Data")) {
						JSONObject nestedDataObj = sectionObj.getJSONObject("Data");
						String newVersion = null;
						if (!nestedDataObj.isNull("Version")) {
							newVersion = nestedDataObj.getString("Version");
						}
						if (!nestedDataObj.isNull("Table")) {
							JSONArray jaData = nestedDataObj.getJSONArray("Table");
							ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
							if (jaData.length() > 0) {
								for (int i = 0; i < jaData.length(); i++) {
									ArrayList<String> tmpBcRow = new ArrayList<String>();
									if (!jaData.isNull(i)) {
										JSONArray jaTmpRow = jaData.getJSONArray(i);
										for (int j = 0; j < jaTmpRow.length(); j++) {
											String value = "";
											if (!jaTmpRow.isNull(j)) {
												value = jaTmpRow.getString(j);
											}
											tmpBcRow.add(value);
										}
									}
									rows.add(tmpBcRow);
								}
								if (h.applyRows(store, rows)) {
									h.applyVersion(store, newVersion);
								}
							} else {
								h.applyVersion(store, newVersion);
							}
						} else {
							if (statusCode < 0) {
								h.applyVersion(store, newVersion);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			KitLocateCore.getInstance().logErrorToStore(store, "346", e);
		}
	}

	/**
	 * Returns the parsed response, or null with the result set when the body could not be built,
	 * the HTTP call failed or the response was not a JSON object. Registering sends identifier as
	 * AppKey and forces every field into the body; updating sends it as UserID.
	 */
	private static JSONObject sendRequest(Context context, StorageAccessor store, boolean registering,
			String identifier, String path, LocationResult result,
			ArrayList<Pair<ConfigKey<String>, String>> toSetOnSuccess,
			ArrayList<StatisticsRecord> statToClearOnSuccess) throws JSONException {
		JSONObject params = buildRegistrationParams(context, store, toSetOnSuccess, statToClearOnSuccess,
				registering);
		JSONObject jobjResult = null;
		if (params != null) {
			if (!registering) {
				params.put("UserID", identifier);
			} else {
				params.put("AppKey", identifier);
			}
			HttpResult httpResult = new HttpRequester().sendJson(context, params, false, path, true);
			if (httpResult.getStatus().isSuccess()) {
				try {
					jobjResult = new JSONObject(httpResult.getResponse());
				} catch (JSONException e) {
					KitLocateCore.getInstance().logError(context, "475", e);
					result.setResult(ResultCode.INVALID_JSON_OBJECT_FROM_SERVER, true, true);
				}
			} else {
				result.setResult(ResultCode.REST_CLIENT_FAILURE, true, false);
			}
		} else {
			result.setResult(ResultCode.FAILURE_CREATING_CONNECTION_PARAMETERS, false, false);
		}
		return jobjResult;
	}

	/**
	 * Returns an empty object when no valid user id is stored, which makes sendStatistics skip the
	 * upload and return true.
	 */
	private static JSONObject buildStatisticsPayload(Context context, JSONArray statisticsArray) {
		JSONObject ret = new JSONObject();
		try {
			String userId = KitLocateCore.getInstance().getUserIdFromContext(context);
			if (KitLocateCore.getInstance().isValidUserId(userId)) {
				ret.put("UserID", userId);
				ret.put("SDKVersion", KLConstants.getKitLocateVersion());
				ret.put("statistics", statisticsArray);
			}
		} catch (JSONException e) {
			KitLocateCore.getInstance().logError(context, "n61", e);
		}
		return ret;
	}

	/**
	 * Splits on the row delimiter, then splits each row on the column delimiter:
	 * "1=-=-=-a!!@@!!2=-=-=-b" gives rows 1, a and 2, b. String.split drops trailing empty
	 * strings, so empty last columns are lost. Null or empty input returns null, not an empty
	 * list.
	 */
	public static ArrayList<ArrayList<String>> parseRows(String s) {
		if (s == null || s.equalsIgnoreCase("")) {
			return null;
		}
		String[] bcRows = s.split("!!@@!!");
		ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
		for (String strRow : bcRows) {
			String[] strColumns = strRow.split("=-=-=-");
			ArrayList<String> arrRow = new ArrayList<String>();
			Collections.addAll(arrRow, strColumns);
			ret.add(arrRow);
		}
		return ret;
	}

	/**
	 * Returns true when there was nothing to send, when no valid user id is stored, or when the
	 * server answered status 0; only in that last case are the sent records deleted. A null list
	 * loads the statistics stored with the flag false. Any other status, a missing Status, an
	 * unparsable response or an HTTP failure returns false.
	 */
	public static boolean sendStatistics(Context context, ArrayList<StatisticsRecord> statToSend) {
		StorageAccessor store = new StorageAccessor(context);
		if (statToSend == null) {
			statToSend = ManagerRegistry.getInstance().getStatisticsStore()
					.loadStatistics(context, false);
		}
		if (statToSend != null && !statToSend.isEmpty() && statToSend.size() > 0) {
			JSONArray jaStatisticsArr = buildEventsJson(context, statToSend, "Type", "Date",
					"Content");
			if (jaStatisticsArr.length() != 0) {
				JSONObject statisticsPayload = buildStatisticsPayload(context, jaStatisticsArr);
				if (statisticsPayload.length() > 0) {
					JSONObject jobjResult;
					HttpResult httpResult = new HttpRequester().sendJson(context, statisticsPayload, true,
							"ComConnection/Statistics",
							true);
					if (httpResult.getStatus().isSuccess()) {
						try {
							jobjResult = new JSONObject(httpResult.getResponse());
							if (!jobjResult.isNull("Status")) {
								int statusCode = jobjResult.getInt("Status");
								boolean hasFailed = false;
								if (statusCode == 0) {
									ManagerRegistry.getInstance().getStatisticsStore()
											.deleteStatistics(context, statToSend);
								} else {
									// A status of 5 or -5 calls handleUserDeleted and, like every
									// nonzero status, is then recorded as a failure statistic.
									if (Math.abs(statusCode) == 5) {
										KitLocateCore.getInstance().handleUserDeleted(context, store, "GotHack",
												true);
									} else {
										// Status 2 or -2 deletes the stored statistics only
										// when STAT_DELETE_ON_REJECT is set.
										if (Math.abs(statusCode) == 2
												&& store.getBooleanConfig(KLConstants.STAT_DELETE_ON_REJECT)) {
											store.deleteAllStatistics();
										}
									}
									hasFailed = true;
								}
								if (hasFailed) {
									store.saveStatisticSingle("ERR_STA_FAILED", String.valueOf(statusCode),
											KLConstants.STAT_STATISTICS_FAILED);
									return false;
								}
								return true;
							}
							return false;
						} catch (JSONException e) {
							KitLocateCore.getInstance().logError(context, "3000", e);
							return false;
						}
					} else {
						// On an HTTP failure the stored statistics are cleared only when
						// STAT_DELETE_ON_SEND_FAILURE is set; otherwise they stay for a later
						// attempt.
						if (store.getBooleanConfig(KLConstants.STAT_DELETE_ON_SEND_FAILURE)) {
							store.deleteAllStatistics();
						}
						return false;
					}
				}
			}
		}
		return true;
	}
}
