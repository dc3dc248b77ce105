package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.shared.KLConstants;

/**
 * The motion counterpart of the location response time: how long one motion sampling lasts.
 */
public final class MotionTiming {

    private MotionTiming() {
    }

    public static long getMotionTime(final StorageAccessor storage) {
        return storage.getLongConfig(KLConstants.MOTION_DEFAULT_INTERVAL);
    }
}
