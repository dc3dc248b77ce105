package com.kl.kitlocate.obfuscated;

/**
 * A stored preference: its id is the row id in the settings table, and its default is what a
 * reader gets while no value is stored. A key that the app sets is marked as a user setting.
 */
public class ConfigKey<T> extends TimedFlag {

    private final long id;
    private final T defaultValue;

    public ConfigKey(final long id, final T defaultValue) {
        this(id, defaultValue, false);
    }

    public ConfigKey(final long id, final T defaultValue, final boolean userSetting) {
        this.id = id;
        this.defaultValue = defaultValue;
        setUserSetting(userSetting);
    }

    @Override
    public long getId() {
        return id;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * The same stored row, read with another default.
     */
    public ConfigKey<T> withDefault(final T value) {
        return new ConfigKey<T>(id, value, isUserSetting());
    }

    /**
     * Each app has a database of its own, so the key of the app's package is this key.
     */
    public ConfigKey<T> forPackage(final String packageName) {
        return this;
    }
}
