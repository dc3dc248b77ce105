package com.kl.kitlocate.class_interface;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.obfuscated.Clock;
import com.kl.kitlocate.obfuscated.GeoMath;
import com.kl.kitlocate.obfuscated.LocationData;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.shared.KLConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * A location as KitLocate reports it: coordinates, accuracy, provider and the times of the fix and
 * of its arrival. An empty value has no coordinates (-6488) and reads as not found.
 */
@KitLocateInterface
public class KLLocationValue implements Serializable {

    private static final float NO_COORDINATE = -6488f;
    private static final long NO_TIME = -6488L;

    private LocationData data;
    private boolean fromGooglePlayServices;
    private boolean reused;
    private boolean selected;

    /**
     * An empty location, which reads as not found.
     */
    @KitLocateInterface
    public KLLocationValue() {
        this(new LocationData());
    }

    public KLLocationValue(final LocationData data) {
        setLocationData(data);
    }

    /**
     * The location of an Android fix, received now. A network fix keeps its kind (wifi or cell).
     */
    public KLLocationValue(final Context context, final Location location, final boolean fromGooglePlayServices) {
        Bundle extras = location.getExtras();
        String networkType = extras == null ? null : extras.getString("networkLocationType");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony == null ? null : telephony.getNetworkOperatorName();
        this.data = new LocationData(-1L, String.valueOf(location.getTime()),
                String.valueOf(Clock.getInstance().getCurrentTime()), 0, 0L,
                (float) location.getLatitude(), (float) location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : -1f, location.hasSpeed() ? location.getSpeed() : -1f,
                nonNull(location.getProvider()), nonNull(operator), nonNull(networkType), -1);
        this.fromGooglePlayServices = fromGooglePlayServices;
    }

    /**
     * The newest fix that Android's location providers hold now (of every provider, or of the
     * enabled ones only); empty when there is none or no permission to read it.
     */
    public KLLocationValue(final Context context, final boolean anyProvider) {
        this();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(!anyProvider)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
        } catch (SecurityException e) {
            newest = null;
        }
        if (newest != null) {
            updateFrom(new KLLocationValue(context, newest, false));
        }
    }

    private static String nonNull(final String value) {
        return value == null ? "" : value;
    }

    @KitLocateInterface
    public static boolean isLocationFound(final KLLocationValue location) {
        return location != null && location.isLocationFound();
    }

    @KitLocateInterface
    public boolean isLocationFound() {
        return data.getLatitude() != NO_COORDINATE && data.getLongitude() != NO_COORDINATE;
    }

    @KitLocateInterface
    public float getLatitude() {
        return data.getLatitude();
    }

    @KitLocateInterface
    public float getLongitude() {
        return data.getLongitude();
    }

    public void updateLatitude(final float latitude) {
        data.setLatitude(latitude);
    }

    public void updateLongitude(final float longitude) {
        data.setLongitude(longitude);
    }

    /**
     * The accuracy radius in meters, or -1 when the fix has none. For geometry (adjusted), a fix
     * without accuracy counts as a circle of one meter, so that it has an area.
     */
    @KitLocateInterface
    public float getAccuracyInMeters(final Context context, final boolean adjusted) {
        float accuracy = data.getAccuracy();
        return adjusted && accuracy <= 0 ? 1f : accuracy;
    }

    @KitLocateInterface
    public boolean hasAccuracy() {
        return data.getAccuracy() > 0;
    }

    public void setAccuracy(final float accuracy) {
        data.setAccuracy(accuracy);
    }

    /**
     * The time of the fix in epoch milliseconds, or -6488 when it has none.
     */
    @KitLocateInterface
    public long getTimestamp() {
        Date date = GeoMath.parseDate(data.getTime());
        return date == null ? NO_TIME : date.getTime();
    }

    public void setLocationDate(final Date date) {
        data.setTime(GeoMath.dateToMillisString(date));
    }

    /**
     * The time the location arrived.
     */
    public Date getReceivedTime() {
        return GeoMath.parseDate(data.getReceiveTime());
    }

    public void setUpdateDate(final Date date) {
        data.setReceiveTime(GeoMath.dateToMillisString(date));
    }

    /**
     * Compares the fix times, so that a newer location is greater.
     */
    public int compareAge(final KLLocationValue other) {
        return Long.compare(getTimestamp(), other.getTimestamp());
    }

    public boolean isEqual(final KLLocationValue other) {
        return other != null && getLatitude() == other.getLatitude() && getLongitude() == other.getLongitude()
                && data.getAccuracy() == other.data.getAccuracy() && getTimestamp() == other.getTimestamp();
    }

    /**
     * A fix older than the configured age of a stored location has expired.
     */
    public boolean isExpired(final StorageAccessor storage) {
        return Clock.getInstance().getCurrentTime() - getTimestamp() > storage.getLongConfig(KLConstants.CACHED_LOCATION_MAX_AGE);
    }

    @KitLocateInterface
    public boolean isProviderGPS() {
        return LocationManager.GPS_PROVIDER.equalsIgnoreCase(data.getProvider());
    }

    @KitLocateInterface
    public boolean isProviderWifi() {
        return LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(data.getProvider()) && "wifi".equalsIgnoreCase(data.getNetworkType());
    }

    @KitLocateInterface
    public boolean isProviderCell() {
        return LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(data.getProvider()) && "cell".equalsIgnoreCase(data.getNetworkType());
    }

    public boolean isProviderGooglePlayServices() {
        return fromGooglePlayServices;
    }

    /**
     * A reused location is a stored one handed out again; renew marks it so and dates its arrival
     * now.
     */
    public boolean isReused() {
        return reused;
    }

    public void renew() {
        reused = true;
        setUpdateDate(new Date(Clock.getInstance().getCurrentTime()));
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public LocationData getLocationData() {
        return data;
    }

    /**
     * Takes another row; null gives an empty location.
     */
    public void setLocationData(final LocationData data) {
        this.data = data == null ? new LocationData() : data;
    }

    public void updateFrom(final KLLocationValue other) {
        if (other == this) {
            return;
        }
        LocationData d = other.data;
        this.data = new LocationData(d.getId(), d.getTime(), d.getReceiveTime(), d.getInternet(), d.getWifi(),
                d.getLatitude(), d.getLongitude(), d.getAccuracy(), d.getSpeed(), d.getProvider(),
                d.getNetworkOperator(), d.getNetworkType(), d.getSignalStrength());
        this.fromGooglePlayServices = other.fromGooglePlayServices;
        this.reused = other.reused;
        this.selected = other.selected;
    }

    /**
     * The form in which the server receives a location.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Latitude", getLatitude());
            json.put("Longitude", getLongitude());
            json.put("Accuracy", data.getAccuracy());
            json.put("Speed", data.getSpeed());
            json.put("Provider", data.getProvider());
            json.put("Time", getTimestamp());
        } catch (JSONException e) {
            // Only a non-finite number is refused, and stored coordinates are finite.
        }
        return json;
    }

    @Override
    public String toString() {
        return "KLLocationValue{" + getLatitude() + "," + getLongitude() + " +-" + data.getAccuracy() + "m "
                + data.getProvider() + " at " + data.getTime() + "}";
    }
}
