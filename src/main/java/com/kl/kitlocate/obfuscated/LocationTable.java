/*
 * Stores location samples in a ring of row ids 0 through 100, using the generic table base for SQL
 * and the preference store for the slot of the newest sample. insertLocation gives a new sample
 * the id after the last written one and wraps to 0 past 100. The base class's replace then
 * overwrites whatever row already held that id, so that path keeps at most 101 rows. After a newly
 * assigned slot is written, its number is saved as the last index, which getLatestLocation reads
 * back to fetch the newest row.
 */
package com.kl.kitlocate.obfuscated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kl.kitlocate.shared.KLConstants;

public class LocationTable extends DatabaseTable<LocationData>
        implements LocationStore {
    /**
     * Column names shared by columnNames, readRecord, toValues and createTableSql; a change here
     * alters the schema and the row mapping together.
     */
    public static String timeColumn = "f_txt_Time";
    public static String receiveTimeColumn = "f_txt_ReceiveTime";
    public static String internetColumn = "f_int_Internet";
    public static String wifiColumn = "f_int_Wifi";
    public static String latitudeColumn = "f_flt_Latitude";
    public static String longitudeColumn = "f_flt_Longitude";
    public static String accuracyColumn = "f_flt_Accuracy";
    public static String speedColumn = "f_flt_Speed";
    public static String providerColumn = "f_txt_Provider";
    public static String networkOperatorColumn = "f_txt_NetworkOperator";
    public static String networkTypeColumn = "f_txt_NetworkType";
    public static String signalStrengthColumn =
            "f_int_SignalStrength";

    @Override
    public String[] columnNames() {
        // readRecord resolves each column by name, so order here does not matter, but every column
        // it reads must be listed.
        return new String[] { idColumn(), timeColumn, receiveTimeColumn,
                internetColumn, wifiColumn, latitudeColumn,
                longitudeColumn, accuracyColumn, speedColumn,
                providerColumn, networkOperatorColumn, networkTypeColumn,
                signalStrengthColumn };
    }

    /**
     * Builds a LocationData from the cursor's current row. A missing column read through
     * getColumnIndexOrThrow raises IllegalArgumentException, which collectRows reports before
     * skipping the row.
     */
    public LocationData readRecord(Cursor result) {
        long id = result.getLong(
                result.getColumnIndexOrThrow(idColumn()));
        String time = result.getString(result.getColumnIndexOrThrow(timeColumn));
        String receiveTime = result.getString(
                result.getColumnIndexOrThrow(receiveTimeColumn));
        int internet = result.getInt(
                result.getColumnIndexOrThrow(internetColumn));
        long wifi = result.getLong(
                result.getColumnIndexOrThrow(wifiColumn));
        float latitude = result.getFloat(result.getColumnIndex(latitudeColumn));
        float longitude = result.getFloat(
                result.getColumnIndexOrThrow(longitudeColumn));
        float accuracy = result.getFloat(
                result.getColumnIndexOrThrow(accuracyColumn));
        float speed = result.getFloat(
                result.getColumnIndexOrThrow(speedColumn));
        String provider = result.getString(
                result.getColumnIndexOrThrow(providerColumn));
        String networkOperator = result.getString(
                result.getColumnIndexOrThrow(networkOperatorColumn));
        String networkType = result.getString(
                result.getColumnIndexOrThrow(networkTypeColumn));
        int signalStrength = result.getInt(
                result.getColumnIndexOrThrow(signalStrengthColumn));
        return new LocationData(id, time, receiveTime, internet, wifi,
                latitude, longitude, accuracy, speed, provider,
                networkOperator, networkType, signalStrength);
    }

    @Override
    public ContentValues toValues(LocationData record) {
        ContentValues values = new ContentValues();
        // The id is written explicitly, so the base replace targets that exact slot and overwrites
        // its previous sample.
        values.put(idColumn(), Long.valueOf(record.getId()));
        values.put(timeColumn, record.getTime());
        values.put(receiveTimeColumn, record.getReceiveTime());
        values.put(internetColumn, Integer.valueOf(record.getInternet()));
        values.put(wifiColumn, Long.valueOf(record.getWifi()));
        values.put(latitudeColumn, Float.valueOf(record.getLatitude()));
        values.put(longitudeColumn, Float.valueOf(record.getLongitude()));
        values.put(accuracyColumn, Float.valueOf(record.getAccuracy()));
        values.put(speedColumn, Float.valueOf(record.getSpeed()));
        values.put(providerColumn, record.getProvider());
        values.put(networkOperatorColumn, record.getNetworkOperator());
        values.put(networkTypeColumn, record.getNetworkType());
        values.put(signalStrengthColumn, Integer.valueOf(record.getSignalStrength()));
        return values;
    }

    public static String tableName() {
        return "KitLocateCatTable";
    }

    /**
     * The id does not autoincrement because ids are the ring slots chosen by nextIndex. Every
     * other column is not null, so a record with a null text field makes the write return -1.
     */
    public static String createTableSql() {
        return "create table if not exists " + tableName() + " ("
                + idColumnSql(false) + timeColumn + " text not null, "
                + receiveTimeColumn + " text not null, " + internetColumn
                + " integer not null, " + wifiColumn
                + " integer not null, " + latitudeColumn
                + " float not null, " + longitudeColumn
                + " float not null, " + accuracyColumn + " float not null, "
                + speedColumn + " float not null, " + providerColumn
                + " text not null, " + networkOperatorColumn
                + " text not null, " + networkTypeColumn
                + " text not null, " + signalStrengthColumn
                + " integer not null" + ");";
    }

    // Deletes every stored location and returns the number of removed rows.
    @Override
    public int deleteAllLocations(Context context) {
        return this.deleteWhere(context, tableName(), null, null);
    }

    @Override
    public boolean deleteLocation(Context context, long index) {
        // Returns true even when the slot held no row, since deleteById treats zero deleted rows
        // as success.
        return this.deleteById(context, tableName(), index);
    }

    @Override
    public boolean insertLocation(Context context, LocationData location) {
        // Passing -1 makes insertRotating choose the next ring slot.
        return this.updateLocation(context, -1L, location);
    }

    @Override
    public boolean updateLocation(Context context, long index,
                                  LocationData data) {
        // The given index becomes the row id. Only -1 triggers slot allocation, so any other value
        // overwrites that id directly and leaves the saved last index unchanged.
        data.setId(index);
        return this.insertRotating(context, tableName(), data) > 0L;
    }

    /**
     * Allocates a slot when the record's id is -1, writes through the base insertRecord, and
     * advances the saved last index only when the stored row id equals that slot. A failed write
     * returns -1 and leaves the index unchanged, so the same slot is offered again next time.
     * synchronized keeps two callers from reading the same last index and taking the same slot.
     */
    protected synchronized long insertRotating(Context context, String table,
                                               LocationData data) {
        long index = -1L;
        if (data.getId() == -1L) {
            index = this.nextIndex(context);
            data.setId(index);
        }

        // super is required because this class overrides insertRecord to call insertRotating; an
        // unqualified call would recurse.
        long rowIndex = super.insertRecord(context, table, data);
        if (index >= 0L && rowIndex == index) {
            this.writeLastIndex(context, index);
        }

        return rowIndex;
    }

    @Override
    public synchronized LocationData getLatestLocation(Context context) {
        // A negative saved index gives null without a query.
        long latestPos = this.readLastIndex(context);
        return latestPos >= 0L ? this.getLocation(context, latestPos) : null;
    }

    private long readLastIndex(Context context) {
        return ManagerRegistry.getInstance().getPreferenceStore().getLongPref(context, KLConstants.LAST_LOCATION_INDEX);
    }

    private boolean writeLastIndex(Context context, long latestPos) {
        return ManagerRegistry.getInstance().getPreferenceStore().setLongPref(context, KLConstants.LAST_LOCATION_INDEX, latestPos);
    }

    /**
     * Slots run from 0 to 100 inclusive: a last index of 41 gives 42, while 100 gives 101, which
     * wraps to 0.
     */
    private long nextIndex(Context context) {
        long latestPos = this.readLastIndex(context) + 1L;
        if (latestPos > 100L) {
            latestPos = 0L;
        }

        return latestPos;
    }

    @Override
    public LocationData getLocation(Context context, long index) {
        return this.findById(context, tableName(), index);
    }

    /**
     * Sends any base-class insert through slot allocation, so direct callers also get ring ids.
     */
    @Override
    protected long insertRecord(Context context, String table, LocationData data) {
        return this.insertRotating(context, table, data);
    }

    @Override
    public LocationData readRow(Cursor cursor) {
        return this.readRecord(cursor);
    }
}
