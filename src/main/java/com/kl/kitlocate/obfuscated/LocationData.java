/*
 * Holds one location row as plain fields, built empty or all at once by the full constructor,
 * which also passes the row id to BaseEntity. Sentinels mark unknown numbers: -6488 for
 * coordinates and -1 for accuracy, speed and signal strength. Only the two times, the coordinates
 * and accuracy have setters; the other fields stay as constructed.
 */
package com.kl.kitlocate.obfuscated;

/**
 * A row of the locations table. Times are epoch milliseconds as text; -6488 marks a missing
 * coordinate. Every text column is stored not null, so the empty row holds empty strings.
 */
public class LocationData extends BaseEntity {

    /**
     * The times are text, so compare them after parsing to numbers: as text, "999" sorts after
     * "1000".
     */
    private String time = "";
    private String receiveTime = "";
    private int internet;
    private long wifi;
    /**
     * Test for a missing coordinate by comparing with -6488f exactly; the value lies outside both
     * -90..90 and -180..180, so it is never a real latitude or longitude.
     */
    private float latitude = -6488f;
    private float longitude = -6488f;
    /**
     * -1 means unknown, since a real accuracy or speed is never negative.
     */
    private float accuracy = -1f;
    private float speed = -1f;
    private String provider = "";
    private String networkOperator = "";
    private String networkType = "";
    private int signalStrength = -1;

    public LocationData() {
    }

    /**
     * Values are stored as given, with no range checks, so a caller must pass the sentinels itself
     * for missing data, and null text is not turned into an empty string.
     */
    public LocationData(final long id, final String time, final String receiveTime, final int internet, final long wifi,
                        final float latitude, final float longitude, final float accuracy, final float speed,
                        final String provider, final String networkOperator, final String networkType,
                        final int signalStrength) {
        super(id);
        this.time = time;
        this.receiveTime = receiveTime;
        this.internet = internet;
        this.wifi = wifi;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.provider = provider;
        this.networkOperator = networkOperator;
        this.networkType = networkType;
        this.signalStrength = signalStrength;
    }

    public String getTime() {
        return time;
    }

    public void setTime(final String time) {
        this.time = time;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(final String receiveTime) {
        this.receiveTime = receiveTime;
    }

    public int getInternet() {
        return internet;
    }

    public long getWifi() {
        return wifi;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(final float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(final float longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(final float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public String getProvider() {
        return provider;
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getNetworkType() {
        return networkType;
    }

    public int getSignalStrength() {
        return signalStrength;
    }
}
