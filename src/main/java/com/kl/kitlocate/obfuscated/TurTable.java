/*
 * Maps ActivityFlags records to rows of the tur table, where each row stores location flags and
 * motion flags, each paired with a time. The overrides supply the table name, the column list and
 * the row conversions to inherited DatabaseTable methods.
 */
package com.kl.kitlocate.obfuscated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class TurTable extends DatabaseTable<ActivityFlags> implements RecordStore {

    private final static String locationFlagsColumn = "f_int_locationFlags";
    private final static String locationTimeColumn = "f_int_locationTime";
    private final static String motionFlagsColumn = "f_int_motionFlags";
    /**
     * Package-visible because LocateDatabaseHelper probes for this column during upgrades.
     */
    static final String motionTimeColumn = "f_int_motionTime";

    public static String getIdColumn() {
        return "_id";
    }

    public static String getTableName() {
        return "KitLocateTurTable";
    }

    public static String getCreateTableSql() {
        // All four data columns are not null, so every insert has to supply them.
        return "create table if not exists " + getTableName() + " (" + idColumnSql(false) +
                locationFlagsColumn + " integer not null, " +
                locationTimeColumn + " integer not null, " +
                motionFlagsColumn + " integer not null, " +
                motionTimeColumn + " integer not null);";
    }

    @Override
    public boolean insertRecord(final Context context, final ActivityFlags record) {
        // A result of -1 counts as failure, and any other value means a row was written.
        return insertRecord(context, getTableName(), record) != -1L;
    }

    @Override
    public ActivityFlags findRecord(final Context context, final long recordId) {
        return findById(context, getTableName(), recordId);
    }

    @Override
    protected String[] columnNames() {
        return new String[] {getIdColumn(), locationFlagsColumn, locationTimeColumn,
                motionFlagsColumn, motionTimeColumn};
    }

    protected ActivityFlags fromCursor(final Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so the
        // query must select every name in columnNames().
        return new ActivityFlags(
                cursor.getLong(cursor.getColumnIndexOrThrow(getIdColumn())),
                cursor.getInt(cursor.getColumnIndexOrThrow(locationFlagsColumn)),
                cursor.getLong(cursor.getColumnIndexOrThrow(locationTimeColumn)),
                cursor.getInt(cursor.getColumnIndexOrThrow(motionFlagsColumn)),
                cursor.getLong(cursor.getColumnIndexOrThrow(motionTimeColumn))
        );
    }

    @Override
    protected ContentValues toValues(final ActivityFlags entity) {
        final ContentValues cv = new ContentValues();
        // The entity's own id is written too, so an insert stores that id rather than leaving the
        // table to choose one.
        cv.put(getIdColumn(), entity.getId());
        cv.put(locationFlagsColumn, entity.locationFlags);
        cv.put(locationTimeColumn, entity.locationTime);
        cv.put(motionFlagsColumn, entity.motionFlags);
        cv.put(motionTimeColumn, entity.motionTime);
        return cv;
    }

    @Override
    protected ActivityFlags readRow(final Cursor cursor) {
        return fromCursor(cursor);
    }

}
