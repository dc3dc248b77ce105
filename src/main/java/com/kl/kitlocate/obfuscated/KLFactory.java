/*
 * Singleton that wraps internal records in the public interface types. A null geofence record
 * yields null, while a null location record is replaced by an empty LocationData, so a location
 * wrapper is always returned.
 */
package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * Singleton factory for the public interface wrappers.
 */
public class KLFactory {

    private KLFactory() {}

    private static KLFactory instance = null;

    public static synchronized KLFactory getInstance() {
        if (instance == null) {
            instance = new KLFactory();
        }
        return instance;
    }

    public KLGeofence createGeofence(GeofenceRecord geofenceRecord) {
        if (geofenceRecord != null) {
            return new KLGeofence(geofenceRecord);
        } else {
            return null;
        }
    }

    /**
     * Never returns null, unlike createGeofence.
     */
    public KLLocationValue createLocationValue(LocationData locationData) {
        if (locationData == null) {
            locationData = new LocationData();
        }
        return new KLLocationValue(locationData);
    }
}
