package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.shared.KLConstants;

/**
 * The motion counterpart of the location response time: how often motion is sampled when no
 * feature asks for it sooner. A configured interval of 0 or less means never.
 */
public final class MotionTiming {

    private MotionTiming() {
    }

    public static long getMotionTime(final StorageAccessor storage) {
        long interval = storage.getLongConfig(KLConstants.MOTION_DEFAULT_INTERVAL);
        return interval > 0 ? interval : Long.MAX_VALUE;
    }
}
