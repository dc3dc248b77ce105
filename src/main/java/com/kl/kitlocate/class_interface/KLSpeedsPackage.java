package com.kl.kitlocate.class_interface;

import android.content.Context;

import com.kl.kitlocate.obfuscated.GeoMath;
import com.kl.kitlocate.obfuscated.StorageAccessor;

import java.util.ArrayList;

/**
 * The speeds between the last fixes, newest first, which tell driving from rest. The fixes are
 * kept in the stored-location slots 3002 to 3004. The speed takes both fixes' accuracy off the
 * distance, so a positive one is certain movement; the optional speed is the plain distance over
 * time.
 */
public class KLSpeedsPackage {

    private static final long FIRST_SLOT = 3002L;
    private static final int FIXES = 3;

    private final ArrayList<Float> speeds = new ArrayList<Float>();
    private final ArrayList<Float> optionalSpeeds = new ArrayList<Float>();

    private KLSpeedsPackage() {
    }

    /**
     * Keeps a new found fix, newer than the ones kept, at the head of the slots.
     */
    public static void updateSpeeds(final Context context, final StorageAccessor storage, final KLLocationValue location) {
        KLLocationValue newest = storage.getLocation(FIRST_SLOT, null);
        if (KLLocationValue.isLocationFound(newest) && newest.getTimestamp() >= location.getTimestamp()) {
            return;
        }
        for (long slot = FIRST_SLOT + FIXES - 1; slot > FIRST_SLOT; slot--) {
            KLLocationValue previous = storage.getLocation(slot - 1, null);
            if (KLLocationValue.isLocationFound(previous)) {
                storage.updateLocation(slot, previous);
            }
        }
        storage.updateLocation(FIRST_SLOT, location);
    }

    /**
     * Fixes from before a reboot give no speed.
     */
    public static void onBootCompleted(final StorageAccessor storage) {
        for (long slot = FIRST_SLOT; slot < FIRST_SLOT + FIXES; slot++) {
            storage.deleteLocation(slot);
        }
    }

    public static KLSpeedsPackage load(final StorageAccessor storage) {
        Context context = storage.getContext();
        KLSpeedsPackage result = new KLSpeedsPackage();
        KLLocationValue newer = storage.getLocation(FIRST_SLOT, null);
        for (long slot = FIRST_SLOT + 1; slot < FIRST_SLOT + FIXES; slot++) {
            KLLocationValue older = storage.getLocation(slot, null);
            float speed = GeoMath.speedBetween(context, newer, older, true, true);
            float optional = GeoMath.speedBetween(context, newer, older, false, false);
            // Missing fixes give -1 and fixes of the same time Float.MAX_VALUE: neither is a speed.
            if (speed >= 0 && speed != Float.MAX_VALUE && optional != Float.MAX_VALUE) {
                result.speeds.add(toKmPerHour(speed));
                result.optionalSpeeds.add(toKmPerHour(optional));
            }
            newer = older;
        }
        return result;
    }

    private static float toKmPerHour(final float metersPerSecond) {
        return metersPerSecond * 3.6f;
    }

    public int getSpeedsCount() {
        return speeds.size();
    }

    public boolean isValid() {
        return !speeds.isEmpty();
    }

    /**
     * The speed between the two newest fixes, or 0 without one.
     */
    public float getSpeedInKmPerHour() {
        return speeds.isEmpty() ? 0f : speeds.get(0);
    }

    public float getOptionalSpeedInKmPerHour() {
        return optionalSpeeds.isEmpty() ? 0f : optionalSpeeds.get(0);
    }
}
