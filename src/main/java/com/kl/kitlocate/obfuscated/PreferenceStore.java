package com.kl.kitlocate.obfuscated;

import android.content.Context;

/**
 * Setters take a PrefKey and getters take a ResponseHolder of the value type. A constant used for
 * both, such as PREF_PUSH_INTERVAL, must fit both parameter types.
 */
public interface PreferenceStore {

    boolean hasKey(Context context, PrefKey key);

    boolean setFloatPref(Context context, PrefKey key, float value);

    boolean setLongPref(Context context, PrefKey key, long value);

    boolean setStringPref(Context context, PrefKey key, String value);

    boolean setBooleanPref(Context context, PrefKey key, boolean value);

    boolean setValuePref(Context context, PrefKey key, FlagState value);

    boolean setIntPref(Context context, PrefKey key, int value);

    boolean removeKey(Context context, PrefKey key);

    float getFloatPref(Context context, ResponseHolder<Float> response);

    long getLongPref(Context context, ResponseHolder<Long> response);

    String getStringPref(Context context, ResponseHolder<String> response);

    boolean getBooleanPref(Context context, ResponseHolder<Boolean> response);

    FlagState getValuePref(Context context, ResponseHolder<FlagState> response);

    int getIntPref(Context context, ResponseHolder<Integer> response);
}
