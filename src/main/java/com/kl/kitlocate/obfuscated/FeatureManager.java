/*
 * Runs a fixed set of feature objects for each location evaluation and passes lifecycle events on
 * to them. A lazily created singleton holds two lists: preFeatures, holding one engine driving
 * detector, and features, holding four others. evaluateFeatures either records a squelch and skips
 * all features, or runs preFeatures and then features against one shared FeatureContext. Every
 * non-null result from those runs goes into a combined FeatureParams that is saved through
 * storage. A boot event resets the main list and a shutdown request disables it; neither touches
 * preFeatures.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;

public class FeatureManager implements EventListener, EventHandler {
    private static final String LOG_TAG = FeatureManager.class.getSimpleName() + ": ";
    private final ArrayList<FeatureBase> features;
    /**
     * Run before features in evaluateFeatures, so their params sit first in the combined list
     * passed to FeatureParams.
     */
    private final ArrayList<FeatureBase> preFeatures = new ArrayList();
    private static FeatureManager instance = null;

    public static synchronized FeatureManager getInstance() {
        if (instance == null) {
            instance = new FeatureManager();
        }

        return instance;
    }

    private FeatureManager() {
        preFeatures.add(EngineDrivingDetection.getInstance());

        this.features = new ArrayList();
        this.features.add(PeriodicFeature.getInstance());
        this.features.add(GeofenceDetection.getInstance());
        this.features.add(FeatureMotionDetection.getInstance());
        this.features.add(ParkingDetectionFeature.getInstance());
    }

    /**
     * Only SAFE_BOOT_COMPLETED has an effect; every other event type is ignored.
     */
    @Override
    public void onEvent(Context context, Events.EventType type, EventPayload payload) {
        switch (type) {
            case SAFE_BOOT_COMPLETED:
                this.runBootFeatures(context);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for every type, including SHUT_KITLOCATE, whose disable call passes resetState
     * true.
     */
    @Override
    public EventResult handle(Context context, Events.ServiceEventType type, EventPayload payload) {
        switch (type) {
            case SHUT_KITLOCATE:
                this.disableFeatures(new StorageAccessor(context), true);
                break;
            default:
                break;
        }
        return null;
    }

    private void runBootFeatures(Context context) {
        for (FeatureBase featureBase : this.features) {
            featureBase.reset(context);
        }
    }

    /**
     * Stops at the first main-list feature that reports enabled; it returns false only when none
     * of the four does.
     */
    public boolean isBlocked(StorageAccessor accessor) {
        for (FeatureBase feature : this.features) {
            if (feature.isEnabled(accessor)) {
                return true;
            }
        }

        return false;
    }

    public void disableFeatures(StorageAccessor accessor, boolean resetState) {
        for (FeatureBase base : this.features) {
            base.disable(accessor, resetState);
        }
    }

    /**
     * Synchronized on the singleton, so two evaluations cannot interleave their reads and writes
     * of the SQUELCHED flag and the last-run time.
     */
    public synchronized FeatureParams evaluateFeatures(Context context, LocationContext locationContext) {
        StorageAccessor accessor = new StorageAccessor(context);
        long squelchDelay = KitLocateCore.getInstance().getSquelchDelay(accessor);
        boolean wasSquelched = accessor.getBooleanPref(KLConstants.SQUELCHED);
        FeatureParams featureParams;
        if (squelchDelay > 0L) {
            featureParams = new FeatureParams(LOG_TAG + " Sequelch", FeatureType.FEATURE_MANAGER);
            featureParams.markStart(accessor, "Squelch");
            featureParams.markEnd(accessor, "Squelch");
            featureParams.setLocationTime(squelchDelay);
            // The ALERT_SQUELCH statistic is written only on the change into squelch, so a run of
            // squelched evaluations logs it once.
            if (!wasSquelched) {
                accessor.saveStatisticSingle("ALERT_SQUELCH", String.valueOf(squelchDelay),
                        KLConstants.SQUELCH_STATISTICS_ENABLED);
            }

            accessor.setBooleanPref(KLConstants.SQUELCHED, true);
        } else {
            // Read before either list runs, so preFeatures and features both measure elapsed time
            // from the same previous run.
            long lastDetection = accessor.getLongPref(KLConstants.LAST_FEATURE_MANAGER_RUN);
            // Mirrors the squelch alert: AWAKE is logged only on the first evaluation after a
            // squelched one.
            if (wasSquelched) {
                accessor.saveStatisticSingle("ALERT_SQUELCH", "AWAKE", KLConstants.SQUELCH_STATISTICS_ENABLED);
            }

            accessor.setBooleanPref(KLConstants.SQUELCHED, false);
            ArrayList<FeatureParams> list = new ArrayList<FeatureParams>();
            FeatureContext ctx = new FeatureContext(accessor, locationContext);
            // getMode() must be non-null here; LocationContext accepts a null mode, and a null
            // mode would fail at getTriggerType().
            this.runFeatureList(context, accessor, this.preFeatures, list, ctx,
                    locationContext.getMode().getTriggerType(), lastDetection);
            this.runFeatureList(context, accessor, this.features, list, ctx,
                    locationContext.getMode().getTriggerType(), lastDetection);
            // Stored only after both lists ran, and only on this path, so squelched evaluations
            // leave the last-run time unchanged.
            accessor.setLongPref(KLConstants.LAST_FEATURE_MANAGER_RUN, Clock.getInstance().getCurrentTime());
            featureParams = new FeatureParams(accessor, LOG_TAG,
                    KLLocationValue.isLocationFound(locationContext.getLocation()), list, true);
        }

        // Both paths save their FeatureParams, so a squelch result is persisted the same way as a
        // feature result.
        featureParams.save(accessor);
        return featureParams;
    }

    private void runFeatureList(Context context, StorageAccessor accessor, ArrayList<FeatureBase> features, ArrayList<FeatureParams> paramsList, FeatureContext fc, TriggerType trigger, long lastFeatureTime) {
        // Each call writes a Start record and then one record holding the tags of features that
        // returned params, so one evaluation yields two such pairs.
        accessor.saveStatisticWithCheck("HB_FEATURE_MANAGER", new String[]{"Start"}, KLConstants.FEATURE_MANAGER_STATISTICS_ENABLED);
        ArrayList<String> list = new ArrayList<String>();

        for (FeatureBase base : features) {
            // lastExecution stays -1 when the stored run time is zero or less; otherwise it is the
            // elapsed time, e.g. last run 1000 and clock 61000 give 60000. The clock is read per
            // feature, so later features can see slightly larger values.
            long lastExecution = -1L;
            if (lastFeatureTime > 0L) {
                lastExecution = Clock.getInstance().getCurrentTime() - lastFeatureTime;
            }
            FeatureParams params = base.iterate(context, accessor, fc, trigger, lastExecution);
            // A null result means the feature produced nothing this round; it is neither tagged
            // nor passed into the combined params.
            if (params != null) {
                list.add(base.getTag());
                paramsList.add(params);
            }
        }

        accessor.saveStatisticWithCheck("HB_FEATURE_MANAGER", list.toArray(new String[list.size()]),
                KLConstants.FEATURE_MANAGER_STATISTICS_ENABLED);
    }
}
