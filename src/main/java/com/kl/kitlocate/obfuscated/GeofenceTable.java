/*
 * Persists geofence records in one SQLite table and answers location queries against it. Inserts
 * and updates first resolve the record's id, by a stored id, a server id or a received value with
 * a user id, and then go through saveRecord. saveRecord inserts a new row or writes only the
 * columns whose change flags are set, then clears those flags. Saving a changed radius, or
 * deleting rows through deleteWhere, recomputes the stored minimum and maximum push and near
 * radius preferences. findReachedGeofences and findActiveGeofences read those preferences back to
 * size the box for the fullSelection query. Each database access opens and closes the shared
 * reader or writer under a tag.
 */
package com.kl.kitlocate.obfuscated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;

public class GeofenceTable extends DatabaseTable<GeofenceRecord> implements GeofenceStore {
    /**
     * Column names used by both the create statement and every query, so renaming one changes the
     * schema; since the table is created with "if not exists", an existing table keeps its old
     * column names. The prefix of each name matches the SQL type given to it in getCreateTableSql.
     */
    public static String typeColumn = "f_int_Type";
    public static String inVerificationsCountColumn = "f_int_InVerificationsCounter";
    public static String inVerificationTimeColumn = "f_int_InVerificationTimeInSeconds";
    public static String outVerificationsCountColumn = "f_int_OutVerificationsCounter";
    public static String outVerificationTimeColumn = "f_int_OutVerificationTimeInSeconds";
    public static String inCounterColumn = "f_txt_InCounter";
    public static String outCounterColumn = "f_txt_OutCounter";
    public static String intermediateCounterColumn = "f_int_IntermediateCounter";
    public static String disposalColumn = "f_int_Disposal";
    public static String selfDisposalDateColumn = "f_int_DateForSelfDisposal";
    public static String triggerColumn = "f_int_Trigger";
    public static String triggerDefaultColumn = "f_int_TriggerDefaultValue";
    public static String receivedColumn = "f_int_Received";
    public static String flagsColumn = "f_int_Flags";


    public static String serverUniqueIdColumn = "f_txt_ServerUniqueID";
    public static String userUniqueIdColumn = "f_txt_UserUniqueID";
    public static String groupColumn = "f_txt_Group";
    public static String additionalInfoColumn = "f_txt_AdditionalInfo";


    public static String latitudeColumn = "f_flt_Latitude";
    public static String longitudeColumn = "f_flt_Longitude";
    public static String pushRadiusColumn = "f_flt_RadiusPushInMeters";
    public static String nearRadiusColumn = "f_flt_RadiusNearInMeters";

    /**
     * Inclusive box filter with four placeholders, bound in the order min latitude, max latitude,
     * min longitude, max longitude; findGeofencesNear uses it alone and it is also the first
     * branch of fullSelection.
     */
    private static final String boundsSelection =
            latitudeColumn + " >= ? AND " + latitudeColumn + " <= ? AND " + longitudeColumn + " >= ? AND " + longitudeColumn + " <= ? ";
    /**
     * Three OR-ed branches with 23 placeholders in all. The first is inside the outer box and the
     * type is IN or OUT with the listed out counter and trigger tests. The second is outside the
     * inner box with the matching in counter tests. The third matches on disposal or a self
     * disposal date range. The arguments in findInRadiusRange must keep this order: 4 + 6, then 4
     * + 6, then 3.
     */
    private static final String fullSelection = "((" + boundsSelection + ")" + " AND " +
            "(" +
            buildCondition(typeColumn, outCounterColumn, " != ", triggerColumn, " != ") +
            " OR " +
            buildCondition(typeColumn, outCounterColumn, " != ", triggerColumn, " = ") +
            ")" +
            ")" +
            " OR " +
            "(" +
            "(" +
            "(" + latitudeColumn + " < ? OR " + latitudeColumn + " > ? OR " + longitudeColumn + " < ? OR " + longitudeColumn + " > ? " +
            ")" +
            ")" +
            " AND " +
            "(" +
            buildCondition(typeColumn, inCounterColumn, " != ", triggerColumn, " = ") +
            " OR " +
            buildCondition(typeColumn, inCounterColumn, " != ", triggerColumn, " != ") +
            ")" +
            ")" +
            " OR " +
            "(" +
            disposalColumn + " = ? OR " + "(" + selfDisposalDateColumn + "<= ? AND " + selfDisposalDateColumn + ">= ?" + ")" +
            ")";

    /**
     * Fixed table name shared by the create statement and every query, update and delete below.
     */
    public static String getTableName() {
        return "KitLocatePoiTable";
    }

    /**
     * Builds the create statement. The column order here puts received before flags, unlike
     * columnNames; this is harmless because readGeofence looks columns up by name.
     */
    public static String getCreateTableSql() {
        StringBuilder s = new StringBuilder();
        s.append("create table if not exists ").append(getTableName()).append(" (");
        s.append(idColumnSql(true));
        s.append(serverUniqueIdColumn).append(" text not null, ");
        s.append(userUniqueIdColumn).append(" text not null, ");
        s.append(groupColumn).append(" text not null, ");
        s.append(additionalInfoColumn).append(" text not null, ");
        s.append(typeColumn).append(" integer not null, ");
        s.append(latitudeColumn).append(" float not null, ");
        s.append(longitudeColumn).append(" float not null, ");
        s.append(pushRadiusColumn).append(" float not null, ");
        s.append(nearRadiusColumn).append(" float not null, ");
        s.append(inVerificationsCountColumn).append(" integer not null, ");
        s.append(inVerificationTimeColumn).append(" integer not null, ");
        s.append(outVerificationsCountColumn).append(" integer not null, ");
        s.append(outVerificationTimeColumn).append(" integer not null, ");
        s.append(inCounterColumn).append(" text not null, ");
        s.append(outCounterColumn).append(" text not null, ");
        s.append(intermediateCounterColumn).append(" integer not null, ");
        s.append(disposalColumn).append(" integer not null, ");
        s.append(selfDisposalDateColumn).append(" integer not null, ");
        s.append(triggerColumn).append(" integer not null, ");
        s.append(triggerDefaultColumn).append(" integer not null, ");
        s.append(flagsColumn).append(" integer not null, ");
        s.append(receivedColumn).append(" integer not null");
        s.append(");");
        return s.toString();
    }


    /**
     * Projection passed to the geofence queries in this file. Every name listed here must exist in
     * getCreateTableSql, or the query fails.
     */
    @Override
    public String[] columnNames() {
        return new String[]{idColumn(), serverUniqueIdColumn, userUniqueIdColumn, groupColumn, additionalInfoColumn, typeColumn, latitudeColumn, longitudeColumn, pushRadiusColumn, nearRadiusColumn,
                inVerificationsCountColumn, inVerificationTimeColumn, outVerificationsCountColumn, outVerificationTimeColumn, inCounterColumn, outCounterColumn, intermediateCounterColumn,
                disposalColumn, selfDisposalDateColumn, triggerColumn, triggerDefaultColumn, receivedColumn, flagsColumn};
    }

    /**
     * Rebuilds a record from the cursor's current row by looking up each column by name. The
     * argument order must match the GeofenceRecord constructor, so a new column needs an entry
     * here, in toContentValues, in columnNames and in the create statement.
     */
    public GeofenceRecord readGeofence(Cursor c) {
        return new GeofenceRecord(c.getLong(c.getColumnIndexOrThrow(idColumn())),
                c.getString(c.getColumnIndexOrThrow(serverUniqueIdColumn)),
                c.getString(c.getColumnIndexOrThrow(userUniqueIdColumn)),
                c.getString(c.getColumnIndexOrThrow(groupColumn)),
                c.getString(c.getColumnIndexOrThrow(additionalInfoColumn)),
                c.getInt(c.getColumnIndex(typeColumn)),
                c.getFloat(c.getColumnIndexOrThrow(latitudeColumn)),
                c.getFloat(c.getColumnIndexOrThrow(longitudeColumn)),
                c.getFloat(c.getColumnIndexOrThrow(pushRadiusColumn)),
                c.getFloat(c.getColumnIndexOrThrow(nearRadiusColumn)),
                c.getInt(c.getColumnIndexOrThrow(inVerificationsCountColumn)),
                c.getInt(c.getColumnIndexOrThrow(inVerificationTimeColumn)),
                c.getInt(c.getColumnIndexOrThrow(outVerificationsCountColumn)),
                c.getInt(c.getColumnIndexOrThrow(outVerificationTimeColumn)),
                c.getString(c.getColumnIndexOrThrow(inCounterColumn)),
                c.getString(c.getColumnIndexOrThrow(outCounterColumn)),
                c.getLong(c.getColumnIndexOrThrow(intermediateCounterColumn)),
                c.getInt(c.getColumnIndexOrThrow(disposalColumn)),
                c.getLong(c.getColumnIndexOrThrow(selfDisposalDateColumn)),
                c.getInt(c.getColumnIndex(triggerColumn)),
                c.getInt(c.getColumnIndex(triggerDefaultColumn)),
                c.getInt(c.getColumnIndex(flagsColumn)),
                c.getInt(c.getColumnIndex(receivedColumn)));
    }

    /**
     * Full mapping with every column present, as used for inserts through toValues.
     */
    public ContentValues toContentValues(GeofenceRecord geofenceRecord) {
        return toContentValues(true, geofenceRecord);
    }

    /**
     * With includeAll false, only columns whose change flags are set are included, so a record
     * with no pending changes yields empty values, which saveRecord treats as nothing to write.
     */
    public ContentValues toContentValues(boolean includeAll, GeofenceRecord geofenceRecord) {
        ContentValues entryValues = new ContentValues();
        // Each column is written only when includeAll is set or its field is flagged changed.
        // Any change to this mapping must be matched in readGeofence.
        if (includeAll || geofenceRecord.isServerUniqueIdChanged()) {
            entryValues.put(serverUniqueIdColumn, geofenceRecord.getServerUniqueId());
        }
        if (includeAll || geofenceRecord.isUserUniqueIdChanged()) {
            entryValues.put(userUniqueIdColumn, geofenceRecord.getUserUniqueId());
        }
        if (includeAll || geofenceRecord.isGroupChanged()) {
            entryValues.put(groupColumn, geofenceRecord.getGroup());
        }
        if (includeAll || geofenceRecord.isInCounterChanged()) {
            entryValues.put(inCounterColumn, geofenceRecord.getInCounter());
        }
        if (includeAll || geofenceRecord.isOutCounterChanged()) {
            entryValues.put(outCounterColumn, geofenceRecord.getOutCounter());
        }
        if (includeAll || geofenceRecord.isAdditionalInfoChanged()) {
            entryValues.put(additionalInfoColumn, geofenceRecord.getAdditionalInfo());
        }
        if (includeAll || geofenceRecord.isChanged()) {
            entryValues.put(typeColumn, geofenceRecord.getType());
        }
        if (includeAll || geofenceRecord.isLatitudeChanged()) {
            entryValues.put(latitudeColumn, geofenceRecord.getLatitude());
        }
        if (includeAll || geofenceRecord.isLongitudeChanged()) {
            entryValues.put(longitudeColumn, geofenceRecord.getLongitude());
        }
        if (includeAll || geofenceRecord.isPushRadiusChanged()) {
            entryValues.put(pushRadiusColumn, geofenceRecord.getPushRadius());
        }
        if (includeAll || geofenceRecord.isNearRadiusChanged()) {
            entryValues.put(nearRadiusColumn, geofenceRecord.getNearRadius());
        }

        if (includeAll || geofenceRecord.isInVerificationsCountChanged()) {
            entryValues.put(inVerificationsCountColumn, geofenceRecord.getInVerificationsCount());
        }
        if (includeAll || geofenceRecord.isInVerificationTimeChanged()) {
            entryValues.put(inVerificationTimeColumn, geofenceRecord.getInVerificationTime());
        }
        if (includeAll || geofenceRecord.isOutVerificationsCountChanged()) {
            entryValues.put(outVerificationsCountColumn, geofenceRecord.getOutVerificationsCount());
        }
        if (includeAll || geofenceRecord.isOutVerificationTimeChanged()) {
            entryValues.put(outVerificationTimeColumn, geofenceRecord.getOutVerificationTime());
        }
        if (includeAll || geofenceRecord.isIntermediateCounterChanged()) {
            entryValues.put(intermediateCounterColumn, geofenceRecord.getIntermediateCounter());
        }
        if (includeAll || geofenceRecord.isDisposalChanged()) {
            entryValues.put(disposalColumn, geofenceRecord.getDisposal());
        }
        if (includeAll || geofenceRecord.isSelfDisposalDateChanged()) {
            entryValues.put(selfDisposalDateColumn, geofenceRecord.getSelfDisposalDate());
        }
        if (includeAll || geofenceRecord.isTriggerChanged()) {
            entryValues.put(triggerColumn, geofenceRecord.getTrigger());
        }
        if (includeAll || geofenceRecord.isReceivedChanged()) {
            entryValues.put(receivedColumn, geofenceRecord.getReceived());
        }
        if (includeAll || geofenceRecord.isTriggerDefaultChanged()) {
            entryValues.put(triggerDefaultColumn, geofenceRecord.getTriggerDefault());
        }
        if (includeAll || geofenceRecord.isFlagsChanged()) {
            entryValues.put(flagsColumn, geofenceRecord.getFlags());
        }
        return entryValues;
    }

    /**
     * Inserts or updates a geofence record into the specified table.
     *
     * @param context            Context
     * @param geofenceRecord     the {@link GeofenceRecord} to be saved
     * @return the id of the updated or inserted
     * {@link GeofenceRecord}
     */
    protected long saveRecord(final Context context, final String tableName, final GeofenceRecord geofenceRecord) {
        // An id of -1 marks a record with no stored row. The insert calls super so it does not
        // re-enter the insertRecord override of this class, which calls back into saveRecord. Its
        // return value is ignored; the id returned below is whatever the record holds afterward,
        // or -1 when the update failed.
        boolean failed = false;
        // A record with no stored row is inserted. Its change flags are then cleared below only if
        // the insert left the record with an id other than -1.
        if (geofenceRecord.getId() == -1L) {
            super.insertRecord(context, tableName, geofenceRecord);
        } else {
            try {
                // Partial update: only the changed columns are written, so unflagged columns keep
                // their stored values even if the record object differs.
                ContentValues values = toContentValues(false, geofenceRecord);
                // No flagged changes means no database access at all; the record keeps its id and
                // its flags are still cleared below.
                if (values.size() > 0) {
                    DatabaseManager.getWriter().open(context, "FENInsert");
                    try {
                        // Matches the row by id. The id is passed as a bound argument rather than
                        // concatenated into the SQL.
                        int updateCount =
                                DatabaseManager.getWriter().getDatabase().update(getTableName(), values, equalityCondition(idColumn(), true), new String[]{String.valueOf(geofenceRecord.getId())});

                        // Zero rows updated means the stored row no longer exists; setting the id
                        // to -1 makes the method return -1 and leaves the flags set, so a later
                        // save through insertGeofence or updateGeofence inserts the record again.
                        if (updateCount == 0) {
                            geofenceRecord.setId(-1L);
                        } else if (updateCount > 1) {
                            DatabaseManager.getWriter().onError(context, "499", null);
                        }
                    } catch (Exception e) {
                        DatabaseManager.getWriter().onError(context, "478", e);
                        failed = true;
                    }
                    // The close runs after the inner catch, so the writer is released even when
                    // the update throws; only an exception from toContentValues or open skips it.
                    DatabaseManager.getWriter().close("FENInsert");
                }
            } catch (Exception e) {
                DatabaseManager.getWriter().onError(context, "473", e);
                failed = true;
            }
        }
        // The radius check must run before setAllChanged(false), which clears the flags it reads.
        // Flags are cleared only when the record has an id and its update did not fail, so a
        // failed update keeps its changes pending.
        if (!failed && geofenceRecord.getId() != -1L) {
            if (geofenceRecord.isPushRadiusChanged() || geofenceRecord.isNearRadiusChanged()) {
                refreshRadiusSettings(context);
            }
            geofenceRecord.setAllChanged(false);
        }
        // Returns -1 both for a thrown failure and for a vanished row. The insert path returns
        // whatever id the record holds after the insert.
        return failed ? -1L : geofenceRecord.getId();
    }

    /**
     * Saves the geofence record again if it is still stored in the table.
     *
     * @param context            Context
     * @param geofenceRecord     the {@link GeofenceRecord} to be saved
     * @return false if saving a stored record failed, true otherwise.
     */
    @Override
    public boolean saveStoredGeofence(final Context context, final GeofenceRecord geofenceRecord) {
        // A null record counts as success here, while insertGeofence and updateGeofence return -1
        // for null.
        if (geofenceRecord == null)
            return true;

        // Verifies that a non -1 id still has a stored row. If the row is gone, the id becomes -1
        // and the record is not re-inserted.
        if (geofenceRecord.getId() != -1L) {
            GeofenceRecord record = findGeofenceById(context, geofenceRecord.getId());
            if (record != null)
                geofenceRecord.setId(record.getId());
            else
                geofenceRecord.setId(-1L);
        }

        // Returns true for a record that is no longer stored, and returns false only when saving a
        // stored record fails.
        if (geofenceRecord.getId() == -1L || saveRecord(context, getTableName(), geofenceRecord) != -1L) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the record.
     *
     * @param context            Context
     * @param geofenceRecord
     */
    @Override
    public boolean deleteGeofence(final Context context, final GeofenceRecord geofenceRecord) {
        // Deletion goes through the base deleteRecord, not the deleteWhere override below.
        boolean deleted = deleteRecord(context, getTableName(), geofenceRecord);
        // The deleted geofence is no longer stored, so a second removal of it fails.
        if (deleted) {
            geofenceRecord.setId(-1L);
        }
        return deleted;
    }


    /**
     * Every bulk delete through this path, including deleteReceivedGeofences, recomputes the
     * radius preferences when at least one row went away, so the limits stop counting the removed
     * geofences.
     */
    @Override
    protected int deleteWhere(final Context context, final String tableName, final String whereClause, final String[] whereArgs) {
        int count = super.deleteWhere(context, tableName, whereClause, whereArgs);
        if (count > 0)
            refreshRadiusSettings(context);
        return count;
    }

    /**
     * Inserts or updates a geofence record into the table
     *
     * @param context        Context
     * @param geofenceRecord the {@link GeofenceRecord} to be saved
     * @return the id of the updated or inserted
     * {@link GeofenceRecord}
     */
    @Override
    public long updateGeofence(final Context context, final GeofenceRecord geofenceRecord) {
        if (geofenceRecord == null)
            return -1L;

        // A new record is matched to an existing row by received value and user id, so a repeated
        // update from the same source overwrites that row instead of adding a second one.
        if (geofenceRecord.getId() == -1L) {
            if (geofenceRecord.getUserUniqueId() != null && !geofenceRecord.getUserUniqueId().equalsIgnoreCase("")) {
                // This finds the stored row with the same received value and user id. A null or
                // empty user id skips the lookup, and the record is inserted as new. Only a single match is
                // adopted.
                GeofenceRecord record = findGeofenceByUserId(context, geofenceRecord.getReceived(), geofenceRecord.getUserUniqueId());
                if (record != null)
                    geofenceRecord.setId(record.getId());
            }
        } else {
            // A stale id is reset to -1 so that saveRecord inserts the record instead of updating
            // nothing.
            GeofenceRecord record = findGeofenceById(context, geofenceRecord.getId());
            if (record != null)
                geofenceRecord.setId(record.getId());
            else
                geofenceRecord.setId(-1L);
        }
        // Returns the stored id, or -1 on failure; see saveRecord.
        return saveRecord(context, getTableName(), geofenceRecord);
    }

    /**
     * Resets the in, out and intermediate counters of the stored geofences.
     *
     * @param context            Context
     * @return  true if success
     */
    @Override
    public boolean resetCounters(final Context context) {
        // Stays true unless an exception is caught; the row counts of the three updates are not
        // checked.
        boolean result = true;
        try {
            // Three separate value sets are used, one per column, so each update changes a single
            // column, chosen by its own equalityCondition filter against that column's reset
            // value.
            ContentValues entryValues = new ContentValues();
            entryValues.put(inCounterColumn, "");
            ContentValues entryValues2 = new ContentValues();
            entryValues2.put(outCounterColumn, "");
            ContentValues entryValues3 = new ContentValues();
            entryValues3.put(intermediateCounterColumn, -1);
            DatabaseManager.getWriter().open(context, "FENReset");
            try {
                // The updates run in order inside one try block, so an exception in the first
                // skips the other two, and the writer is still closed afterwards.
                DatabaseManager.getWriter().getDatabase().update(getTableName(), entryValues, equalityCondition(inCounterColumn, false), new String[]{""});
                DatabaseManager.getWriter().getDatabase().update(getTableName(), entryValues2, equalityCondition(outCounterColumn, false), new String[]{""});
                DatabaseManager.getWriter().getDatabase().update(getTableName(), entryValues3, equalityCondition(intermediateCounterColumn, false), new String[]{String.valueOf(-1)});
            } catch (Exception e) {
                DatabaseManager.getWriter().onError(context, "n1", e);
                result = false;
            }
            DatabaseManager.getWriter().close("FENReset");
        } catch (Exception e) {
            DatabaseManager.getWriter().onError(context, "n2", e);
            result = false;
        }
        return result;
    }

    /**
     * Inserts or updates a geofence record into the table
     *
     * @param context            Context
     * @param geofenceRecord     the {@link GeofenceRecord} to be saved
     * @return the id of the updated or inserted
     * {@link GeofenceRecord}
     */
    @Override
    public long insertGeofence(final Context context, final GeofenceRecord geofenceRecord) {
        if (geofenceRecord == null)
            return -1L;

        // Same id resolution as updateGeofence, except that a new record is matched on its server
        // id instead of received value and user id.
        if (geofenceRecord.getId() == -1L) {
            if (geofenceRecord.getServerUniqueId() != null && !geofenceRecord.getServerUniqueId().equalsIgnoreCase("")) {
                // Same as updateGeofence, but keyed on the server id column alone. A null or empty server id
                // always inserts.
                GeofenceRecord record = findGeofenceByServerId(context, geofenceRecord.getServerUniqueId());
                if (record != null)
                    geofenceRecord.setId(record.getId());
            }
        } else {
            GeofenceRecord record = findGeofenceById(context, geofenceRecord.getId());
            if (record != null)
                geofenceRecord.setId(record.getId());
            else
                geofenceRecord.setId(-1L);
        }
        // Shares saveRecord with updateGeofence, so both methods differ only in how an unsaved
        // record finds an existing row.
        return saveRecord(context, getTableName(), geofenceRecord);
    }

    /**
     * Recomputes the maximum and minimum preferences for the push radius and the near radius,
     * using a fixed offset of 20. Each call queries the table four times per column. It is called
     * after a save that changes a radius and after deleteWhere removes rows.
     */
    private void refreshRadiusSettings(final Context context) {
        updateRadiusSetting(context, pushRadiusColumn, KLGeofence.getRadiusDefault(),
                ManagerRegistry.getInstance().getConfigStore().getFloatConfig(context, KLConstants.PUSH_RADIUS_SETTING), KLConstants.PUSH_RADIUS_MAX_FLAG,
                KLConstants.PUSH_RADIUS_MIN_FLAG, 20);
        updateRadiusSetting(context, nearRadiusColumn, KLGeofence.getRadiusDefault(),
                ManagerRegistry.getInstance().getConfigStore().getFloatConfig(context, KLConstants.NEAR_RADIUS_SETTING), KLConstants.NEAR_RADIUS_MAX_FLAG,
                KLConstants.NEAR_RADIUS_MIN_FLAG, 20);
    }

    /**
     * Counts rows selected by equalityCondition(columnName, true) against the default radius, then
     * takes the max and min of the column over rows selected by the false form. A positive count
     * pulls previousDelta into both extremes. Example: selected radii 50 and 150, a positive count
     * and a configured value of 200 give max 200, stored as 220, and min 50, stored as 30. A
     * negative result removes the preference key instead.
     */
    private void updateRadiusSetting(final Context context, final String columnName, final float currentDelta, final float previousDelta,
                                     final ConfigKey<Float> maxFlag, final ConfigKey<Float> minFlag, final float alphaOffset) {
        try {
            String[] selectionArgs = new String[]{String.valueOf(currentDelta)};
            // Also used as the fallback value for selectFirstValue, so an empty selection yields
            // the default radius rather than an empty string.
            String defaultMaxValue = String.valueOf(KLGeofence.getRadiusDefault());
            long modifiedCount =
                    countRows(context, getTableName(), equalityCondition(columnName, true), selectionArgs);
            String maxValueTxt = selectFirstValue(context, getTableName(), "max", columnName,
                    equalityCondition(columnName, false), selectionArgs, defaultMaxValue);

            if (maxValueTxt != null && !maxValueTxt.equalsIgnoreCase("")) {
                // Float.valueOf can throw on text that is not a number. The outer catch then
                // reports the error and skips the minimum update too.
                float newMaxValue = Float.valueOf(maxValueTxt);
                if (modifiedCount > 0)
                    newMaxValue = Math.max(newMaxValue, previousDelta);
                if (newMaxValue >= 0.0F)
                    ManagerRegistry.getInstance().getPreferenceStore().setFloatPref(context, maxFlag, newMaxValue + alphaOffset);
                else
                    ManagerRegistry.getInstance().getPreferenceStore().removeKey(context, maxFlag);
            }

            String minValueTxt = selectFirstValue(context, getTableName(), "min", columnName,
                    equalityCondition(columnName, false), selectionArgs, defaultMaxValue);

            if (minValueTxt != null && !minValueTxt.equalsIgnoreCase("")) {
                float newMinValue = Float.valueOf(minValueTxt);
                if (modifiedCount > 0)
                    newMinValue = Math.min(newMinValue, previousDelta);
                if (newMinValue >= 0.0F) {
                    // The minimum is widened by the offset but clamped at zero: a minimum of 10
                    // gives max(0, 10 - 20) = 0.
                    newMinValue = Math.max(0.0F, newMinValue - alphaOffset);
                    ManagerRegistry.getInstance().getPreferenceStore().setFloatPref(context, minFlag, newMinValue);
                } else
                    ManagerRegistry.getInstance().getPreferenceStore().removeKey(context, minFlag);
            }

        } catch (Exception e) {
            DatabaseManager.getWriter().onError(context, "55", e);
        }
    }

    /**
     * Produces a three-placeholder clause. For example buildCondition("t", "o", " != ", "g", " =
     * ") yields "(t = ? AND (o != ? OR g = ?))", bound as type, counter value, trigger value.
     */
    private static String buildCondition(final String columnName, final String bigColumn, final String bigTestSymbol, final String smallColumn,
                                         final String smallTestSymbol) {
        return "(" +
                columnName + " = ?" + " AND " +
                "(" +
                bigColumn + bigTestSymbol + "?" +
                " OR " +
                smallColumn + smallTestSymbol + "?" +
                "))";
    }

    /**
     * Returns the number of geofence records with the specified received value
     *
     * @param context
     * @param received
     * @return the count
     */
    @Override
    public long countReceivedGeofences(final Context context, final int received) {
        // Counts rows whose received column matches the value, passed as its string form.
        return countRows(context, getTableName(), equalityCondition(receivedColumn, true),
                new String[]{String.valueOf(received)});
    }


    /**
     * Returns the number of records in the Geofence table
     *
     * @param context
     * @return the count
     */
    @Override
    public long getGeofenceCount(final Context context) {
        // Null selection and arguments count every row.
        return countRows(context, getTableName(), null, null);
    }

    /**
     * Deletes the geofence records with the specified received value
     *
     * @param context Context
     * @param received
     * @return the number of deleted records
     */
    @Override
    public int deleteReceivedGeofences(final Context context, final int received) {
        // Routes through the deleteWhere override, so the radius preferences are refreshed when
        // any row is deleted.
        return deleteWhere(context, getTableName(), equalityCondition(receivedColumn, true),
                new String[]{String.valueOf(received)});
    }

    /**
     * Reads all {@link GeofenceRecord}s from the database.
     *
     * @param context Context
     * @return the list of {@link GeofenceRecord}s
     */
    @Override
    public ArrayList<GeofenceRecord> loadAllGeofences(final Context context) {
        // Null columns and values select every row; the result is returned as the base query
        // builds it.
        ArrayList<GeofenceRecord> entries = queryRecordsByColumns(context, getTableName(),
                null, null, null);
        return entries;
    }

    /**
     * find the {@link GeofenceRecord} which has the specified received value and user id
     *
     * @param context            Context
     * @param received
     * @param uniqueID
     * @return  the geofence found, null otherwise
     */
    @Override
    public GeofenceRecord findGeofenceByUserId(final Context context, final int received, final String uniqueID) {
        // Filters on received and user id together; the two arrays are paired by position.
        ArrayList<GeofenceRecord> entries = queryRecordsByColumns(context, getTableName(),
                new String[]{receivedColumn, userUniqueIdColumn},
                new String[]{String.valueOf(received), uniqueID}, null);
        // Zero or several matches both give null, so updateGeofence then inserts a new row.
        return (entries != null && entries.size() == 1 ? entries.get(0) : null);
    }

    /**
     * find the {@link GeofenceRecord} which has the specified server id
     *
     * @param context            Context
     * @param serverId
     * @return the geofence found, null otherwise
     */
    @Override
    public GeofenceRecord findGeofenceByServerId(final Context context, final String serverId) {
        ArrayList<GeofenceRecord> entries = queryRecordsByColumns(context, getTableName(),
                new String[]{serverUniqueIdColumn}, new String[]{serverId}, null);
        // Duplicate server ids give null, which makes insertGeofence insert another row.
        return (entries != null && entries.size() == 1 ? entries.get(0) : null);
    }

    /**
     * Retrieves the {@link GeofenceRecord} with the specified id.
     *
     * @param context Context
     * @param id the geofence id
     * @return the {@link GeofenceRecord}
     */
    @Override
    public GeofenceRecord findGeofenceById(final Context context, long id) {
        // Lookup by primary key through the base class; saveStoredGeofence, updateGeofence and
        // insertGeofence use it to check that an id is still stored.
        return findRecordById(context, getTableName(), id);
    }

    /**
     * Reads all {@link GeofenceRecord}s from the database that are located near the center
     *
     * @param context Context
     * @param center the center of the circle
     * @param radiusStageOne the radius of the circle
     * @return the list of {@link GeofenceRecord}s
     */
    @Override
    public ArrayList<GeofenceRecord> findGeofencesNear(final Context context, final LocationData center, final float radiusStageOne) {
        ArrayList<GeofenceRecord> entries = new ArrayList<GeofenceRecord>();
        // A radius of zero or less returns an empty list without opening the reader.
        if (radiusStageOne > 0) {
            // The location's accuracy is added, so a radius of 100 with accuracy 25 searches a box
            // built for 125.
            float radius = radiusStageOne + center.getAccuracy();
            BoundingBox bounds = GeoMath.createBounds(center.getLatitude(), center.getLongitude(), radius);

            DatabaseManager.getReader().open(context, "FENToHandle");
            try {
                // Only the box filter is applied here, with no type, counter or disposal tests, so
                // rows near the box corners may lie beyond the circular radius.
                Cursor cursor = DatabaseManager.getReader().getDatabase().query(false, getTableName(), columnNames(), boundsSelection,
                        new String[]{String.valueOf(bounds.getMinLatitude()), String.valueOf(bounds.getMaxLatitude()),
                                String.valueOf(bounds.getMinLongitude()), String.valueOf(bounds.getMaxLongitude())},
                        null, null,
                        null, null);

                if (cursor != null) {
                    try {
                        collectRows(context, cursor, entries);
                    } catch (Exception e) {
                        DatabaseManager.getReader().onError(context, "n478", e);
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                DatabaseManager.getReader().onError(context, "n453", e);
            } finally {
                // The finally block releases the reader even when the query or row collection
                // throws.
                DatabaseManager.getReader().close("FENToHandle");
            }
        }
        return entries;
    }

    @Override
    public ArrayList<GeofenceRecord> findReachedGeofences(final Context context, final LocationData center) {
        // Uses the stored push radius maximum as the outer distance and the minimum as the inner
        // one, both written by updateRadiusSetting.
        return findInRadiusRange(context, center, ManagerRegistry.getInstance().getPreferenceStore().getFloatPref(context, KLConstants.PUSH_RADIUS_MAX_FLAG),
                ManagerRegistry.getInstance().getPreferenceStore().getFloatPref(context, KLConstants.PUSH_RADIUS_MIN_FLAG));
    }

    @Override
    public ArrayList<GeofenceRecord> findActiveGeofences(final Context context, final LocationData center) {
        // Same as findReachedGeofences but with the near radius preference pair.
        return findInRadiusRange(context, center, ManagerRegistry.getInstance().getPreferenceStore().getFloatPref(context, KLConstants.NEAR_RADIUS_MAX_FLAG),
                ManagerRegistry.getInstance().getPreferenceStore().getFloatPref(context, KLConstants.NEAR_RADIUS_MIN_FLAG));
    }

    /**
     * Builds an outer box from outerDelta plus the location's accuracy and an inner box from
     * innerDelta, then runs fullSelection. A non-positive outerDelta returns an empty list.
     */
    public ArrayList<GeofenceRecord> findInRadiusRange(final Context context, final LocationData center, final float outerDelta, final float innerDelta) {
        ArrayList<GeofenceRecord> entries = new ArrayList<GeofenceRecord>();
        if (outerDelta > 0) {
            Cursor cursor = null;
            float alpha = center.getAccuracy();
            float radius = outerDelta + alpha;
            // The inner box shrinks with poor accuracy. For example, innerDelta 100 and accuracy
            // 30 give (100 - 30) / 1.414 ≈ 49.5, while an accuracy above innerDelta gives 0.
            float rad = alpha <= innerDelta ? (innerDelta - alpha) / (float) Math.sqrt(2.0) : 0;
            try {
                BoundingBox maxBounds =
                        GeoMath.createBounds(center.getLatitude(), center.getLongitude(),radius);
                BoundingBox minBounds = GeoMath.createBounds(center.getLatitude(), center.getLongitude(), rad);
                DatabaseManager.getReader().open(context, "FENToHandle");

                try {
                    // Arguments follow fullSelection exactly: outer box, IN and OUT tests, inner
                    // box, IN and OUT tests, then disposal 0, current time and 0 for the date
                    // range. Adding a placeholder to the selection means adding its argument here
                    // in the same position.
                    cursor = DatabaseManager.getReader().getDatabase().query(false, getTableName(), columnNames(), fullSelection,
                            new String[]{ String.valueOf(maxBounds.getMinLatitude()), String.valueOf(maxBounds.getMaxLatitude()),
                            String.valueOf(maxBounds.getMinLongitude()), String.valueOf(maxBounds.getMaxLongitude()),
                                    String.valueOf(KLGeofence.Type.IN.getValue()), String.valueOf(KLGeofence.getUnsetValue()),
                                    String.valueOf(0),
                                    String.valueOf(KLGeofence.Type.OUT.getValue()), String.valueOf(KLGeofence.getUnsetValue()),
                                    String.valueOf(0), String.valueOf(minBounds.getMinLatitude()),
                                    String.valueOf(minBounds.getMaxLatitude()), String.valueOf(minBounds.getMinLongitude()),
                                    String.valueOf(minBounds.getMaxLongitude()), String.valueOf(KLGeofence.Type.IN.getValue()),
                                    String.valueOf(KLGeofence.getUnsetValue()), String.valueOf(0),
                                    String.valueOf(KLGeofence.Type.OUT.getValue()), String.valueOf(KLGeofence.getUnsetValue()),
                                    String.valueOf(0), String.valueOf(0),
                                    String.valueOf(KLGeofence.getCurrentTime()),
                                    String.valueOf(0)},
                            null, null, null, null);
                } catch (Exception e) {
                    DatabaseManager.getReader().onError(context, "n454", e);
                }
                // A failed query leaves the cursor null, so row collection is skipped and an empty
                // list is returned.
                if (cursor != null) {

                    try {
                        collectRows(context, cursor, entries);
                    } catch (Exception e) {
                        DatabaseManager.getReader().onError(context, "n479", e);
                    }
                    cursor.close();
                }
                // Unlike findGeofencesNear, the close is not in a finally block; an exception
                // thrown before this point skips it and goes to the outer catch.
                DatabaseManager.getReader().close("FENToHandle");
            } catch (Exception e) {
                DatabaseManager.getReader().onError(context, "76", e);
            }
        }
        return entries;
    }

    /**
     * Base-class inserts run through saveRecord, so they get the partial update and the radius
     * refresh. saveRecord calls super.insertRecord for the real insert to avoid recursion.
     */
    @Override
    protected long insertRecord(final Context context, final String tableName, final GeofenceRecord record) {
        return saveRecord(context, tableName, record);
    }

    /**
     * Base-class hook. It always maps every column, unlike the partial values that saveRecord uses
     * for updates.
     */
    @Override
    public ContentValues toValues(GeofenceRecord record) {
        return toContentValues(record);
    }

    /**
     * Base-class hook that turns a cursor row into a record via readGeofence.
     */
    @Override
    public GeofenceRecord readRow(Cursor c) {
        return readGeofence(c);
    }
}
