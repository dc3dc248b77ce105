package com.kl.kitlocate.obfuscated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class KeyValueTable extends DatabaseTable<KeyValueRecord> implements ConfigStore {
    private static String valueColumn = "f_txt_Value";

    public static String getTableName() {
        return "KitLocateGlbTable";
    }

    public static String getCreateTableSql() {
        StringBuilder s = new StringBuilder();
        s.append("create table if not exists ").append(getTableName()).append(" (");
        s.append(idColumnSql(false));
        s.append(valueColumn).append(" text not null);");
        return s.toString();
    }

    @Override
    protected String[] columnNames() {
        return new String[]{idColumn(), valueColumn};
    }

    protected KeyValueRecord readEntry(Cursor c) {
        KeyValueRecord record = new KeyValueRecord(c.getLong(c.getColumnIndexOrThrow(idColumn())), c.getString(c.getColumnIndexOrThrow(valueColumn)));
        return record;
    }

    protected ContentValues toContentValues(KeyValueRecord entry) {
        ContentValues entryValues = new ContentValues();
        // The key is written into the id column itself, so each row is addressed by the caller's
        // key (the configuration code) rather than by a generated id.
        entryValues.put(idColumn(), entry.getKey());
        entryValues.put(valueColumn, entry.getValue());
        return entryValues;
    }

    /**
     * Saves the value to the database using the specified key.
     *
     * @param key the key
     * @return true if success
     */
    @Override
    public boolean saveConfig(final Context context, final long key, final String value) {
        KeyValueRecord record = new KeyValueRecord(key, value);
        // Any non-negative id from insertRecord counts as success.
        return insertRecord(context, getTableName(), record) >= 0;
    }

    /**
     * Deletes the entry with the specified key.
     */
    @Override
    public boolean deleteConfig(final Context context, final long key) {
        return deleteById(context, getTableName(), key);
    }

    /**
     * Deletes all entries of the table.
     *
     *
     * @return true if success
     */
    @Override
    public boolean deleteAllConfig(final Context context) {
        // Emptying an already empty table deletes 0 rows and still counts as success.
        return deleteWhere(context, getTableName(), null, null) >= 0;
    }

    /**
     * Retrieves a value as a float.  If the key does not exist in the table or the value is empty,
     * the default value will be returned.  If the value is not a number, the default value will be
     * returned.
     *
     *
     * @param flag the default value floatFlag
     * @return the value
     */
    @Override
    public float getFloatConfig(final Context context, final ConfigFlag<Float> flag) {
        KeyValueRecord record = findRecordById(context, getTableName(), flag.getKey());
        if (hasValue(record)) {
            try {
                // Unparsable text falls through to the default. Float.valueOf also accepts forms
                // such as "1e3".
                return Float.valueOf(record.getValue());
            } catch (NumberFormatException e) {
            }
        }
        return flag.getDefaultValue();
    }

    /**
     * Retrieves a value as a long.  If the key does not exist in the table or the value is empty,
     * the default value will be returned.  If the value is not a number, the default value will be
     * returned.
     *
     *
     * @param flag the default value longFlag
     * @return the value
     */
    @Override
    public long getLongConfig(final Context context, final ConfigFlag<Long> flag) {
        KeyValueRecord record = findRecordById(context, getTableName(), flag.getKey());
        if (hasValue(record)) {
            try {
                // A decimal such as "1.5" throws NumberFormatException and yields the default.
                return Long.valueOf(record.getValue());
            } catch (NumberFormatException e) {
            }
        }
        return flag.getDefaultValue();
    }


    /**
     * Retrieves a value with the specified key as a string.
     *
     *
     * @param flag the default value stringFlag
     * @return the value
     */
    @Override
    public String getStringConfig(final Context context, final ConfigFlag<String> flag) {
        KeyValueRecord record = findRecordById(context, getTableName(), flag.getKey());
        if (hasValue(record)) {
            // An empty stored string counts as absent, so the default is returned instead of "".
            return record.getValue();
        }
        return flag.getDefaultValue();
    }


    /**
     * Retrieves a value as a boolean.  If the key does not exist in the table or the value is empty,
     * the default value will be returned.
     *
     *
     * @param flag the default value booleanFlag
     * @return the value
     */
    @Override
    public boolean getBooleanConfig(final Context context, final ConfigFlag<Boolean> flag) {
        KeyValueRecord record = findRecordById(context, getTableName(), flag.getKey());
        if (hasValue(record)) {
            return GeoMath.parseBoolean(record.getValue());
        }
        return flag.getDefaultValue();
    }

    /**
     * Retrieves a value as a int.  If the key does not exist in the table or the value is empty,
     * the default value will be returned.  If the value is not a number, the default value will be
     * returned.
     *
     *
     * @param flag the default value intFlag
     * @return the value
     */
    @Override
    public int getIntConfig(final Context context, final ConfigFlag<Integer> flag) {
        KeyValueRecord record = findRecordById(context, getTableName(), flag.getKey());
        if (hasValue(record)) {
            try {
                // A decimal such as "1.5", or a value above 2147483647, throws
                // NumberFormatException and yields the default.
                return Integer.valueOf(record.getValue());
            } catch (NumberFormatException e) {
            }
        }
        return flag.getDefaultValue();
    }

    private boolean hasValue(KeyValueRecord record) {
        // A missing row, a null value and empty text are all treated as no value.
        return (record != null && record.getValue() != null && !record.getValue().equalsIgnoreCase(""));
    }

    @Override
    protected ContentValues toValues(KeyValueRecord record) {
        return toContentValues(record);
    }

    @Override
    protected KeyValueRecord readRow(Cursor c) {
        return readEntry(c);
    }
}
