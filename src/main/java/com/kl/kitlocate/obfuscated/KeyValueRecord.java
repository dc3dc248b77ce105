package com.kl.kitlocate.obfuscated;

/**
 * A row of the server's configuration: the value under its numeric key.
 */
public class KeyValueRecord extends BaseEntity {

    private final String value;

    public KeyValueRecord(final long key, final String value) {
        super(key);
        this.value = value;
    }

    public long getKey() {
        return getId();
    }

    public String getValue() {
        return value;
    }
}
