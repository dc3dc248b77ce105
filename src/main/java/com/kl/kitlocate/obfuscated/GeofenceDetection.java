/*
 * Turns one location fix into geofence entry, exit and arming callbacks and into location-tuning
 * requests for later iterations. A push pass classifies each reached, active geofence against its
 * push radius and moves its enter or exit state through tryEnter, tryExit and the trigger calls,
 * collecting geofences into callback lists. For geofences still being verified, it lowers the
 * location interval and may ask for GPS, Wi-Fi, critical or avoid modes. A near pass then checks
 * active IN geofences against their near radius, skipping any the push pass marked handled. One
 * FeatureParams object gathers every request, keeps the smallest location time any geofence asks
 * for, and is always returned.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;

public class GeofenceDetection extends FeatureBase {
    /**
     * Shared by getTag and the params built in handleLocationFound, so both carry the same tag.
     */
    private static final String logTag = GeofenceDetection.class.getSimpleName() + ": ";
    private static GeofenceDetection instance = null;

    private GeofenceDetection() {
    }

    public static synchronized GeofenceDetection getInstance() {
        if (GeofenceDetection.instance == null) {
            GeofenceDetection.instance = new GeofenceDetection();
        }
        return GeofenceDetection.instance;
    }

    @Override
    public String getTag() {
        return GeofenceDetection.logTag;
    }

    @Override
    public FeatureType getFeatureType() {
        return FeatureType.GEOFENCE;
    }

    @Override
    public ConfigKey<String> getResultKey() {
        return KLConstants.GEOFENCE_RESULT;
    }

    @Override
    public ConfigKey<String> getCallbackNameKey() {
        return KLConstants.GEOFENCE_CALLBACK_NAME;
    }

    @Override
    public ConfigKey<FlagState> getEnabledKey() {
        return KLConstants.GEOFENCE_ENABLED;
    }

    @Override
    protected void onEnable(final Context context, final boolean enabled) {
        this.enableCommon(context, enabled, "FUN_GEOFENCING");
    }

    @Override
    protected void onDisable(final StorageAccessor storageAccessor, final boolean enabled) {
        disableCommon(storageAccessor, enabled, "FUN_GEOFENCING");
    }

    @Override
    public void reset(final Context context) {
        // Resetting only asks the geofence store to reset its counters; this class keeps no
        // per-geofence state in fields.
        ManagerRegistry.getInstance().getGeofenceStore().resetCounters(context);
    }

    @Override
    public FeatureParams handleLocationFound(final Context context, final StorageAccessor storageAccessor, final FeatureContext featureContext, final long time) {
        final FeatureParams featureParams = new FeatureParams(GeofenceDetection.logTag, this.getFeatureType());
        // These are the geofences reached by this fix. Their count is logged as Start here and as
        // Finish at the end, so both heartbeat entries carry the same number.
        final ArrayList<KLGeofence> geofences = storageAccessor.findReachedGeofences(featureContext.getSnapshot().getLocation());
        storageAccessor.saveStatisticWithCheck("HB_FEATURE_GEOFENCE", new String[]{"Start", String.valueOf(geofences.size())}, KLConstants.FEATURE_HEARTBEAT);
        final float maxAccuracy = storageAccessor.getFloatConfig(KLConstants.GEOFENCE_MAX_ACCURACY);
        // A maxAccuracy of 0 or less turns this check off. With a limit of 100 m and a 250 m fix,
        // a fallbackRadius of 0 reports a problem, 50 reruns the search with the same point at 50
        // m accuracy, and a negative value does nothing.
        if (maxAccuracy > 0.0f && featureContext.getSnapshot().getLocation().getAccuracyInMeters(context, false) > maxAccuracy) {
            final float fallbackRadius = storageAccessor.getFloatConfig(KLConstants.GEOFENCE_FALLBACK_RADIUS);
            if (fallbackRadius == 0.0f) {
                featureParams.reportProblem(storageAccessor, "Geofence - location problem");
            }
            else if (fallbackRadius > 0.0f) {
                final KLLocationValue klLocationValue = new KLLocationValue();
                klLocationValue.updateLatitude(featureContext.getSnapshot().getLocation().getLatitude());
                klLocationValue.updateLongitude(featureContext.getSnapshot().getLocation().getLongitude());
                klLocationValue.setAccuracy(fallbackRadius);
                // Only the counts are compared; the push pass still works on the list found with
                // the original fix.
                if (storageAccessor.findReachedGeofences(klLocationValue).size() != geofences.size()) {
                    featureParams.reportProblem(storageAccessor, "Geofences not match");
                }
            }
        }
        // Geofences already decided in the push pass are skipped by the near pass
        final ArrayList<KLGeofence> handledGeofences = new ArrayList<KLGeofence>();
        if (geofences.size() > 0) {
            final ArrayList<KLGeofence> enteredGeofences = new ArrayList<KLGeofence>();
            final ArrayList<KLGeofence> exitedGeofences = new ArrayList<KLGeofence>();
            final ArrayList<KLGeofence> armedInGeofences = new ArrayList<KLGeofence>();
            final ArrayList<KLGeofence> armedOutGeofences = new ArrayList<KLGeofence>();
            // The same 15000 ms window is passed to every tryEnter and tryExit call in this pass.
            final long jumpWindow = 15000L;
            final long now = Clock.getInstance().getCurrentTime();
            // A geofence whose chosen location time is below this limit, including the -1 left
            // when no time was set, gets GPS requested if its case wants accuracy.
            final long accuracyTimeLimit = GeoMath.secondsToMillis(storageAccessor.getFloatConfig(KLConstants.GEOFENCE_ACCURACY_TIME_LIMIT));
            String reason = "Unknown";
            for (final KLGeofence klGeofence : geofences) {
                // Geofences whose push radius is still the default take no part in the push pass.
                if (!klGeofence.isActive() || klGeofence.getPushRadiusInMeters(context) == KLGeofence.getRadiusDefault()) {
                    continue;
                }
                boolean hasLocationTime = false;
                boolean needAccuracy = false;
                long locationTime = -1L;
                // classify returns IN, OUT or INTERMEDIATE for the fix against the push radius;
                // any other result leaves this geofence with no requests.
                final KLGeofence.Proximity classify = klGeofence.classify(context, storageAccessor, featureContext.getSnapshot().getLocation(), klGeofence.getPushRadiusInMeters(context));
                boolean handled = false;
                switch (classify) {
                    // IN-type geofences classified IN count as handled even when nothing is
                    // reported, so the near pass skips them.
                    case IN: {
                        if (klGeofence.getType().equals(KLGeofence.Type.IN)) {
                            handled = true;
                        }
                        // When tryEnter returns true, an IN-type geofence is reported only if
                        // consumeTrigger succeeds. An OUT-type geofence is instead added to the
                        // arm list when applyDefaultTrigger succeeds.
                        if (klGeofence.tryEnter(context, now, jumpWindow)) {
                            if (klGeofence.getType().equals(KLGeofence.Type.IN)) {
                                if (klGeofence.consumeTrigger()) {
                                    enteredGeofences.add(klGeofence);
                                    // If the trigger is still non-zero after being consumed, the
                                    // current provider is asked to remain and accuracy may be
                                    // needed; an always-on geofence also drops the location time
                                    // to 0.
                                    if (klGeofence.getTrigger() != 0) {
                                        reason = "In after jump";
                                        needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_TRIGGERED);
                                        featureParams.requestRemainProvider(storageAccessor, featureContext.getSnapshot().getLocation(), reason);
                                        if (klGeofence.isAlwaysOnLocationOnNear()) {
                                            locationTime = 0L;
                                            needAccuracy = true;
                                            hasLocationTime = true;
                                            featureParams.requestAlwaysLocation(storageAccessor, "Push-IN-IN-Jump");
                                        }
                                    }
                                }
                                break;
                            }
                            if (klGeofence.getType().equals(KLGeofence.Type.OUT) && klGeofence.applyDefaultTrigger()) {
                                armedOutGeofences.add(klGeofence);
                            }
                            break;
                        }
                        // When tryEnter returns false, a triggered IN geofence is in verification,
                        // so the next fix is timed from its remaining verification budget.
                        if (klGeofence.getType().equals(KLGeofence.Type.IN)) {
                            if (klGeofence.getTrigger() != 0) {
                                hasLocationTime = true;
                                needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_TRIGGERED);
                                reason = "In-In verification";
                                featureParams.requestRemainProvider(storageAccessor, featureContext.getSnapshot().getLocation(), reason);
                                // With a 30 s verification time, a counter of 3 and 70 s since
                                // counterIn, this gives min(30000, 90000 - 70000) = 20000 ms. Past
                                // 90 s the value turns negative, so it stops lowering the location
                                // time but still passes the GPS check. The elapsed time is clamped
                                // at 0, so a counter stamp later than now yields min(time, time ×
                                // counter).
                                final long elapsed = Math.max(now - klGeofence.getCounterIn(), 0L);
                                final long verificationTime = GeoMath.secondsToMillis(klGeofence.getInVerificationTime(context));
                                locationTime = Math.min(verificationTime, verificationTime * klGeofence.getInVerificationCounter(context) - elapsed);
                                if (klGeofence.isAlwaysOnLocationOnNear()) {
                                    locationTime = 0L;
                                    needAccuracy = true;
                                    hasLocationTime = true;
                                    featureParams.requestAlwaysLocation(storageAccessor, "Push-IN-IN-VER");
                                }
                            }
                            break;
                        }
                        // An untriggered OUT geofence inside its radius is verified the same way,
                        // but its accuracy flag comes from the not-triggered setting.
                        if (klGeofence.getType().equals(KLGeofence.Type.OUT) && klGeofence.getTrigger() == 0) {
                            hasLocationTime = true;
                            reason = "In-Out verification";
                            needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_NOT_TRIGGERED);
                            final long elapsed = Math.max(now - klGeofence.getCounterIn(), 0L);
                            final long verificationTime = GeoMath.secondsToMillis(klGeofence.getInVerificationTime(context));
                            locationTime = Math.min(verificationTime, verificationTime * klGeofence.getInVerificationCounter(context) - elapsed);
                            featureParams.requestRemainProvider(storageAccessor, featureContext.getSnapshot().getLocation(), reason);
                        }
                        break;
                    }
                    case OUT: {
                        if (klGeofence.getType().equals(KLGeofence.Type.OUT)) {
                            handled = true;
                        }
                        // The OUT case mirrors IN. When tryExit returns true, OUT-type geofences
                        // whose trigger is consumed are reported as exits, and IN-type geofences
                        // may be added to the arm list.
                        if (klGeofence.tryExit(context, now, jumpWindow)) {
                            if (klGeofence.getType().equals(KLGeofence.Type.IN)) {
                                if (klGeofence.applyDefaultTrigger()) {
                                    armedInGeofences.add(klGeofence);
                                }
                                break;
                            }
                            if (klGeofence.getType().equals(KLGeofence.Type.OUT) && klGeofence.consumeTrigger()) {
                                exitedGeofences.add(klGeofence);
                                if (klGeofence.getTrigger() != 0) {
                                    reason = "Out after jump";
                                    needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_TRIGGERED);
                                    featureParams.requestRemainProvider(storageAccessor, featureContext.getSnapshot().getLocation(), reason);
                                }
                            }
                            break;
                        }
                        // When tryExit returns false, untriggered IN geofences and triggered OUT
                        // geofences are verified from counterOut, using the out verification time
                        // and counter.
                        if (klGeofence.getType().equals(KLGeofence.Type.IN)) {
                            if (klGeofence.getTrigger() == 0) {
                                hasLocationTime = true;
                                reason = "Out-In verification";
                                needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_NOT_TRIGGERED);
                                final long elapsed = Math.max(now - klGeofence.getCounterOut(), 0L);
                                final long verificationTime = GeoMath.secondsToMillis(klGeofence.getOutVerificationTime(context));
                                locationTime = Math.min(verificationTime, verificationTime * klGeofence.getOutVerificationCounter(context) - elapsed);
                                featureParams.requestRemainProvider(storageAccessor, featureContext.getSnapshot().getLocation(), reason);
                            }
                            break;
                        }
                        if (klGeofence.getType().equals(KLGeofence.Type.OUT) && klGeofence.getTrigger() != 0) {
                            hasLocationTime = true;
                            reason = "Out-Out verification";
                            needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_TRIGGERED);
                            final long elapsed = Math.max(now - klGeofence.getCounterOut(), 0L);
                            final long verificationTime = GeoMath.secondsToMillis(klGeofence.getOutVerificationTime(context));
                            locationTime = Math.min(verificationTime, verificationTime * klGeofence.getOutVerificationCounter(context) - elapsed);
                            featureParams.requestRemainProvider(storageAccessor, featureContext.getSnapshot().getLocation(), reason);
                        }
                        break;
                    }
                    // For an INTERMEDIATE result, timing and extra requests apply only when
                    // checkIntermediate passes for the current time. Triggered geofences then also
                    // ask for critical, Wi-Fi and avoid modes and count as handled.
                    case INTERMEDIATE: {
                        if (klGeofence.getType().equals(KLGeofence.Type.IN)) {
                            if (klGeofence.checkIntermediate(context, now)) {
                                hasLocationTime = true;
                                reason = "In-In Intermediate";
                                // A triggered IN geofence waits its in verification time and an
                                // untriggered one its out verification time; the OUT-type branch
                                // below swaps the two.
                                if (klGeofence.getTrigger() != 0) {
                                    locationTime = GeoMath.secondsToMillis(klGeofence.getInVerificationTime(context));
                                    needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_INTERMEDIATE_TRIGGERED);
                                    featureParams.requestCritical(storageAccessor, reason);
                                    featureParams.requestWifi(storageAccessor, reason);
                                    featureParams.requestAvoid(storageAccessor, reason);
                                    handled = true;
                                }
                                else {
                                    locationTime = GeoMath.secondsToMillis(klGeofence.getOutVerificationTime(context));
                                    needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_INTERMEDIATE_NOT_TRIGGERED);
                                }
                            }
                            // This runs even when checkIntermediate fails, so an always-on
                            // triggered IN geofence forces a location time of 0 on every
                            // intermediate fix, and GPS whenever the accuracy time limit is above
                            // 0.
                            if (klGeofence.getTrigger() != 0 && klGeofence.isAlwaysOnLocationOnNear()) {
                                locationTime = 0L;
                                needAccuracy = true;
                                hasLocationTime = true;
                                featureParams.requestAlwaysLocation(storageAccessor, "Push-IN-INTRM");
                            }
                            break;
                        }
                        if (klGeofence.getType().equals(KLGeofence.Type.OUT) && klGeofence.checkIntermediate(context, now)) {
                            hasLocationTime = true;
                            reason = "In-Out Intermediate";
                            if (klGeofence.getTrigger() == 0) {
                                needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_INTERMEDIATE_NOT_TRIGGERED);
                                locationTime = GeoMath.secondsToMillis(klGeofence.getInVerificationTime(context));
                                break;
                            }
                            needAccuracy = storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ACCURACY_INTERMEDIATE_TRIGGERED);
                            locationTime = GeoMath.secondsToMillis(klGeofence.getOutVerificationTime(context));
                            featureParams.requestCritical(storageAccessor, reason);
                            featureParams.requestWifi(storageAccessor, reason);
                            featureParams.requestAvoid(storageAccessor, reason);
                            handled = true;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Handled geofences are recorded so the near pass does not act on them again.
                if (handled) {
                    handledGeofences.add(klGeofence);
                }
                // Each geofence can only lower the shared location time, so the soonest request
                // among all geofences wins. A negative time, whether left at -1 or computed past
                // the verification budget, is ignored here.
                if (hasLocationTime && locationTime >= 0L) {
                    featureParams.setLocationTime(Math.min(locationTime, featureParams.getLocationTime()));
                }
                // The GPS check uses the raw value, so an "after jump" case with no time set (-1)
                // requests GPS whenever accuracy is wanted and the limit is not negative.
                if (needAccuracy && locationTime < accuracyTimeLimit) {
                    featureParams.requestGps(storageAccessor, reason);
                }
            }
            // The callbacks below send the lists built in the loop, not this list.
            storageAccessor.disposeGeofences(geofences);
            if (enteredGeofences.size() > 0) {
                CallbackDispatcher.sendGeofenceIn(context, enteredGeofences, this.getResultKey());
            }
            if (exitedGeofences.size() > 0) {
                CallbackDispatcher.sendGeofenceOut(context, exitedGeofences, this.getResultKey());
            }
            // Arming events are sent only when arm callbacks are enabled in config; entries and
            // exits are sent whenever their lists are non-empty.
            if (armedInGeofences.size() > 0 && storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ARM_CALLBACKS)) {
                CallbackDispatcher.sendGeofenceInArm(context, armedInGeofences, this.getResultKey());
            }
            if (armedOutGeofences.size() > 0 && storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_ARM_CALLBACKS)) {
                CallbackDispatcher.sendGeofenceOutArm(context, armedOutGeofences, this.getResultKey());
            }
        }
        // The near pass uses a second lookup, findActiveGeofences, rather than the reached list.
        // It acts only on active IN-type geofences whose near radius is not the default.
        if (storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_NEAR_ENABLED)) {
            final ArrayList<KLGeofence> nearGeofences = storageAccessor.findActiveGeofences(featureContext.getSnapshot().getLocation());
            if (!nearGeofences.isEmpty()) {
                for (final KLGeofence nearGeofence : nearGeofences) {
                    if (!nearGeofence.isActive() || nearGeofence.getType().equals(KLGeofence.Type.OUT) || nearGeofence.getNearRadiusInMeters(context) == KLGeofence.getRadiusDefault()) {
                        continue;
                    }
                    boolean alreadyHandled = false;
                    // Geofences are matched by IDPrimary, so a handled geofence is skipped even if
                    // this lookup returned a different object for it.
                    for (final KLGeofence handledGeofence : handledGeofences) {
                        if (handledGeofence.getIDPrimary() == nearGeofence.getIDPrimary()) {
                            alreadyHandled = true;
                            break;
                        }
                    }
                    if (!alreadyHandled) {
                        final KLGeofence.Proximity nearProximity = nearGeofence.classify(context, storageAccessor, featureContext.getSnapshot().getLocation(), nearGeofence.getNearRadiusInMeters(context));
                        switch (nearProximity) {
                            case IN:
                            case INTERMEDIATE: {
                                if (nearGeofence.isAlwaysOnLocationOnNear() && nearGeofence.getTrigger() != 0) {
                                    // A triggered always-on geofence sets the location time to 0
                                    // outright, asks for GPS and always-on location, and skips the
                                    // verification logic below.
                                    featureParams.setLocationTime(0L);
                                    featureParams.requestGps(storageAccessor, "Always-Near");
                                    featureParams.requestAlwaysLocation(storageAccessor, "Always-Near");
                                    continue;
                                }
                                String nearState = "unknown";
                                float verificationTime = -1.0f;
                                // Only IN types reach this point, so a triggered geofence uses its
                                // in verification time and an untriggered one its out verification
                                // time.
                                if (nearGeofence.getTrigger() != 0) {
                                    if (nearGeofence.getType().equals(KLGeofence.Type.IN)) {
                                        verificationTime = nearGeofence.getInVerificationTime(context);
                                        nearState = "TRIGGERED-IN";
                                    }
                                    else if (nearGeofence.getType().equals(KLGeofence.Type.OUT)) {
                                        nearState = "TRIGGERED-OUT";
                                        verificationTime = nearGeofence.getOutVerificationTime(context);
                                    }
                                }
                                else if (nearGeofence.getType().equals(KLGeofence.Type.IN)) {
                                    nearState = "IN";
                                    verificationTime = nearGeofence.getOutVerificationTime(context);
                                }
                                else if (nearGeofence.getType().equals(KLGeofence.Type.OUT)) {
                                    nearState = "OUT";
                                    verificationTime = nearGeofence.getInVerificationTime(context);
                                }
                                // A negative verification time adds no requests. Otherwise Wi-Fi
                                // and avoid are requested, GPS only if near accuracy is
                                // configured, and a 20 s time, for example, caps the location time
                                // at 20000 ms.
                                if (verificationTime >= 0.0f) {
                                    featureParams.requestWifi(storageAccessor, "Near");
                                    featureParams.requestAvoid(storageAccessor, "Near");
                                    if (storageAccessor.getBooleanConfig(KLConstants.GEOFENCE_NEAR_ACCURACY)) {
                                        featureParams.requestGps(storageAccessor, "Near");
                                    }
                                    featureParams.setLocationTime(Math.min(GeoMath.secondsToMillis(verificationTime), featureParams.getLocationTime()));
                                }
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                }
            }
        }
        // The Finish entry reuses the reached-geofence count from the start, so it is logged even
        // when that list was empty and the push pass was skipped.
        storageAccessor.saveStatisticWithCheck("HB_FEATURE_GEOFENCE", new String[]{"Finish", String.valueOf(geofences.size())}, KLConstants.FEATURE_HEARTBEAT);
        return featureParams;
    }
}
