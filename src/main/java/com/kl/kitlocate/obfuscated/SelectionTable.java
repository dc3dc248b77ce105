/*
 * Maps SelectionRecord objects to rows of an SQLite table through the generic table base,
 * supplying its schema, column list, row reader and value mapper. Reads go through the base query
 * methods, which call readRow once per row, and writes go through the base insertRecord using
 * toValues.
 */
package com.kl.kitlocate.obfuscated;

import android.content.ContentValues;
import android.database.Cursor;

public class SelectionTable extends DatabaseTable<SelectionRecord>
        implements SelectionTableApi {
    public static String tableName() {
        return "KitLocateSelTable";
    }

    /**
     * Here the id autoincrements, so SQLite assigns ids. The last four columns allow NULL, while
     * all others are not null.
     */
    public static String createTableSql() {
        return "create table if not exists " + tableName() + " ("
                + idColumnSql(true) + "f_txt_AppID" + " text not null, "
                + "f_txt_PackageName" + " text not null, "
                + "f_txt_SdkVersion" + " text not null, "
                + "f_int_Flags" + " integer not null, "
                + "f_int_ClientScore" + " integer not null, "
                + "f_int_ServerScore" + " integer not null, "
                + "f_int_locationFlags" + " integer, "
                + "f_int_locationTime" + " integer, "
                + "f_int_motionFlags" + " integer, "
                + "f_int_motionTime" + " integer" + ");";
    }

    @Override
    protected String[] columnNames() {
        return new String[] { idColumn(), "f_txt_AppID", "f_txt_PackageName",
                "f_txt_SdkVersion", "f_int_Flags",
                "f_int_ClientScore", "f_int_ServerScore",
                "f_int_locationFlags", "f_int_locationTime",
                "f_int_motionFlags", "f_int_motionTime" };
    }

    /**
     * The location and motion columns are grouped into an ActivityFlags object passed as the last
     * constructor argument; the other values go to SelectionRecord in column order.
     */
    protected SelectionRecord readRecord(Cursor result) {
        return new SelectionRecord(
                result.getLong(result.getColumnIndexOrThrow(idColumn())),
                result.getString(result.getColumnIndexOrThrow("f_txt_AppID")),
                result.getString(result.getColumnIndexOrThrow("f_txt_PackageName")),
                result.getString(result.getColumnIndexOrThrow("f_txt_SdkVersion")),
                result.getInt(result.getColumnIndexOrThrow("f_int_Flags")),
                result.getInt(result.getColumnIndexOrThrow("f_int_ClientScore")),
                result.getInt(result.getColumnIndex("f_int_ServerScore")),
                new ActivityFlags(
                        result.getInt(result.getColumnIndexOrThrow("f_int_locationFlags")),
                        result.getLong(result.getColumnIndexOrThrow("f_int_locationTime")),
                        result.getInt(result.getColumnIndexOrThrow("f_int_motionFlags")),
                        result.getLong(result.getColumnIndexOrThrow("f_int_motionTime"))));
    }

    @Override
    protected ContentValues toValues(SelectionRecord record) {
        ContentValues values = new ContentValues();
        // No id is put, so the replace in insertRecord adds a new row with an id from SQLite
        // instead of overwriting an existing one.
        values.put("f_txt_AppID", record.appId);
        values.put("f_txt_PackageName", record.packageName);
        values.put("f_txt_SdkVersion", record.sdkVersion);
        values.put("f_int_Flags", Integer.valueOf(record.flags));
        values.put("f_int_ClientScore", Integer.valueOf(record.clientScore));
        values.put("f_int_ServerScore", Integer.valueOf(record.serverScore));
        values.put("f_int_locationFlags", Integer.valueOf(record.locationFlags));
        values.put("f_int_locationTime", Long.valueOf(record.locationTime));
        values.put("f_int_motionFlags", Integer.valueOf(record.motionFlags));
        values.put("f_int_motionTime", Long.valueOf(record.motionTime));
        return values;
    }

    @Override
    protected SelectionRecord readRow(Cursor cursor) {
        return this.readRecord(cursor);
    }
}
