package com.kl.kitlocate.obfuscated;

/**
 * A stored preference: its value as text and whether it is a user setting (1) or not (0).
 */
public class SettingRecord extends BaseEntity {

    private final String value;
    private final int userSettings;

    public SettingRecord(final long id, final String value, final int userSettings) {
        super(id);
        this.value = value;
        this.userSettings = userSettings;
    }

    public String getValue() {
        return value;
    }

    public int getUserSettings() {
        return userSettings;
    }
}
