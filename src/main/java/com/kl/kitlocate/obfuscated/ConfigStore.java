package com.kl.kitlocate.obfuscated;

import android.content.Context;

/**
 * Typed configuration reads. Each getter's ConfigFlag type parameter must match its return type.
 */
public interface ConfigStore {

    boolean saveStringWithTime(Context context, long millis, String value);

    boolean saveTimestamp(Context context, long millis);

    boolean isConfigReady(Context context);

    float getFloatConfig(Context context, ConfigFlag<Float> flag);

    long getLongConfig(Context context, ConfigFlag<Long> flag);

    String getStringConfig(Context context, ConfigFlag<String> flag);

    boolean getBooleanConfig(Context context, ConfigFlag<Boolean> flag);

    int getIntConfig(Context context, ConfigFlag<Integer> flag);
}
