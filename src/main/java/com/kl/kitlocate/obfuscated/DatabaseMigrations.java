/*
 * Holds the separate schema and data steps that LocateDatabaseHelper.onUpgrade runs as the version
 * rises. Some steps alter, drop or recreate tables with plain SQL. Others walk every matching row
 * of the statistics table and rewrite its content column, deleting any row whose content cannot be
 * converted. The geofence rebuild must run in a fixed order: create a temporary table, copy the
 * rows into it, drop the old table, then rename the temporary one into place. isColumnMissing lets
 * the caller add a column only where it is absent.
 */
package com.kl.kitlocate.obfuscated;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kl.kitlocate.shared.KLConstants;

import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseMigrations {

    /**
     * Turns each statistics row's content, text joined by the marker "!==!==", into a JSON array
     * of its parts padded to at least two entries, and deletes rows whose content is null. For
     * example "a!==!==b!==!==c" becomes ["a","b","c"], and "a" becomes ["a",""].
     */
    static void splitContentRows(final SQLiteDatabase database) {
        final Cursor cursor = database.query(StatisticsTable.getTableName(),
                new String[]{StatisticsTable.idColumn(),
                        "f_txt_Content"},
                null, null, null, null, null);
        if (cursor != null) {
            // On an empty result getCount is zero, so the loop body never runs; otherwise the loop
            // also stops early when moveToNext finds no further row.
            cursor.moveToFirst();
            // One ContentValues is reused for every row, and each pass overwrites its single
            // content key.
            final ContentValues values = new ContentValues();
            for (int i = 0; i < cursor.getCount(); i++) {
                final long id = cursor.getLong(cursor.getColumnIndexOrThrow(StatisticsTable.idColumn()));
                final String newValue = splitToJsonArray(
                        cursor.getString(cursor.getColumnIndexOrThrow("f_txt_Content")), "!==!==", true);
                if (newValue != null) {
                    values.put("f_txt_Content", newValue);
                    database.update(StatisticsTable.getTableName(), values, StatisticsTable.idColumn() + " = ?", new String[]{String.valueOf(id)});
                } else {
                    // Null content cannot be converted, so the row is removed rather than left in
                    // the old format.
                    database.delete(StatisticsTable.getTableName(), StatisticsTable.idColumn() + " = ?", new String[]{String.valueOf(id)});
                }
                if (! cursor.moveToNext()) {
                    break;
                }
            }
            cursor.close();
        }
    }

    /**
     * Touches only custom-type rows. Their content is a JSON array whose second element is text
     * joined by "±-±-±-", and that element is replaced by the JSON-array text of its parts. For
     * example ["X","a±-±-±-b"] becomes ["X","[\"a\",\"b\"]"]: the new element is a string holding
     * JSON, not a nested array. Rows that are null, are not valid JSON or have no second element
     * are deleted.
     */
    static void rewriteCustomContent(final SQLiteDatabase database) {
        final Cursor cursor = database.query(StatisticsTable.getTableName(),
                new String[]{StatisticsTable.idColumn(),
                        "f_txt_Content"},
                "f_int_Type = " + EventType.CUSTOM.getCode(), null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            final ContentValues values = new ContentValues();
            for (int i = 0; i < cursor.getCount(); i++) {
                final long id = cursor.getLong(cursor.getColumnIndexOrThrow(StatisticsTable.idColumn()));
                final String newValue = convertContentRow(
                        cursor.getString(cursor.getColumnIndexOrThrow("f_txt_Content")));
                if (newValue != null) {
                    values.put("f_txt_Content", newValue);
                    database.update(StatisticsTable.getTableName(), values, StatisticsTable.idColumn() + " = ?", new String[]{String.valueOf(id)});
                } else {
                    database.delete(StatisticsTable.getTableName(), StatisticsTable.idColumn() + " = ?", new String[]{String.valueOf(id)});
                }
                if (! cursor.moveToNext()) {
                    break;
                }
            }
            cursor.close();
        }
    }

    /**
     * Adds a nullable integer column to the settings table and sets it to 1 for the listed setting
     * ids; every other row keeps NULL in the new column.
     */
    static void addUserSettingsColumn(final SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + SettingsTable.tableName() + " ADD COLUMN " + "f_int_IsUserSettings" + " integer;");
        database.execSQL("UPDATE " + SettingsTable.tableName() + " SET " + "f_int_IsUserSettings" + " = 1 WHERE " + SettingsTable.idColumn() + " IN (" +
                KLConstants.p.getId() + "," +
                KLConstants.t.getId() + "," +
                KLConstants.u.getId() + "," +
                KLConstants.v.getId() + "," +
                KLConstants.C.getId() + "," +
                KLConstants.I.getId() + "," +
                KLConstants.J.getId() + "," +
                KLConstants.K.getId() + "," +
                KLConstants.L.getId() + "," +
                KLConstants.M.getId() + "," +
                KLConstants.N.getId() + "," +
                KLConstants.P.getId() + "," +
                KLConstants.Q.getId() + "," +
                KLConstants.R.getId() + "," +
                KLConstants.CALLBACK_CLASS_NAME.getId() + "," +
                KLConstants.al.getId() + "," +
                KLConstants.an.getId() + "," +
                KLConstants.ao.getId() + "," +
                KLConstants.ap.getId() + "," +
                KLConstants.PUSH_TOKEN.getId() + "," +
                KLConstants.PUSH_TOKEN_APP_VERSION.getId() + "," +
                KLConstants.PUSH_SENDER_ID.getId() + "," +
                KLConstants.r.getId() + "," +
                KLConstants.s.getId() + "," +
                KLConstants.aO.getId() + ");");
    }

    /**
     * The copy leaves out the id column, so every geofence is renumbered by autoincrement in the
     * rebuilt table.
     */
    static void rebuildGeofenceTable(final SQLiteDatabase database) {
        createTempGeofenceTable(database);
        copyGeofenceRows(database);
        dropGeofenceTable(database);
        renameTempTable(database);
    }

    /**
     * Without IF EXISTS this statement fails when the table is already gone, so the caller must
     * run it only where the table exists.
     */
    static void dropLocationTable(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE " + LocationTable.tableName());
    }

    // Reads one row only to learn the table's column names.
    static boolean isColumnMissing(final SQLiteDatabase database,
                                   final String tableName,
                                   final String columnName) {
        // A cursor reports its column names even when the table has no rows, so an empty table
        // still gives a correct answer. A table that does not exist makes the query throw instead
        // of returning true.
        final Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
        try {
            return cursor.getColumnIndex(columnName) == -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * ADD COLUMN fails if the column already exists, so each database may run this only once; the
     * caller limits it to a range of versions.
     */
    static void addLocationNetworkColumns(final SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + LocationTable.tableName() + " ADD COLUMN " + LocationTable.networkOperatorColumn + " text;");
        database.execSQL("ALTER TABLE " + LocationTable.tableName() + " ADD COLUMN " + LocationTable.networkTypeColumn + " text;");
        database.execSQL("ALTER TABLE " + LocationTable.tableName() + " ADD COLUMN " + LocationTable.signalStrengthColumn + " integer;");
    }

    static void migrateV9() {

    }

    static void migrateV10() {

    }

    /**
     * Every stored row in the tur table and the selection table is lost, and both tables are
     * recreated from their current definitions.
     */
    static void recreateTurTable(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE " + TurTable.getTableName());
        database.execSQL(TurTable.getCreateTableSql());
        recreateSelectionTable(database);
    }

    static void addGeofenceFlagsColumn(final SQLiteDatabase database) {
        // SQLite can add a NOT NULL column only when it has a default, which is also what every
        // existing geofence row receives: 0.
        database.execSQL("ALTER TABLE " + GeofenceTable.getTableName() + " ADD " + GeofenceTable.flagsColumn + " integer not null DEFAULT(0)");
    }

    /**
     * Recreated from SelectionTable.createTableSql, so the new table has the current columns but
     * no rows.
     */
    static void recreateSelectionTable(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE " + SelectionTable.tableName());
        database.execSQL(SelectionTable.createTableSql());
    }

    /**
     * Returns null only when content is null. split treats the splitter as a regular expression
     * and drops trailing empty parts, so "a!==!==" gives ["a"], and padding turns that into
     * ["a",""].
     */
    private static String splitToJsonArray(final String content,
                                           final String splitter,
                                           final boolean ensureArrayLength) {
        if (content != null) {
            final JSONArray jsonArray = new JSONArray();
            final String[] splitted = content.split(splitter);
            for (String split: splitted) {
                jsonArray.put(split);
            }
            if(ensureArrayLength) {
                while (jsonArray.length() < 2) {
                    jsonArray.put("");
                }
            }
            return jsonArray.toString();
        } else {
            return null;
        }
    }

    /**
     * Any JSONException, including a missing second element, becomes null, and the caller then
     * deletes the row.
     */
    private static String convertContentRow(final String oldValue) {
        if (oldValue != null) {
            try {
                JSONArray oldJson = new JSONArray(oldValue);
                final String content = splitToJsonArray(oldJson.getString(1), "±-±-±-", false);
                if (content != null) {
                    oldJson.put(1, content);
                    return oldJson.toString();
                }
                return null;
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private static void renameTempTable(final SQLiteDatabase database) {
        // The rename works only after the old geofence table has been dropped and its name is
        // free.
        database.execSQL("ALTER TABLE FEN_TEMP RENAME TO " + GeofenceTable.getTableName());
    }

    private static void dropGeofenceTable(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE " + GeofenceTable.getTableName());
    }

    private static void copyGeofenceRows(final SQLiteDatabase database) {
        // Copies each geofence column by name except the in and out counters, which are set to
        // empty text to satisfy the text not null types of the new table.
        database.execSQL("INSERT INTO FEN_TEMP ("
                + GeofenceTable.serverUniqueIdColumn + " , "
                + GeofenceTable.userUniqueIdColumn + " , "
                + GeofenceTable.groupColumn + " , "
                + GeofenceTable.additionalInfoColumn + " , "
                + GeofenceTable.typeColumn + " , "
                + GeofenceTable.latitudeColumn + " , "
                + GeofenceTable.longitudeColumn + " , "
                + GeofenceTable.pushRadiusColumn + " , "
                + GeofenceTable.nearRadiusColumn + " , "
                + GeofenceTable.inVerificationsCountColumn + " , "
                + GeofenceTable.inVerificationTimeColumn + " , "
                + GeofenceTable.outVerificationsCountColumn + " , "
                + GeofenceTable.outVerificationTimeColumn + " , "
                + GeofenceTable.inCounterColumn + " , "
                + GeofenceTable.outCounterColumn + " , "
                + GeofenceTable.intermediateCounterColumn + " , "
                + GeofenceTable.disposalColumn + " , "
                + GeofenceTable.selfDisposalDateColumn + " , "
                + GeofenceTable.triggerColumn + " , "
                + GeofenceTable.triggerDefaultColumn + " , "
                + GeofenceTable.receivedColumn + ") SELECT "
                + GeofenceTable.serverUniqueIdColumn + " , "
                + GeofenceTable.userUniqueIdColumn + " , "
                + GeofenceTable.groupColumn + " , "
                + GeofenceTable.additionalInfoColumn + " , "
                + GeofenceTable.typeColumn + " , "
                + GeofenceTable.latitudeColumn + " , "
                + GeofenceTable.longitudeColumn + " , "
                + GeofenceTable.pushRadiusColumn + " , "
                + GeofenceTable.nearRadiusColumn + " , "
                + GeofenceTable.inVerificationsCountColumn + " , "
                + GeofenceTable.inVerificationTimeColumn + " , "
                + GeofenceTable.outVerificationsCountColumn + " , "
                + GeofenceTable.outVerificationTimeColumn + " , " +
                "'' , '' , "
                + GeofenceTable.intermediateCounterColumn + " , "
                + GeofenceTable.disposalColumn + " , "
                + GeofenceTable.selfDisposalDateColumn + " , "
                + GeofenceTable.triggerColumn + " , "
                + GeofenceTable.triggerDefaultColumn + " , "
                + GeofenceTable.receivedColumn + " FROM "
                + GeofenceTable.getTableName());
    }

    private static void createTempGeofenceTable(final SQLiteDatabase database) {
        // If FEN_TEMP already exists it is kept as it is, together with any rows it holds, and the
        // copy then adds to those rows.
        database.execSQL("create table if not exists FEN_TEMP (" +
                GeofenceTable.idColumn() + " integer primary key autoincrement, " +
                GeofenceTable.serverUniqueIdColumn + " text not null, " +
                GeofenceTable.userUniqueIdColumn + " text not null, " +
                GeofenceTable.groupColumn + " text not null, " +
                GeofenceTable.additionalInfoColumn + " text not null, " +
                GeofenceTable.typeColumn + " integer not null, " +
                GeofenceTable.latitudeColumn + " float not null, " +
                GeofenceTable.longitudeColumn + " float not null, " +
                GeofenceTable.pushRadiusColumn + " float not null, " +
                GeofenceTable.nearRadiusColumn + " float not null, " +
                GeofenceTable.inVerificationsCountColumn + " integer not null, " +
                GeofenceTable.inVerificationTimeColumn + " integer not null, " +
                GeofenceTable.outVerificationsCountColumn + " integer not null, " +
                GeofenceTable.outVerificationTimeColumn + " integer not null, " +
                GeofenceTable.inCounterColumn + " text not null, " +
                GeofenceTable.outCounterColumn + " text not null, " +
                GeofenceTable.intermediateCounterColumn + " integer not null, " +
                GeofenceTable.disposalColumn + " integer not null, " +
                GeofenceTable.selfDisposalDateColumn + " integer not null, " +
                GeofenceTable.triggerColumn + " integer not null, " +
                GeofenceTable.triggerDefaultColumn + " integer not null, " +
                GeofenceTable.receivedColumn + " integer not null);");
    }

}
