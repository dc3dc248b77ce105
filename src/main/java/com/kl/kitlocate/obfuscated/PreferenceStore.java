package com.kl.kitlocate.obfuscated;

import android.content.Context;

/**
 * Setters take a TimedFlag and getters take a ConfigKey of the value type. A constant used for
 * both, such as PREF_PUSH_INTERVAL, must fit both parameter types.
 */
public interface PreferenceStore {

    boolean hasKey(Context context, TimedFlag key);

    boolean setFloatPref(Context context, TimedFlag key, float value);

    boolean setLongPref(Context context, TimedFlag key, long value);

    boolean setStringPref(Context context, TimedFlag key, String value);

    boolean setBooleanPref(Context context, TimedFlag key, boolean value);

    boolean setValuePref(Context context, TimedFlag key, FlagState value);

    boolean setIntPref(Context context, TimedFlag key, int value);

    boolean removeKey(Context context, TimedFlag key);

    float getFloatPref(Context context, ConfigKey<Float> key);

    long getLongPref(Context context, ConfigKey<Long> key);

    String getStringPref(Context context, ConfigKey<String> key);

    boolean getBooleanPref(Context context, ConfigKey<Boolean> key);

    FlagState getValuePref(Context context, ConfigKey<FlagState> key);

    int getIntPref(Context context, ConfigKey<Integer> key);
}
