/*
 * Stores statistic records in a SQLite table through the DatabaseTable base and serves them back
 * in batches. Each save method picks an EventType, passes canRecord, builds JSON text content and
 * inserts it through insertStatistic. canRecord checks a global switch, then a per-kind config
 * flag, then a row cap per priority class. insertStatistic first dispatches a WRITE_STATISTICS
 * service event and writes the row locally only when the collected result reports success. Rows
 * fall into two priority classes by comparing their type code with EventType's high-priority
 * threshold, and counting, loading and purging all use that split.
 */
package com.kl.kitlocate.obfuscated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public final class StatisticsTable extends DatabaseTable<StatisticsRecord> implements StatisticsStore {
    /**
     * Stores the formatted timestamp, not the Date; createRecord passes the current time, while
     * saveLocationStatistic passes its own day.
     */
    private StatisticsRecord createRecordAt(Date timestamp, String content, EventType type) {
        return new StatisticsRecord(this.formatDate(timestamp), content, type.getCode());
    }

    private StatisticsRecord createRecord(String content, EventType type) {
        return this.createRecordAt(new Date(), content, type);
    }

    private String formatDate(Date timestamp) {
        return GeoMath.toDisplayDate(timestamp);
    }

    /**
     * Produces a two-element JSON array of tag and values, e.g. tag "X" with {"1","2"} gives
     * ["X",["1","2"]]; a null tag becomes an empty-string first element.
     */
    private String buildPayload(String tag, String[] values) {
        JSONArray value = new JSONArray();

        if (tag != null) {
            value.put(tag);
        } else {
            value.put("");
        }

        value.put(this.toJsonArray(values));
        return value.toString();
    }

    /**
     * values must be non-null, since the for-each loop throws on a null array; elements keep their
     * order.
     */
    private JSONArray toJsonArray(String[] values) {
        JSONArray result = new JSONArray();

        for (String value : values) {
            result.put(value);
        }

        return result;
    }

    /**
     * Unlike toJsonArray, an empty input gives an empty string instead of "[]".
     */
    private String toJsonString(String[] values) {
        String result = "";
        if (values.length > 0) {
            result = this.toJsonArray(values).toString();
        }

        return result;
    }

    /**
     * Content is the JSON array [latitude, longitude, accuracy] as strings; with forceGeoFence, an
     * accuracy of 12.7 becomes 12 + 0.11F and is written as 12.11.
     */
    private String formatLocation(LocationData data, boolean forceGeoFence) {
        float accuracy = data.getAccuracy();
        // the flagged variant stores the truncated accuracy tagged with a .11 fraction
        if (forceGeoFence) {
            accuracy = (int) accuracy + 0.11F;
        }

        String[] values =
                new String[]{String.valueOf(data.getLatitude()), String.valueOf(data.getLongitude()), String.valueOf(accuracy)};
        String result = this.toJsonString(values);
        return result;
    }

    /**
     * && short-circuits, so checkLimit, which can write an alert row or delete rows, runs only
     * when both config switches are on.
     */
    private boolean canRecord(Context context, ConfigFlag<Boolean> flag, EventType type) {
        return ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(context, KLConstants.STATISTICS_ENABLED)
                && ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(context, flag)
                && this.checkLimit(context, type);
    }

    /**
     * The int cap is widened to long and compared with the row count of the type's priority class.
     * Example with cap 100 and overflow 10: a count of 100 writes an ALERT_DB_STA_MAX_REACHED row
     * and refuses, 101 to 110 refuse, and 111 deletes the whole class and allows the save.
     */
    private boolean checkLimit(Context context, EventType type) {
        int configValue = ManagerRegistry.getInstance().getConfigStore().getIntConfig(context,
                KLConstants.MAX_STATISTICS_ROWS);
        long limit = configValue;

        long count = countStatisticsByFlag(context, type.isHighPriority());
        if (count == limit) {
            StatisticsRecord record =
                    this.createRecord(this.buildPayload("ALERT_DB_STA_MAX_REACHED",
                            new String[]{String.valueOf(limit), String.valueOf(count), type.name()}),
                            type);
            // The alert goes straight to insertStatistic, bypassing canRecord, and uses the same
            // type, so once stored it counts toward the same class.
            this.insertStatistic(context, getTableName(), record);
            return false;
        } else if (count > limit) {
            int configDiff = ManagerRegistry.getInstance().getConfigStore().getIntConfig(context,
                    KLConstants.STATISTICS_ROWS_OVERFLOW);
            // An overflow of zero or less never purges, so the class stays refused once it is past
            // the cap.
            if (configDiff <= 0 || count <= limit + configDiff) {
                return false;
            } else {
                // too far over the limit: purge all rows of this priority class
                String statement = "f_int_Type";
                if (type.isHighPriority()) {
                    statement = statement + " >= ?";
                } else {
                    statement = statement + " < ?";
                }

                this.deleteWhere(context, getTableName(), statement,
                        new String[]{String.valueOf(EventType.getHighPriorityThreshold())});
                return true;
            }
        } else {
            return true;
        }
    }

    public static String getTableName() {
        return "KitLocateStaTable";
    }

    /**
     * The type code and date columns are required; content may be null.
     */
    public static String getCreateTableSql() {
        return "create table if not exists " + getTableName() + " (" + idColumnSql(true) +
                "f_int_Type" + " integer not null, " + "f_txt_Content" + " text, " + "f_txt_Date" +
                " text not null);";
    }

    /**
     * A true highPriority counts high-priority rows (type >= threshold); false counts the rest.
     */
    @Override
    public long countStatisticsByFlag(Context context, boolean highPriority) {
        String statement = "f_int_Type";
        if (highPriority) {
            statement = statement + " >= ?";
        } else {
            statement = statement + " < ?";
        }

        return this.countRows(context, getTableName(), statement,
                new String[]{String.valueOf(EventType.getHighPriorityThreshold())});
    }

    /**
     * Calls super.insertRecord rather than this.insertRecord because the insertRecord override
     * below routes back here and would recurse. When the dispatched result is not a success, no
     * local row is written and -1 is returned.
     */
    protected long insertStatistic(Context context, String table, StatisticsRecord record) {
        StatisticsRequest event = new StatisticsRequest(record);
        BooleanResult result =
                new BooleanResult(Dispatcher.getInstance(context).collectServiceResults(context,
                        Events.ServiceEventType.WRITE_STATISTICS, event));
        boolean savedExternally = result.isSuccess();
        return savedExternally ? super.insertRecord(context, table, record) : -1L;
    }

    @Override
    public boolean saveStatisticWithCheck(Context context, String statistic, String[] objects,
                                          ConfigFlag<Boolean> flag) {
        // Custom statistics use the CUSTOM type and the caller's flag; objects must be non-null
        // for buildPayload.
        EventType type = EventType.CUSTOM;
        return this.canRecord(context, flag, type) && this.insertStatistic(context, getTableName(),
                this.createRecord(this.buildPayload(statistic, objects), type)) != -1L;
    }

    @Override
    public boolean saveAppLaunchStatistic(Context context, Date day) {
        EventType type = EventType.APP_LAUNCH;
        if (this.canRecord(context, KLConstants.APP_LAUNCH_STATISTICS_ENABLED, type)) {
            String content;
            // The record's time is the current time, while day is written into the content as its
            // first element.
            LocationData data =
                    ManagerRegistry.getInstance().getLocationStore().getLatestLocation(context);
            if (data == null) {
                // -6488 stands in for both coordinates when no location is known
                content = this.toJsonString(new String[]{this.formatDate(day),
                        String.valueOf( -6488), String.valueOf( -6488)});
            } else {
                content = this.toJsonString(new String[]{this.formatDate(day),
                        String.valueOf(data.getLatitude()), String.valueOf(data.getLongitude())});
            }

            return this.insertStatistic(context, getTableName(), this.createRecord(content, type)) !=
                    -1L;
        } else {
            return false;
        }
    }

    @Override
    public boolean saveStatistic(Context context, String statistic, String[] objects, boolean force) {
        // force picks USER_EVENT_FORCE over USER_EVENT. The type decides the priority class and
        // therefore which cap applies.
        EventType type = force ? EventType.USER_EVENT_FORCE : EventType.USER_EVENT;
        return this.canRecord(context, KLConstants.USER_EVENT_STATISTICS_ENABLED, type) && this.insertStatistic(context,
                getTableName(), this.createRecord(this.buildPayload(statistic, objects), type)) !=
                -1L;
    }

    @Override
    public boolean saveOpenStatistic(Context context, String[] values, ConfigFlag<Boolean> flag) {
        EventType type = EventType.IMM_OPEN;
        // Content here is the bare values array with no tag element, and an empty array is stored
        // as "[]".
        return this.canRecord(context, flag, type) && this.insertStatistic(context,
                getTableName(), this.createRecord(this.toJsonArray(values).toString(), type)) != -1L;
    }

    @Override
    public boolean saveLocationStatistic(Context context, Date day, LocationData data, boolean flag) {
        EventType type = EventType.LOCATION;
        // A null data returns false before any config is read or limit checked; the record is
        // timestamped with day rather than the current time.
        return data != null && this.canRecord(context, KLConstants.LOCATION_STATISTICS_ENABLED, type) &&
                this.insertStatistic(context, getTableName(),
                        this.createRecordAt(day, this.formatLocation(data, flag), type)) != -1L;
    }

    @Override
    public long deleteAllStatistics(Context context) {
        // A null selection and null arguments select every row of both priority classes.
        return this.deleteWhere(context, getTableName(), null, null);
    }

    @Override
    public boolean deleteStatistics(Context context, ArrayList<StatisticsRecord> records) {
        // A null list counts as success; otherwise every record is attempted and the result is
        // true only if each deletion succeeded, so an empty list also gives true.
        if (records != null) {
            int numDeleted = 0;

            for (StatisticsRecord rec : records) {
                if (deleteRecord(context, getTableName(), rec)) {
                    ++numDeleted;
                }
            }

            return numDeleted == records.size();
        } else {
            return true;
        }
    }

    @Override
    public ArrayList<StatisticsRecord> loadStatistics(Context context, boolean highPriority) {
        ArrayList<StatisticsRecord> queue = new ArrayList<StatisticsRecord>();
        // A batch size of zero returns an empty list without querying; a negative size passes no
        // amount; a positive one is passed as text, e.g. 50 becomes "50".
        long batchSize = ManagerRegistry.getInstance().getConfigStore().getLongConfig(context,
                KLConstants.STATISTICS_BATCH_SIZE);
        if (batchSize != 0L) {
            String statement = "(f_int_Type";
            if (highPriority) {
                statement = statement + " >= ?)";
            } else {
                statement = statement + " < ?)";
            }

            String amount = null;
            if (batchSize > 0L) {
                amount = String.valueOf(batchSize);
            }

            String[] args = new String[]{String.valueOf(EventType.getHighPriorityThreshold())};
            queue.addAll(this.queryRecords(context, getTableName(), statement, args, amount));
        }

        return queue;
    }

    @Override
    protected String[] columnNames() {
        return new String[]{idColumn(), "f_int_Type", "f_txt_Content", "f_txt_Date"};
    }

    /**
     * getColumnIndexOrThrow throws if a column is absent, so the cursor must carry all four names
     * from columnNames.
     */
    protected StatisticsRecord readRecord(Cursor cursor) {
        return new StatisticsRecord(cursor.getLong(cursor.getColumnIndexOrThrow(idColumn())),
                cursor.getString(cursor.getColumnIndexOrThrow("f_txt_Date")),
                cursor.getString(cursor.getColumnIndexOrThrow("f_txt_Content")),
                cursor.getInt(cursor.getColumnIndexOrThrow("f_int_Type")));
    }

    protected ContentValues toContentValues(StatisticsRecord record) {
        // The id column is not put; only date, type and content are.
        ContentValues values = new ContentValues();
        values.put("f_txt_Date", record.getTime());
        values.put("f_int_Type", Integer.valueOf(record.getType()));
        values.put("f_txt_Content", record.getContent());
        return values;
    }

    /**
     * Sends inserts made through the base class into insertStatistic, so they also go through the
     * WRITE_STATISTICS dispatch.
     */
    @Override
    protected long insertRecord(Context context, String table, StatisticsRecord record) {
        return this.insertStatistic(context, table, record);
    }

    @Override
    protected ContentValues toValues(StatisticsRecord record) {
        return this.toContentValues(record);
    }

    @Override
    protected StatisticsRecord readRow(Cursor cursor) {
        return this.readRecord(cursor);
    }
}
