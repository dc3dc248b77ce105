/*
 * Persists configuration for a given Context: writes and deletes go by a long key with a String
 * value, while reads go by a ConfigFlag whose type parameter fixes the returned value type.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

public interface ConfigStore {

    boolean saveConfig(Context context, long key, String value);

    boolean deleteConfig(Context context, long key);

    boolean deleteAllConfig(Context context);

    float getFloatConfig(Context context, ConfigFlag<Float> flag);

    long getLongConfig(Context context, ConfigFlag<Long> flag);

    String getStringConfig(Context context, ConfigFlag<String> flag);

    boolean getBooleanConfig(Context context, ConfigFlag<Boolean> flag);

    int getIntConfig(Context context, ConfigFlag<Integer> flag);
}
