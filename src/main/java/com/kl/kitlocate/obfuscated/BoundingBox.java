package com.kl.kitlocate.obfuscated;

/**
 * The latitude and longitude bounds of an area, in degrees.
 */
public class BoundingBox {

    private float minLatitude;
    private float maxLatitude;
    private float minLongitude;
    private float maxLongitude;

    public float getMinLatitude() {
        return minLatitude;
    }

    public void setMinLatitude(final float minLatitude) {
        this.minLatitude = minLatitude;
    }

    public float getMaxLatitude() {
        return maxLatitude;
    }

    public void setMaxLatitude(final float maxLatitude) {
        this.maxLatitude = maxLatitude;
    }

    public float getMinLongitude() {
        return minLongitude;
    }

    public void setMinLongitude(final float minLongitude) {
        this.minLongitude = minLongitude;
    }

    public float getMaxLongitude() {
        return maxLongitude;
    }

    public void setMaxLongitude(final float maxLongitude) {
        this.maxLongitude = maxLongitude;
    }
}
