/*
 * Implements the preference store as a key-value table: each setting is one row whose id is the
 * key's id and whose text column holds the value's string form. Setters convert the value to text,
 * build a record through buildRecord and write it with the base insertRecord, which replaces any
 * earlier row for that key. Getters look the row up by id and parse the text, falling back to the
 * key's default when the row is missing or empty, or when the text does not parse. hasKey and
 * removeKey count and delete rows by the same id.
 */
package com.kl.kitlocate.obfuscated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Each setting is one row keyed by the key's id. The user-settings column stores 1 for a user
 * setting and 0 otherwise.
 */
public class SettingsTable extends DatabaseTable<SettingRecord>
        implements PreferenceStore {
    @Override
    public boolean hasKey(Context context, TimedFlag key) {
        // Zero rows, or -1 from an unparseable count, reads as absent.
        return this.countRows(context, tableName(),
                this.equalityCondition(idColumn(), true),
                new String[] { String.valueOf(key.getId()) }) > 0L;
    }

    @Override
    public boolean setFloatPref(Context context, TimedFlag key, float value) {
        // insertRecord replaces any row with the same id. Success means the stored row id equals
        // the key's id. On failure the id comes back as -1.
        return this.insertRecord(context, tableName(),
                this.buildRecord(key, String.valueOf(value))) == key.getId();
    }

    @Override
    public boolean setLongPref(Context context, TimedFlag key, long value) {
        return this.insertRecord(context, tableName(),
                this.buildRecord(key, String.valueOf(value))) == key.getId();
    }

    @Override
    public boolean setStringPref(Context context, TimedFlag key,
                                 String value) {
        return this.insertRecord(context, tableName(),
                this.buildRecord(key, value)) == key.getId();
    }

    @Override
    public boolean setBooleanPref(Context context, TimedFlag key,
                                  boolean value) {
        return this.insertRecord(context, tableName(),
                this.buildRecord(key, String.valueOf(value))) == key.getId();
    }

    @Override
    public boolean setValuePref(Context context, TimedFlag key,
                                FlagState value) {
        // The value is stored as its integer code through setIntPref, and getValuePref turns it
        // back through FlagState.fromCode.
        return this.setIntPref(context, key, value.getCode());
    }

    @Override
    public boolean setIntPref(Context context, TimedFlag key, int value) {
        return this.insertRecord(context, tableName(),
                this.buildRecord(key, String.valueOf(value))) == key.getId();
    }

    @Override
    public boolean removeKey(Context context, TimedFlag key) {
        // A key with no row still gives true, since deleteById treats zero deleted rows as
        // success.
        return this.deleteById(context, tableName(), key.getId());
    }

    /**
     * A stored "1.5" returns 1.5f. Text such as "abc" throws NumberFormatException, which is
     * caught so the key's default is returned.
     */
    @Override
    public float getFloatPref(Context context, ConfigKey<Float> configKey) {
        SettingRecord record = this.findRecordById(context,
                tableName(), configKey.getId());
        if (this.hasValue(record)) {
            try {
                return Float.valueOf(record.getValue()).floatValue();
            } catch (NumberFormatException ignored) {
            }
        }

        return configKey.getDefaultValue().floatValue();
    }

    /**
     * A null record, null text or empty text all count as unset, so the caller uses the default.
     */
    private boolean hasValue(SettingRecord record) {
        return record != null && record.getValue() != null
                && !record.getValue().equalsIgnoreCase("");
    }

    /**
     * Same parse-or-default pattern as getFloatPref; a stored "3.0" fails Long parsing and yields
     * the default.
     */
    @Override
    public long getLongPref(Context context, ConfigKey<Long> configKey) {
        SettingRecord record = this.findRecordById(context,
                tableName(), configKey.getId());
        if (this.hasValue(record)) {
            try {
                return Long.valueOf(record.getValue()).longValue();
            } catch (NumberFormatException ignored) {
            }
        }

        return configKey.getDefaultValue().longValue();
    }

    @Override
    public String getStringPref(Context context,
                                ConfigKey<String> configKey) {
        SettingRecord record = this.findRecordById(context,
                tableName(), configKey.getId());
        // Any non-empty text is returned as stored; only missing or empty values fall back to the
        // default.
        return this.hasValue(record) ? record.getValue() : configKey.getDefaultValue();
    }

    @Override
    public boolean getBooleanPref(Context context,
                                  ConfigKey<Boolean> configKey) {
        SettingRecord record = this.findRecordById(context,
                tableName(), configKey.getId());
        // Boolean.valueOf is true only for "true" in any letter case, so other non-empty text such
        // as "yes" gives false, not the default.
        return this.hasValue(record) ? Boolean.valueOf(record.getValue())
                .booleanValue() : configKey
                .getDefaultValue().booleanValue();
    }

    @Override
    public FlagState getValuePref(Context context,
                                  ConfigKey<FlagState> valueKey) {
        SettingRecord record = this.findRecordById(context,
                tableName(), valueKey.getId());
        if (this.hasValue(record)) {
            try {
                // The default goes to fromCode too, and is also returned when the text is not an
                // integer.
                return FlagState.fromCode(
                        Integer.valueOf(record.getValue()).intValue(),
                        valueKey.getDefaultValue());
            } catch (NumberFormatException ignored) {
            }
        }

        return valueKey.getDefaultValue();
    }

    @Override
    public int getIntPref(Context context, ConfigKey<Integer> intKey) {
        SettingRecord record = this.findRecordById(context,
                tableName(), intKey.getId());
        if (this.hasValue(record)) {
            try {
                return Integer.valueOf(record.getValue()).intValue();
            } catch (NumberFormatException ignored) {
            }
        }

        return intKey.getDefaultValue().intValue();
    }

    @Override
    protected String[] columnNames() {
        return new String[] { idColumn(),
                "f_txt_Value", "f_int_IsUserSettings" };
    }

    private SettingRecord buildRecord(TimedFlag key, String value) {
        // User settings store 1.
        int activeFlag = !key.isUserSetting() ? 0 : 1;
        return new SettingRecord(key.getId(), value, activeFlag);
    }

    /**
     * Reads the three columns by name into a SettingRecord. A missing column raises
     * IllegalArgumentException, which collectRows reports before skipping the row.
     */
    protected SettingRecord readRecord(Cursor result) {
        long idColumn = result
                .getLong(result.getColumnIndexOrThrow(idColumn()));
        String valuePref = result.getString(
                result.getColumnIndexOrThrow("f_txt_Value"));
        int userSettings = result.getInt(
                result.getColumnIndexOrThrow("f_int_IsUserSettings"));
        return new SettingRecord(idColumn, valuePref, userSettings);
    }

    @Override
    protected ContentValues toValues(SettingRecord record) {
        ContentValues values = new ContentValues();
        // The id is written explicitly so the base replace overwrites the key's existing row
        // instead of adding a second row.
        values.put(idColumn(), Long.valueOf(record.getId()));
        values.put("f_txt_Value", record.getValue());
        values.put("f_int_IsUserSettings",
                Integer.valueOf(record.getUserSettings()));
        return values;
    }

    public static String tableName() {
        return "KitLocateLclTable";
    }

    public static String createTableSql() {
        // Only the value column is declared not null. The id is a plain integer primary key, so
        // the caller supplies the key's id.
        return "create table if not exists " + tableName() + " ("
                + idColumnSql(false) + "f_txt_Value"
                + " text not null, " + "f_int_IsUserSettings"
                + " integer" + ");";
    }

    @Override
    protected SettingRecord readRow(Cursor cursor) {
        return this.readRecord(cursor);
    }
}
