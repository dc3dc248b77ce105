/*
 * Builds text requests to a server and parses the replies for a debug call and a push call.
 * requestServer can sync first, then reads a request token and joins the code, user id, token and
 * data with one separator. It sends the result through HttpRequester and returns the reply's
 * second block only when its first cell echoes the request code. pushGeofences gates the push on
 * interval and schedule checks, then sends the server ids of the given geofences with the current
 * location. It stores the reply, interval and time, and logs a SERVER_PUSH statistic with a status
 * code whatever the outcome.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.text.TextUtils;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ServerRequests {
    // accepted is cleared once the server answers with the request code
    public static class ResponseFlags {
        boolean accepted = true;
        boolean safe = false;
    }

    private static final String logPrefix;

    static {
        logPrefix = ServerRequests.class.getSimpleName() + ": ";
    }

    /**
     * Joins with "!=!=!=" as separator; a null array gives "", and an empty array also gives ""
     * since joining no elements is empty.
     */
    private static String joinArgs(String[] parts) {
        return parts == null ? "" : TextUtils.join("!=!=!=", (Object[]) parts);
    }

    /**
     * Returns "" when the user id from the Context is not valid, which makes requestServer skip
     * the network call. Example: code "PUSHREQUEST", user "u1" and data "t!=!=!=x" give
     * "PUSHREQUEST!=!=!=u1!=!=!=t!=!=!=x", because the nested joins use the same separator and
     * flatten.
     */
    private static String buildAuthPayload(Context context, String serviceCode, String data) {
        String values = "";
        String userId = KitLocateCore.getInstance().getUserIdFromContext(context);
        if(KitLocateCore.getInstance().isValidUserId(userId)) {
            values = joinArgs(new String[]{serviceCode, userId, data});
        }
        return values;
    }

    /**
     * Returns null on each failure path: the sync failed, the token is empty, the payload is
     * empty, or the reply's first cell does not match code.
     */
    private static ArrayList<ArrayList<String>> requestServer(Context context, String code, String[] data) {
        ArrayList<ArrayList<String>> results = null;
        boolean updated = true;
        // When this config is true, the combined sync must report success before any request is
        // made; otherwise the request proceeds without syncing.
        if(ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(context, KLConstants.CONFIG_SYNC_BEFORE_REQUEST)) {
            updated = new StatusCodeResult(Dispatcher.getInstance(context).collectServiceResults(context, Events.ServiceEventType.COMMUNICATION_SYNC_SEND_COMBINED)).isSuccess();
        }
        if(updated) {
            StorageAccessor storage = new StorageAccessor(context);
            String token = storage.getStringConfig(KLConstants.CONFIG_REQUEST_TOKEN);
            // An empty token stops the request and leaves results null.
            if(!token.equalsIgnoreCase("")) {
                // the token goes first, followed by the request data
                String[] args;
                // Shifts data one slot right to free index 0 for the token: data {"a","b"} becomes
                // {token,"a","b"}, and null or empty data yields just {token}.
                if(data != null && data.length != 0) {
                    args = new String[data.length + 1];
                    System.arraycopy(data, 0, args, 1, data.length);
                } else {
                    args = new String[1];
                }

                args[0] = token;
                String payload = buildAuthPayload(context, code, joinArgs(args));
                if(payload != null && !payload.equalsIgnoreCase("")) {
                    // The reply is a list of blocks of rows of cells; checkResponse inspects block
                    // 0, and the caller receives block 1.
                    ArrayList<ArrayList<ArrayList<String>>> records = new HttpRequester().fetchList(storage, payload, KLConstants.SERVER_REQUEST_TARGET);
                    ResponseFlags flags = ServerRequests.checkResponse(context, code, records);
                    // accepted is false only when the reply had at least two blocks and its first
                    // cell equals code, so records.get(1) exists here.
                    if(!flags.accepted) {
                        results = records.get(1);
                        return results;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Joins cells with "=-=-=-"; a null list yields "".
     */
    private static String joinFields(ArrayList<String> list) {
        return list == null ? "" : TextUtils.join("=-=-=-", list);
    }

    /**
     * Serializes rows by joining fields with "=-=-=-" and rows with "!!@@!!": {{"a","b"},{"c"}}
     * gives "a=-=-=-b!!@@!!c". Null or empty input gives "".
     */
    private static String joinRecords(ArrayList<ArrayList<String>> arrayList) {
        String response = "";
        if(arrayList != null && arrayList.size() != 0) {
            Iterator<ArrayList<String>> iterator = arrayList.iterator();
            while(iterator.hasNext()) {
                response = response + ServerRequests.joinFields(iterator.next()) + "!!@@!!";
            }

            // Each row appended a trailing "!!@@!!"; cutting that length once removes only the
            // last one, and the loop has run at least once here.
            response = response.substring(0, response.length() - "!!@@!!".length());
        }
        return response;
    }

    public static ArrayList<ArrayList<String>> sendDebugRequest(Context context, String[] data) {
        return ServerRequests.requestServer(context, "DEBUGREQUEST", data);
    }

    /**
     * Returns the server rows only on an "ACKACK" reply; every other outcome returns null and
     * differs only in the statusCode written to the statistic.
     */
    public static ArrayList<ArrayList<String>> pushGeofences(Context context, ArrayList<?> geofences) {
        ArrayList<ArrayList<String>> response = null;
        boolean trackingActive = true;
        int totalCount = 0;
        int matchedCount = 0;

        StorageAccessor accessor = new StorageAccessor(context);
        long now = Clock.getInstance().getCurrentTime();

        long lastUpdate = accessor.getLongPref(KLConstants.PREF_LAST_PUSH_TIME);
        long interval = accessor.getLongPref(KLConstants.PREF_PUSH_INTERVAL);
        // intervalPassed uses the interval last stored from a server reply, so the server sets how
        // often this push may run.
        boolean intervalPassed = Clock.getInstance().hasElapsed(now, lastUpdate, interval);

        boolean scheduleAllowed = KitLocateCore.getInstance().isWithinScheduleWindow(accessor);
        boolean scheduleTimeAllowed = KitLocateCore.getInstance().isWithinScheduleTimes(accessor);

        int statusCode;

        // Status codes set below: -5 gating failed, -4 bad list, -3 no server ids, -2 empty or
        // short reply, 1 non-ACKACK reply, 0 ACKACK.
        if (!intervalPassed || !scheduleAllowed || !scheduleTimeAllowed) {
            statusCode = -5;
        } else if (geofences == null || geofences.size() <= 0 || geofences.get(0).getClass() != KLGeofence.class) {
            statusCode = -4;
        } else {
            ArrayList<String> serverIds = new ArrayList<>();

            Iterator<?> iterator = geofences.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                totalCount++;

                if (KLGeofence.class.isInstance(obj)) {
                    KLGeofence geofence = (KLGeofence) obj;
                    // Only geofences that are both from the server and carry a server id are sent;
                    // matchedCount counts them.
                    if (geofence.isFromServer() && geofence.hasIdServer()) {
                        matchedCount++;
                        serverIds.add(geofence.getIDServer());
                    }
                }
            }

            if (serverIds.size() <= 0) {
                statusCode = -3;
            } else {
                // The location is read only after at least one id is found, so lists that fail
                // earlier cause no location lookup.
                KLLocationValue location = new KLLocationValue(context, true);
                String idsString = ServerRequests.joinFields(serverIds);

                String[] params = new String[]{
                        String.valueOf(location.getLatitude()),
                        String.valueOf(location.getLongitude()),
                        String.valueOf(location.getAccuracyInMeters(context, true)),
                        GeoMath.toDisplayDate(new Date()),
                        idsString
                };

                ArrayList<ArrayList<String>> serverResponse = ServerRequests.requestServer(context, "PUSHREQUEST", params);

                // A usable reply needs a first row of at least two cells: cell 0 the status word
                // and cell 1 the next interval in seconds.
                if (serverResponse == null || serverResponse.size() <= 0 || serverResponse.get(0).size() <= 1) {
                    statusCode = -2;
                } else {
                    // Stored before the status check, so the latest reply is kept even when it is
                    // not ACKACK.
                    accessor.setStringPref(KLConstants.PREF_LAST_PUSH_RESPONSE, ServerRequests.joinRecords(serverResponse));

                    // The seconds are parsed, for example "300" becomes 300, and stored as
                    // milliseconds via GeoMath.secondsToMillis; the last push time is set to now,
                    // taken at method start.
                    long serverInterval = Long.valueOf(serverResponse.get(0).get(1));
                    accessor.setLongPref(KLConstants.PREF_PUSH_INTERVAL, GeoMath.secondsToMillis(serverInterval));
                    accessor.setLongPref(KLConstants.PREF_LAST_PUSH_TIME, now);
                    // Any reply that reaches here, ACKACK or not, prevents the default-trigger
                    // reset below.
                    trackingActive = false;

                    if (serverResponse.get(0).get(0).equalsIgnoreCase("ACKACK")) {
                        statusCode = 0;
                        response = serverResponse;

                        // The ack time is refreshed only while its stored value is non-negative,
                        // so a negative value stays as it is; the clock is read again here rather
                        // than reusing now.
                        if (accessor.getLongPref(KLConstants.PREF_LAST_PUSH_ACK_TIME) >= 0L) {
                            accessor.setLongPref(KLConstants.PREF_LAST_PUSH_ACK_TIME, Clock.getInstance().getCurrentTime());
                        }
                    } else {
                        statusCode = 1;
                    }
                }
            }
        }

        // Runs when no usable reply was processed (status -5 to -2) and the config allows it: each
        // server geofence with a server id gets its default trigger back and is saved.
        if (trackingActive && accessor.getBooleanConfig(KLConstants.CONFIG_RESET_GEOFENCES_ON_PUSH_FAIL) && geofences != null) {
            for (Object obj : geofences) {
                if (KLGeofence.class.isInstance(obj)) {
                    KLGeofence geofence = (KLGeofence) obj;
                    if (geofence.isFromServer() && geofence.hasIdServer()) {
                        geofence.applyDefaultTrigger();
                        geofence.save(context);
                    }
                }
            }
        }

        // The parameters are the three gate results, the two counts and the status; totalCount and
        // matchedCount stay 0 when gating or the list check failed first.
        String[] logParams = new String[]{
                String.valueOf(intervalPassed),
                String.valueOf(scheduleAllowed),
                String.valueOf(scheduleTimeAllowed),
                String.valueOf(totalCount),
                String.valueOf(matchedCount),
                String.valueOf(statusCode)
        };

        accessor.saveStatisticWithCheck("SERVER_PUSH", logParams, KLConstants.STAT_SERVER_PUSH);

        return response;
    }

    /**
     * Reads only the first cell of the first row of the first block, so the reply's first block
     * and row must be non-empty.
     */
    private static ResponseFlags checkResponse(Context context, String action, ArrayList<ArrayList<ArrayList<String>>> response) {
        ResponseFlags flags = new ResponseFlags();
        if (response != null && response.size() > 0) {
            // A first cell equal to "hack", ignoring case, calls handleUserDeleted with reason
            // "GotHack" and leaves accepted true, so requestServer returns null.
            if (response.get(0).get(0).get(0).equalsIgnoreCase("hack")) {
                StorageAccessor storage = new StorageAccessor(context);
                KitLocateCore.getInstance().handleUserDeleted(context, storage, "GotHack", true);
                flags.safe = false;
            } else if (response.size() > 1) {
                if (response.get(0).get(0).get(0).equalsIgnoreCase(action)) {
                    flags.accepted = false;
                }
            }
        }
        return flags;
    }
}
