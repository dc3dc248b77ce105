/*
 * Runs one communication session: it decides whether to sync location data with the server and
 * whether to send pending statistics, then schedules the next attempt. runSession first checks
 * that the app is in the foreground or background communication is allowed, and that the device is
 * online. evaluateTriggers and evaluateFallbackLocation then set the session's statistics and
 * combined flags from stored times, counts of pending statistics and how far the location has
 * moved. performCombinedSync and sendStatisticsWithGeofenceCount act on those flags, and
 * finishRequest appends a next-cycle value and marker codes to the session's log text.
 * generateRandomCycle stores the last communication time and cycle length, which the time-based
 * triggers read back on the next run.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLApplication;
import com.kl.kitlocate.shared.KLConstants;

import java.util.Random;

/**
 * The class which manages a complete location session including triggers, cached location and last location.
 */
class LocationSessionManager {
    private static final String TAG = LocationSessionManager.class.getSimpleName() + ": ";
    private static LocationSessionManager instance = null;

    /**
     * Creates the shared instance on first use; synchronized so two threads calling it at once
     * cannot each create one.
     */
    public static synchronized LocationSessionManager getInstance() {
        if (instance == null)
            instance = new LocationSessionManager();
        return instance;
    }

    private LocationSessionManager() {
    }

    /**
     * Every path ends in finishRequest, including the blocked ones. If background communication is
     * not allowed, or there is no network, the session is marked unsent and the method returns
     * NO_COMMUNICATION_IN_BACKGROUND or NO_INTERNET_CONNECTION with the service readiness flag.
     */
    protected LocationResult runSession(Context context, CommunicationReason reason) {
        CommunicationSession session = new CommunicationSession(context, reason);
        LocationResult result;

        if (KLApplication.isApplicationActive() || ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(context, KLConstants.ALLOW_BACKGROUND_COMMUNICATION)) {
            if (NetworkUtils.isConnected(context)) {
                // Skipped when statistics are already requested; evaluateFallbackLocation then
                // turns on the combined request anyway.
                if (!session.isStatisticsRequested()) {
                    evaluateTriggers(session);
                }

                if (!session.isCombinedRequested()) {
                    evaluateFallbackLocation(session);
                }

                // The timer starts after the triggers are evaluated and before any network call;
                // finishRequest stops it.
                session.startTimer();

                if (session.isCombinedRequested()) {
                    result = performCombinedSync(session);
                } else {
                    // No sync is needed, so the session still reports success along with the
                    // service readiness flag.
                    result = new LocationResult(ResultCode.SUCCESS, KitLocateCore.getInstance().isServiceReady(session.getPreferences()));
                }

                // Statistics go out after the combined sync, because performCombinedSync can
                // clear or re-enable the statistics request.
                if (session.isStatisticsRequested()) {
                    sendStatisticsWithGeofenceCount(session);
                }
            } else {
                session.setSent(false, true);
                result = new LocationResult(ResultCode.NO_INTERNET_CONNECTION, KitLocateCore.getInstance().isServiceReady(session.getPreferences()));
            }
        } else {
            session.setSent(false, true);
            result = new LocationResult(ResultCode.NO_COMMUNICATION_IN_BACKGROUND, KitLocateCore.getInstance().isServiceReady(session.getPreferences()));
        }
        finishRequest(session, reason);
        return result;
    }

    /**
     * appendResultCode runs after the sync and statistics steps because it reads their sent flags.
     * The caller markers and the logging follow it, so the saved text holds the trigger markers,
     * then the code, then the caller blocks.
     */
    private void finishRequest(CommunicationSession session, CommunicationReason reason) {
        if (!session.isCombinedSent()) {
            // do not add reason for combined request
            CommunicationManager.getInstance().addReason(reason);
        }

        appendResultCode(session);

        if (session.getReason().isSendCombined()) {
            // Produces text such as "((CE)" followed by the combined caller and ")"; the SE and OA
            // blocks below have the same shape.
            session.getBuilder().append("("); // append separator
            session.getBuilder().append("(CE)");
            session.getBuilder().append(session.getReason().getCombinedCaller());
            session.getBuilder().append(")"); // append separator
        }

        if (session.isStatisticsRequested()) {
            session.getBuilder().append("("); // append separator
            session.getBuilder().append("(SE)");
            session.getBuilder().append(session.getReason().getStatisticsCaller());
            session.getBuilder().append(")"); // append separator
        }

        if (session.isOpenApplication()) {
            session.getBuilder().append("("); // append separator
            session.getBuilder().append("(OA)");
            session.getBuilder().append(session.getReason().getApplicationCaller());
            session.getBuilder().append(")"); // append separator
        }

        // The accumulated log text is saved as a COMMUNICATION statistic only when
        // LOG_COMMUNICATION is enabled.
        if (ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(session.getContext(), KLConstants.LOG_COMMUNICATION)) {
            ManagerRegistry.getInstance().getStatisticsStore().saveStatisticWithCheck(session.getContext(), "COMMUNICATION", new String[]{session.getBuilder().toString()}, KLConstants.LOG_COMMUNICATION);
        }

        session.stopTimer();
    }

    /**
     * Before sending pending statistics, records a GEOFENCES statistic whose value is the stored
     * geofence count and the session start time, joined by a comma.
     */
    private void sendStatisticsWithGeofenceCount(CommunicationSession session) {
        session.setApplicationRequested(true);
        session.getBuilder().append("(ES)");

        ManagerRegistry.getInstance().getStatisticsStore().saveStatisticWithCheck(session.getContext(), "GEOFENCES", new String[]{String.valueOf(ManagerRegistry.getInstance().getGeofenceStore().getGeofenceCount(session.getContext())) +
                ", " + String.valueOf(session.getStartTime())}, KLConstants.LOG_GEOFENCES);

        // The send outcome is recorded through setSent, and the "(RS)" marker is added only when
        // the send succeeded.
        boolean isSent = ServerSync.sendStatistics(session.getContext(), null);
        if (isSent)
            session.setSent(true, true);
        else
            session.setSent(false, true);

        if (isSent)
            session.getBuilder().append("(RS)");
    }

    /**
     * Runs the server sync and then adjusts the statistics request by config. A failed sync, or a
     * complete sync that is not recent, can drop statistics under SKIP_STATISTICS_ON_FAILED_SYNC.
     * An incomplete sync can drop them under SKIP_STATISTICS_ON_UNCHANGED_SYNC.
     */
    private LocationResult performCombinedSync(CommunicationSession session) {
        session.setApplicationRequested(true);
        session.getBuilder().append("(EC)");

        LocationResult result = ServerSync.performSync(session.getContext(), true);

        if (!result.isSuccess()) {
            if (ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(session.getContext(), KLConstants.SKIP_STATISTICS_ON_FAILED_SYNC)) {
                session.setStatisticsRequested(false);
            }
            session.setSent(false, true);
        } else {
            boolean isRecent = result.isRecent();
            if (isRecent)
                session.getBuilder().append("(RC)");

            if (!result.isComplete()) {
                if (ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(session.getContext(), KLConstants.SKIP_STATISTICS_ON_UNCHANGED_SYNC)) {
                    session.setStatisticsRequested(false);
                    if (isRecent)
                        session.setSent(true, true);
                }
            } else if (!isRecent) {
                if (ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(session.getContext(), KLConstants.SKIP_STATISTICS_ON_FAILED_SYNC)) {
                    session.setStatisticsRequested(false);
                    session.setSent(false, true);
                }
            }

            // On a successful sync, STATISTICS_AFTER_SYNC turns statistics back on whether or not
            // they were requested before. For example, an incomplete result with both
            // SKIP_STATISTICS_ON_UNCHANGED_SYNC and STATISTICS_AFTER_SYNC set clears the request
            // and then sets it again, so runSession still sends statistics.
            if (!session.isStatisticsRequested()) {
                if (ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(session.getContext(), KLConstants.STATISTICS_AFTER_SYNC)) {
                    session.setStatisticsRequested(true);
                }
            }

            if (isRecent) {
                // Only recent syncs move LAST_SYNC_TIME forward; the interval and distance
                // triggers measure from it.
                ManagerRegistry.getInstance().getPreferenceStore().setLongPref(session.getContext(), KLConstants.LAST_SYNC_TIME, session.getStartTime());
            }

            if (ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(session.getContext(), KLConstants.TRACK_SERVER_ADDRESS)) {
                ManagerRegistry.getInstance().getPreferenceStore().setBooleanPref(session.getContext(), KLConstants.LAST_SYNC_RECENT, isRecent);
                if (isRecent) {
                    // The pending server address replaces the active one only after a recent sync
                    // with TRACK_SERVER_ADDRESS on, and only when a pending address is stored.
                    String addressServer = ManagerRegistry.getInstance().getPreferenceStore().getStringPref(session.getContext(), KLConstants.PENDING_SERVER_ADDRESS);
                    if (addressServer != null) {
                        ManagerRegistry.getInstance().getPreferenceStore().setStringPref(session.getContext(), KLConstants.SERVER_ADDRESS, addressServer);
                    }
                }
            }

            // Stores the current cached location under key 3008L, or deletes that entry when no
            // location is found. evaluateFallbackLocation reads the same key as the last location,
            // so the next distance check compares against the location saved at this sync.
            KLLocationValue location = LocationCacheManager.getInstance().requestLocation(session.getPreferences(), false);
            if (KLLocationValue.isLocationFound(location))
                ManagerRegistry.getInstance().getLocationStore().updateLocation(session.getContext(), 3008L, location.getLocationData());
            else
                ManagerRegistry.getInstance().getLocationStore().deleteLocation(session.getContext(), 3008L);
        }
        return result;
    }

    /**
     * Reads LAST_COMMUNICATION_TIME once and passes it to each time-based check. An app-open
     * session uses the OPEN_APPLICATION_INTERVAL check and any other session uses the stored-cycle
     * check. The failed-statistics retry check runs only if neither of those requested statistics.
     */
    private void evaluateTriggers(CommunicationSession session) {
        long lastAttempt = readStoredLastAttempt(session.getContext());

        if (session.isOpenApplication()) {
            checkSignificantTrigger(session, lastAttempt);
        } else {
            checkStopTrigger(session, lastAttempt);
        }

        if (!session.isStatisticsRequested()) {
            checkRetryTrigger(session, lastAttempt);
        }
    }

    /**
     * A statistics request always forces a combined sync too. Otherwise a combined sync is
     * requested by the pending-statistics interval check, by a cached location with no stored last
     * location ("(CN)"), or by the distance check. Nothing fires when no cached location is found
     * or the service is not ready.
     */
    private void evaluateFallbackLocation(CommunicationSession session) {
        if (session.isStatisticsRequested()) {
            session.setCombinedRequested(true);
        } else {
            long lastSendTime = ManagerRegistry.getInstance().getPreferenceStore().getLongPref(session.getContext(), KLConstants.LAST_SYNC_TIME);
            long statisticsCount = ManagerRegistry.getInstance().getConfigStore().getLongConfig(session.getContext(), KLConstants.PENDING_STATISTICS_LIMIT);
            checkIntervalTrigger(session, lastSendTime, statisticsCount);

            if (!session.isCombinedRequested() && KitLocateCore.getInstance().isServiceReady(session.getPreferences())) {
                KLLocationValue cached = LocationCacheManager.getInstance().requestLocation(session.getPreferences(), false);
                KLLocationValue last = session.getPreferences().getLocation(3008L, null);
                if (KLLocationValue.isLocationFound(cached)) {
                    if (!KLLocationValue.isLocationFound(last)) {
                        // no last location
                        session.getBuilder().append("(CN)");
                        session.setCombinedRequested(true);
                    } else {
                        checkDistanceTrigger(session, lastSendTime, cached, last);
                    }
                }
            }
        }
    }

    /**
     * Fires only when the limit is positive, more statistics with flag true are stored than the
     * limit, and a non-negative interval has elapsed since LAST_SYNC_TIME. For example, with a
     * limit of 20, 21 stored statistics pass the count test but 20 do not.
     */
    private void checkIntervalTrigger(CommunicationSession session, long lastSendTime, long statisticsCount) {
        if (statisticsCount > 0
                && ManagerRegistry.getInstance().getStatisticsStore().countStatisticsByFlag(session.getContext(), true) > statisticsCount) {
            long intervalTime = ManagerRegistry.getInstance().getConfigStore().getLongConfig(session.getContext(), KLConstants.PENDING_STATISTICS_INTERVAL);
            if (intervalTime >= 0 && Clock.getInstance().hasElapsed(session.getStartTime(), lastSendTime, intervalTime)) {
                session.setCombinedRequested(true);
                session.getBuilder().append("(CI)");
            }
        }
    }

    /**
     * Compares the accuracy-adjusted distance between the cached and last locations with
     * DISTANCE_TRIGGER_THRESHOLD, and DISTANCE_TRIGGER_INTERVAL must also have elapsed since
     * LAST_SYNC_TIME. The comparison is strict: with a threshold of 500, a distance of 500 does
     * not fire but 620 does. A negative threshold or interval disables the check.
     */
    private void checkDistanceTrigger(CommunicationSession session, long lastSendTime, KLLocationValue cached, KLLocationValue last) {
        if (ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(session.getContext(), KLConstants.DISTANCE_TRIGGER_ENABLED)) {
            float distance = ManagerRegistry.getInstance().getConfigStore().getFloatConfig(session.getContext(), KLConstants.DISTANCE_TRIGGER_THRESHOLD);

            if (distance >= 0) {
                float locationDistance = GeoMath.distanceWithAccuracy(session.getContext(), cached, last, true, true);
                if (locationDistance > distance) {
                    long intervalTime = ManagerRegistry.getInstance().getConfigStore().getLongConfig(session.getContext(), KLConstants.DISTANCE_TRIGGER_INTERVAL);
                    if (intervalTime >= 0 && Clock.getInstance().hasElapsed(session.getStartTime(), lastSendTime, intervalTime)) {
                        session.setCombinedRequested(true);
                        session.getBuilder().append("(CD)");
                    }
                }
            }
        }
    }

    /**
     * Uses the cycle length stored by generateRandomCycle as the delay after
     * LAST_COMMUNICATION_TIME; once it has passed, both statistics and a combined sync are
     * requested.
     */
    private void checkStopTrigger(CommunicationSession session, long lastAttempt) {
        long delay = readStoredLastFix(session.getContext());
        if (Clock.getInstance().hasElapsed(session.getStartTime(), lastAttempt, delay)) {
            session.getBuilder().append("(ST)");
            session.setStatisticsRequested(true);
            session.setCombinedRequested(true);
        }
    }

    /**
     * The same pattern for app-open sessions, with OPEN_APPLICATION_INTERVAL as the delay; a
     * negative value disables it.
     */
    private void checkSignificantTrigger(CommunicationSession session, long lastAttempt) {
        long significantTime = ManagerRegistry.getInstance().getConfigStore().getLongConfig(session.getContext(), KLConstants.OPEN_APPLICATION_INTERVAL);
        if (significantTime >= 0 && Clock.getInstance().hasElapsed(session.getStartTime(), lastAttempt, significantTime)) {
            session.getBuilder().append("(SF)");
            session.setStatisticsRequested(true);
            session.setCombinedRequested(true);
        }
    }

    /**
     * Works like the interval check, but counts statistics with flag false against
     * FAILED_STATISTICS_LIMIT and measures FAILED_STATISTICS_INTERVAL from
     * LAST_COMMUNICATION_TIME. A limit of zero or less disables it.
     */
    private void checkRetryTrigger(CommunicationSession session, long lastAttempt) {
        long failedLimit = ManagerRegistry.getInstance().getConfigStore().getLongConfig(session.getContext(), KLConstants.FAILED_STATISTICS_LIMIT);

        if (failedLimit > 0
                && ManagerRegistry.getInstance().getStatisticsStore().countStatisticsByFlag(session.getContext(), false) > failedLimit) {
            long failedDelay = ManagerRegistry.getInstance().getConfigStore().getLongConfig(session.getContext(), KLConstants.FAILED_STATISTICS_INTERVAL);
            if (failedDelay >= 0 && Clock.getInstance().hasElapsed(session.getStartTime(), lastAttempt, failedDelay)) {
                session.getBuilder().append("(SR)");
                session.setStatisticsRequested(true);
                session.setCombinedRequested(true);
            }
        }
    }

    /**
     * Asks Clock for the time left in the stored cycle, counted from LAST_COMMUNICATION_TIME to
     * now; appendResultCode treats a result of zero or less as overdue.
     */
    long computeNextDelay(Context context) {
        long now = Clock.getInstance().getCurrentTime();
        long lastAttempt = readStoredLastAttempt(context);
        long nextAttempt = readStoredLastFix(context);

        return Clock.getInstance().getTimeLeft(now, lastAttempt, nextAttempt);
    }

    /**
     * Reads COMMUNICATION_CYCLE, the cycle length that generateRandomCycle last stored.
     */
    private long readStoredLastFix(Context context) {
        return ManagerRegistry.getInstance().getPreferenceStore().getLongPref(context, KLConstants.COMMUNICATION_CYCLE);
    }

    private long readStoredLastAttempt(Context context) {
        return ManagerRegistry.getInstance().getPreferenceStore().getLongPref(context, KLConstants.LAST_COMMUNICATION_TIME);
    }

    /**
     * Picks the number appended to the log. It draws a new success cycle when statistics and
     * combined were both sent, and a new fail cycle when only statistics were sent. Otherwise it
     * uses the time left in the current cycle, falling back to a new fail cycle once that is zero
     * or less. Drawing a cycle also resets LAST_COMMUNICATION_TIME, which restarts the
     * stored-cycle trigger.
     */
    private void appendResultCode(CommunicationSession session) {
        long code;

        if (session.isStatisticsSent()) {
            if (session.isCombinedSent()) {
                code = buildSuccessValue(session);
            } else {
                code = buildFailValue(session);
            }
        } else {
            // no statistics or combined are sent
            code = computeNextDelay(session.getContext());
            if (code <= 0)
                code = buildFailValue(session);
        }

        session.getBuilder().append(code);
    }

    private long buildSuccessValue(CommunicationSession session) {
        return generateRandomCycle(session, "Success", KLConstants.SUCCESS_CYCLE_MIN, KLConstants.SUCCESS_CYCLE_RANGE);
    }

    private long buildFailValue(CommunicationSession session) {
        return generateRandomCycle(session, "Fail", KLConstants.FAIL_CYCLE_MIN, KLConstants.FAIL_CYCLE_RANGE);
    }

    /**
     * Stamps LAST_COMMUNICATION_TIME with the session start, then draws a cycle length from min to
     * min + range - 1 and stores it as COMMUNICATION_CYCLE. With min 1000 and range 500, the
     * remainder lies between -499 and 499, so the result runs from 1000 to 1499. Range must be
     * positive, because a zero range makes the modulo throw ArithmeticException.
     */
    private long generateRandomCycle(CommunicationSession session, String type, ConfigFlag<Long> minFlag, ConfigFlag<Long> rangeFlag) {
        ManagerRegistry.getInstance().getPreferenceStore().setLongPref(session.getContext(), KLConstants.LAST_COMMUNICATION_TIME, session.getStartTime());

        long min = ManagerRegistry.getInstance().getConfigStore().getLongConfig(session.getContext(), minFlag);
        long range = ManagerRegistry.getInstance().getConfigStore().getLongConfig(session.getContext(), rangeFlag);

        long value = Math.abs(new Random().nextLong() % range) + min;
        ManagerRegistry.getInstance().getPreferenceStore().setLongPref(session.getContext(), KLConstants.COMMUNICATION_CYCLE, value);
        return value;
    }
}
