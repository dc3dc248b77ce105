/*
 * Base for features whose on/off flag lives in storage. enable and disable first check
 * shouldEnable or shouldDisable, then run the subclass hook, then write the flag. Hooks such as
 * those of the parking and periodic features call enableCommon or disableCommon, which record
 * statistics and pass the change on to dependency counter features. iterate sends LOCATION and
 * MOTION triggers to overridable handlers that build FeatureParams from storage. enable also
 * stores a resolvable callback class name under the result key, where later delivery can find it.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLAbstractResponse;

import java.util.ArrayList;
import java.util.List;

public abstract class FeatureBase {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String LOG_TAG = FeatureBase.class.getSimpleName() + ": ";

    public abstract ConfigKey<String> getResultKey();

    public abstract ConfigKey<String> getCallbackNameKey();

    public abstract ConfigKey<FlagState> getEnabledKey();

    public abstract void reset(Context context);

    public abstract FeatureType getFeatureType();

    public abstract String getTag();

    protected abstract void onDisable(StorageAccessor storage, boolean isNewFlag);

    protected abstract void onEnable(Context context, boolean isNewFlag);

    /**
     * The default has no dependencies. Subclasses append CounterFeature instances to the passed
     * list, and enableCommon and disableCommon enable or disable each one, which raises or lowers
     * that counter's stored count.
     */
    public List<CounterFeature> addDependencies(List<CounterFeature> counters) {
        return counters;
    }

    /**
     * The default gates follow the stored flag alone, so disable on an already-off feature and
     * enable on an already-on one skip their hooks.
     */
    public boolean shouldDisable(StorageAccessor storage) {
        return isEnabled(storage);
    }

    public boolean shouldEnable(StorageAccessor storage) {
        return !isEnabled(storage);
    }

    public final boolean isEnabled(StorageAccessor storage) {
        return storage.getValuePref(getEnabledKey()).getValue();
    }

    public final void setEnabled(StorageAccessor storage, boolean newState) {
        storage.setValuePref(getEnabledKey(), FlagState.fromFlags(newState, false));
    }

    public FeatureParams handleLocationFound(Context context, StorageAccessor storage, FeatureContext featureContext, long lastLocationTimeFromBatteryLevel) {
        return createParams(storage, lastLocationTimeFromBatteryLevel);
    }

    /**
     * When the snapshot has no found location, handleLocationFound is skipped. Plain params with
     * the problem bit set are returned instead, and reportProblem also saves a PARAMS_PROBLEM
     * statistic.
     */
    public FeatureParams handleLocation(Context context, StorageAccessor storage, FeatureContext featureContext, long lastLocationTimeFromBatteryLevel) {
        final FeatureParams result;

        // Do location stuff
        if (!KLLocationValue.isLocationFound(featureContext.getSnapshot().getLocation())) {
            result = createParams(storage, lastLocationTimeFromBatteryLevel).reportProblem(storage, "Abstract(" + getFeatureType().name() + ") - NO LOCATION");
        } else {
            result = handleLocationFound(context, storage, featureContext, lastLocationTimeFromBatteryLevel);
        }

        return result;

    }

    public FeatureParams handleMotion(Context context, StorageAccessor storage, FeatureContext featureContext, long lastLocationTimeFromBatteryLevel) {
        return createParams(storage, lastLocationTimeFromBatteryLevel);
    }

    public FeatureParams iterate(Context context, StorageAccessor storage, FeatureContext featureContext, TriggerType trigger, long lastLocationTimeFromBatteryLevel) {
        // Stays null when the feature is off or the trigger is neither LOCATION nor MOTION, so
        // callers must handle a null result.
        FeatureParams result = null;
        // Feature is enabled?
        if (isEnabled(storage)) {
            // Do location stuff
            if (trigger == TriggerType.LOCATION) {
                result = handleLocation(context, storage, featureContext, lastLocationTimeFromBatteryLevel);
                // Do motion stuff
            } else if (trigger == TriggerType.MOTION) {
                result = handleMotion(context, storage, featureContext, lastLocationTimeFromBatteryLevel);
            }
            // Nothing needed
        }
        return result;
    }

    public final FeatureParams createParams(StorageAccessor storage, long lastLocationTimeFromBatteryLevel) {
        final FeatureParams state = FeatureParams.create(storage, getTag(), getFeatureType());
        // Subtracts the time already waited, clamped at 0. A location time of 60000 with 20000
        // already spent becomes 40000, and 15000 with 20000 spent becomes 0. Long.MAX_VALUE means
        // no request, so it is never reduced.
        if ((lastLocationTimeFromBatteryLevel > 0) && state.hasLocationRequest()) {
            // This is the time we already waited for next iteration
            state.setLocationTime(Math.max(0, state.getLocationTime() - lastLocationTimeFromBatteryLevel));
        }
        return state;
    }

    /**
     * Runs from onEnable inside enable, before setEnabled(true), so the stored flag still shows
     * the old state. The on-statistic and needIteration are therefore set only when the flag was
     * default or off. Dependencies are enabled with no callback, and the iteration event is
     * dispatched on every call, carrying needIteration.
     */
    public final synchronized void enableCommon(Context context, boolean continueEnabling, String tag) {
        boolean needIteration = false;
        final StorageAccessor storage = new StorageAccessor(context);
        // Turning on -> save the on-statistic and request an iteration
        if (continueEnabling) {
            final FlagState state = storage.getValuePref(getEnabledKey());
            if (state.isDefault() || !state.getValue()) {
                storage.saveStatisticSingle(tag, "1", KLConstants.STAT_FEATURE_ON);
                needIteration = true;
            }
        }

        for (CounterFeature feature : addDependencies(new ArrayList<CounterFeature>())) {
            feature.enable(context, continueEnabling, null);
        }

        // After enabling flag we can send iteration
        Dispatcher.getInstance(context).dispatchAppEvent(context, Events.EventType.FORCE_LOCATION_ITERATION, new LocationIterationPayload(needIteration));
    }

    public final synchronized void disableCommon(StorageAccessor storage, boolean resetState, String tag) {
        if (resetState) {
            final FlagState state = storage.getValuePref(getEnabledKey());
            // Mirrors enableCommon: it is called from onDisable before setEnabled(false), so the
            // flag is still on or default when the off-statistic is checked.
            if (state.isDefault() || state.getValue()) {
                storage.saveStatisticSingle(tag, "0", KLConstants.STAT_FEATURE_OFF);
            }
        }
        for (CounterFeature feature : addDependencies(new ArrayList<CounterFeature>())) {
            feature.disable(storage, resetState);
        }
    }

    public final synchronized void disable(StorageAccessor storage, boolean resetState) {
        // The hook runs first, while the flag is still set. The flag is then cleared, and any
        // callback class stored under the result key is dropped.
        if (shouldDisable(storage)) {
            onDisable(storage, resetState);
            setEnabled(storage, false);
            if (getResultKey() != null) {
                storage.removeKey(getResultKey());
            }
        }
    }

    /**
     * Only the flag change is gated by shouldEnable. The callback handling below runs on every
     * call, so a later enable can replace or clear the callback even when the feature was already
     * on.
     */
    public final synchronized void enable(Context context, boolean continueEnabling, Class<? extends IKLAbstractResponse> callbackCustom) {
        final StorageAccessor storage = new StorageAccessor(context);

        // Turn on command
        if (shouldEnable(storage)) {
            onEnable(context, continueEnabling);
            setEnabled(storage, true);
        }

        if (getResultKey() != null) {
            String customTo = "null";
            boolean callbackByIntent = false;
            if (callbackCustom != null) {
                final String callbackName = callbackCustom.getName();
                Class<?> callbackClass = null;
                try {
                    // Only a name that Class.forName resolves is stored under the result key.
                    // Otherwise customTo becomes empty(name) and the key is removed below.
                    callbackClass = Class.forName(callbackName);
                } catch (ClassNotFoundException ignored) {
                }
                if (callbackClass != null) {
                    storage.setStringPref(getResultKey(), callbackName);
                    callbackByIntent = true;
                    customTo = callbackName;
                } else {
                    if (callbackName != null) {
                        customTo = "empty(" + callbackName + ")";
                    } else {
                        customTo = "empty(null)";
                    }
                }
            }
            // Clear the flag (corrupted or null)
            if (!callbackByIntent) {
                storage.removeKey(getResultKey());
            }
            // Save the statistic
            if (getCallbackNameKey() != null) {
                final String lastCustomTo = storage.getStringPref(getCallbackNameKey());
                // customTo stays "null" when no callback was given. The CALLBACKS statistic is
                // saved only when customTo differs, ignoring case, from the value stored under the
                // callback name key.
                if (!customTo.equalsIgnoreCase(lastCustomTo)) {
                    storage.saveStatisticSingle("CALLBACKS", customTo, KLConstants.STAT_CALLBACKS);
                }
            }
        }
    }
}
