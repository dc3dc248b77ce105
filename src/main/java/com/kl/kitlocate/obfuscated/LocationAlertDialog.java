/*
 * Builds a non-cancelable dialog telling the user which location provider is missing or turned
 * off, and returns null when the requirement is already met. The requirement is network location
 * alone, or both network and satellite when `costly` is set. The text is taken from the app's
 * string resources when present, with built-in English as the fallback. The class also holds
 * location helpers: clearing the cached location keys, working out the response time, and deciding
 * whether a candidate location should replace the current one, based on accuracy and circle
 * overlap.
 */
package com.kl.kitlocate.obfuscated;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.shared.KLConstants;

public class LocationAlertDialog {

    /**
     * Returns null when network is enabled and `costly` is false, or when both providers are
     * enabled and `costly` is true. For example, with costly true, network enabled and GPS
     * available but off, the message is "requires Satellite Location" and an enable button is
     * shown. A null activity throws.
     */
    public static AlertDialog createLocationAlert(final Activity context,
            final boolean finish,
            final boolean costly) {
        AlertDialog alert = null;
        if (context == null) {
            throw new IllegalStateException("Context is null!");
        }
        final LocationWaiter.ProviderState network_state = LocationWaiter.getNetworkState(context);
        if (costly || !network_state.isEnabled()) {
            final LocationWaiter.ProviderState gps_state = LocationWaiter.getGpsState(context);
            // Reached when `costly` is set or network is off, and it lets the non-costly case
            // through. For costly, it needs one of the providers to be off.
            if (!costly || !gps_state.isEnabled() || !network_state.isEnabled()) {
                String msg = "";
                // 1 when a provider is missing on the device, 0 when it only needs enabling
                int type = 0;
                if (!network_state.isAvailable() && !gps_state.isAvailable()) {
                    type = 1;
                    msg = getLocalizedString(context, "location_alert_network_provider_and_gps_provider_missing", "Sorry, Your device is missing Network and Satellite Location Providers.");
                } else if (!network_state.isAvailable()) {
                    type = 1;
                    msg = getLocalizedString(context, "location_alert_network_provider_missing", "Sorry, Your device is missing Network Location Provider");
                } else if (costly && !gps_state.isAvailable()) {
                    type = 1;
                    msg = getLocalizedString(context, "location_alert_gps_provider_missing", "Sorry, Your device is missing Satellite Location Provider");
                } else if (!costly) {
                    msg = getLocalizedString(context, "location_alert_network_required", "Sorry, App requires Network Location");
                } else if (!network_state.isEnabled()) {
                    msg = getLocalizedString(context, "location_alert_both_providers_required", "Sorry, App requires Satellite Location & Network Location");
                } else {
                    msg = getLocalizedString(context, "location_alert_gps_required", "Sorry, App requires Satellite Location");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setNegativeButton(getLocalizedString(context, "location_alert_button_cancel", "Cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                // With `finish`, the whole task is sent to the background rather
                                // than only the dialog being closed.
                                if (finish) {
                                    context.moveTaskToBack(true);
                                }
                            }
                        });
                if (type == 0) {
                    builder.setTitle(getLocalizedString(context, "location_alert_title", "Permission Requires"));
                    builder.setPositiveButton(getLocalizedString(context, "location_alert_button_enable", "Enable Permission"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Opens the system location source settings with request code 0.
                            context.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                        }
                    });
                } else {
                    builder.setTitle(getLocalizedString(context, "location_alert_title_missing_provider", "Provider Requires"));
                }
                alert = builder.create();
            }
        }
        return alert;
    }

    private static String getLocalizedString(final Context context, final String varName, final String defaultString) {
        // getIdentifier returns 0 when no string with that name exists in the app's package, and
        // the built-in text is used in that case.
        final int resourceResId = context.getResources().getIdentifier(varName, "string", context.getPackageName());
        if (resourceResId != 0) {
            return context.getString(resourceResId);
        } else {
            return defaultString;
        }
    }

    public static void resetLocationFlags(final StorageAccessor settings) {
        settings.removeKey(KLConstants.CACHED_LOCATION_FLAG);
        settings.removeKey(KLConstants.CACHED_LOCATION);
    }

    /**
     * A positive override in the config wins. Otherwise the stored response time in seconds is
     * converted, so 2.5 s becomes 2500 ms.
     */
    public static long getResponseTimeMs(final StorageAccessor settings) {
        long res;
        long response_time = settings.getLongConfig(KLConstants.RESPONSE_TIME_OVERRIDE);
        if (response_time > 0) {
            res = response_time;
        } else {
            res = GeoMath.secondsToMillis(KLLocation.ResponseTime.getFromDB(settings).getResponseTimeInSeconds(settings));
        }
        return res;
    }

    public static boolean isBetterLocation(final Context context, final StorageAccessor settings, final KLLocationValue current, final KLLocationValue candidate) {
        return isBetterLocationCore(context, current, candidate, settings.getFloatConfig(KLConstants.MIN_ACCURACY_IMPROVEMENT), settings.getFloatConfig(KLConstants.MIN_OVERLAP_RATIO));
    }

    /**
     * The required improvement is the larger of the argument and the configured minimum. An
     * argument of 10 with a config of 5 requires 10 m.
     */
    public static boolean isBetterLocationWithMinAccuracy(final Context context, final StorageAccessor settings, final KLLocationValue current, final KLLocationValue candidate, final float minimum_dif_meters) {
        boolean result = false;
        final float minimum_improve_meters = Math.max(minimum_dif_meters, settings.getFloatConfig(KLConstants.MIN_ACCURACY_IMPROVEMENT));
        final float overlap_ratio = settings.getFloatConfig(KLConstants.MIN_OVERLAP_RATIO);
        result = isBetterLocationCore(context, current, candidate, minimum_improve_meters, overlap_ratio);
        return result;
    }

    /**
     * Any found candidate replaces a missing current location. Otherwise, the candidate's accuracy
     * plus the margin must be strictly below the current accuracy, and the overlap must exceed the
     * threshold. For example, current 50 m, candidate 20 m and margin 10 m passes the accuracy
     * test because 30 < 50. The overlap is measured against the candidate's own circle, since the
     * candidate is passed first.
     */
    public static boolean isBetterLocationCore(final Context context, final KLLocationValue current, final KLLocationValue candidate, final float minimum_improve_meters, final float overlap_ratio) {
        boolean result = false;
        if (KLLocationValue.isLocationFound(candidate)) {
            if (!KLLocationValue.isLocationFound(current)) {
                result = true;
            } else {
                final float candidate_accuracy = candidate.getAccuracyInMeters(context, false);
                final float current_accuracy = current.getAccuracyInMeters(context, false);
                if (candidate_accuracy + minimum_improve_meters < current_accuracy && GeoMath.locationOverlapRatio(context, candidate, current) > overlap_ratio) {
                    result = true;
                }
            }
        }
        return result;
    }
}
