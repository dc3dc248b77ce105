/*
 * Opens the database file KitLocateDatabase at schema version 14 and creates or upgrades its seven
 * tables through the SQLiteOpenHelper callbacks. onUpgrade chains DatabaseMigrations steps. Some
 * are gated by version ranges and others by probing for a missing column. onCreate runs again
 * during the upgrade and at its end to make any table a step dropped, and the version change is
 * then written to the statistics table.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import org.json.JSONArray;

public class LocateDatabaseHelper extends SQLiteOpenHelper {

    /**
     * IF EXISTS lets the full drop succeed even when some tables were never created.
     */
    private String dropTableSql(final String tableName) {
        return "DROP TABLE IF EXISTS " + tableName + ";";
    }

    public LocateDatabaseHelper(Context context) {
        // Raising this version number is what makes SQLiteOpenHelper call onUpgrade on an existing
        // database.
        super(context, "KitLocateDatabase", null, 14);
    }

    /**
     * Drops all seven tables. It is used for databases at version 1, whose data is discarded, and
     * the final onCreate rebuilds them empty.
     */
    public void dropAllTables(final SQLiteDatabase database) {
        database.execSQL(dropTableSql(GeofenceTable.getTableName()));
        database.execSQL(dropTableSql(StatisticsTable.getTableName()));
        database.execSQL(dropTableSql(LocationTable.tableName()));
        database.execSQL(dropTableSql(KeyValueTable.getTableName()));
        database.execSQL(dropTableSql(SettingsTable.tableName()));
        database.execSQL(dropTableSql(TurTable.getTableName()));
        database.execSQL(dropTableSql(SelectionTable.tableName()));
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(GeofenceTable.getCreateTableSql());
        db.execSQL(StatisticsTable.getCreateTableSql());
        db.execSQL(LocationTable.createTableSql());
        db.execSQL(KeyValueTable.getCreateTableSql());
        db.execSQL(SettingsTable.createTableSql());
        db.execSQL(TurTable.getCreateTableSql());
        db.execSQL(SelectionTable.createTableSql());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db,
                          final int oldVersion,
                          final int newVersion) {
        // When the versions are equal every step is skipped, but onCreate and the upgrade log
        // below still run.
        if (oldVersion != newVersion) {
            if (oldVersion == 1) {
                dropAllTables(db);
            } else {
                // Creates any table an older schema lacks before the steps below alter or query
                // it.
                onCreate(db);
                // For example, an upgrade from 6 to 14 skips this block and the version 5 block.
                // It then runs the settings probe, the version 7 split, the version 8 columns, the
                // version 9 and 10 steps, the tur rebuild, the column probes and finally the
                // version 14 rewrite.
                if (newVersion >= 3 && oldVersion < 3) {
                    db.execSQL(dropTableSql(GeofenceTable.getTableName()));
                    // The version 5 rebuild below copies from this table, so it is created again.
                    onCreate(db);
                }
                if (newVersion >= 5 && oldVersion < 5) {
                    DatabaseMigrations.rebuildGeofenceTable(db);
                    DatabaseMigrations.dropLocationTable(db);
                }
                // Decided by probing for the column rather than by version, so any database that
                // lacks the column gets it.
                if (DatabaseMigrations.isColumnMissing(db, SettingsTable.tableName(), "f_int_IsUserSettings")) {
                    DatabaseMigrations.addUserSettingsColumn(db);
                }
                if (newVersion >= 7 && oldVersion < 7) {
                    // Must come before the version 14 rewrite, which parses content as a JSON
                    // array and deletes any row that fails.
                    DatabaseMigrations.splitContentRows(db);
                }
                // Below version 5 the location table was dropped above; onCreate at the end makes it
                // again with these columns.
                if (newVersion >= 8 && oldVersion >= 5 && oldVersion < 8) {
                    DatabaseMigrations.addLocationNetworkColumns(db);
                }
                if (newVersion >= 9 && oldVersion < 9) {
                    DatabaseMigrations.migrateV9();
                }
                if (newVersion >= 10 && oldVersion < 10) {
                    DatabaseMigrations.migrateV10();
                }
                // Any one of these three conditions rebuilds both the tur and selection tables and
                // discards their rows.
                if (DatabaseMigrations.isColumnMissing(db, TurTable.getTableName(), TurTable.motionTimeColumn) ||
                        DatabaseMigrations.isColumnMissing(db, SelectionTable.tableName(), "f_int_motionTime") ||
                        (newVersion >= 11 && oldVersion < 11)) {
                    DatabaseMigrations.recreateTurTable(db);
                }
                if (DatabaseMigrations.isColumnMissing(db, GeofenceTable.getTableName(), GeofenceTable.flagsColumn)) {
                    DatabaseMigrations.addGeofenceFlagsColumn(db);
                }
                if (DatabaseMigrations.isColumnMissing(db, SelectionTable.tableName(), "f_int_Flags")) {
                    DatabaseMigrations.recreateSelectionTable(db);
                }
                if (newVersion >= 14 && oldVersion < 14) {
                    DatabaseMigrations.rewriteCustomContent(db);
                }
            }
        }
        // Runs on every path, including after the version 1 drop, to recreate any table that is
        // still missing.
        onCreate(db);
        // Runs after onCreate, so the statistics table exists even when every table was dropped.
        logUpgrade(db, oldVersion, newVersion);
    }

    // Records the version change as a custom statistics event.
    private void logUpgrade(final SQLiteDatabase database,
                            final int oldVersion,
                            final int newVersion) {
        // For an upgrade from 13 to 14 the content is ["ALERT_DB_UPGRADE","[\"13\",\"14\"]"]. It
        // holds only the tag and digits, so it contains no single quote and can be inlined into
        // the SQL text.
        JSONArray parameters = new JSONArray();
        parameters.put("ALERT_DB_UPGRADE");
        JSONArray alertList = new JSONArray();
        alertList.put(String.valueOf(oldVersion));
        alertList.put(String.valueOf(newVersion));
        parameters.put(alertList.toString());
        final String statement = "INSERT INTO " + StatisticsTable.getTableName() + " ("
                + "f_int_Type" + ", "
                + "f_txt_Content" + ", "
                + "f_txt_Date" + ") VALUES ("
                + EventType.CUSTOM.getCode() + ", '" + parameters.toString() + "', '"
                + GeoMath.toDisplayDate(new Date()) + "')";
        database.execSQL(statement);
    }

}
