package com.kl.kitlocate.obfuscated;

/**
 * A value of the server's configuration: the key is the row's code in the configuration table,
 * and the default is used while the server has sent no row for it.
 */
public class ConfigFlag<T> {

    private final long key;
    private final T defaultValue;

    public ConfigFlag(final long key, final T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public long getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
