package com.kl.kitlocate.obfuscated;

import android.content.Context;

import java.util.ArrayList;

/**
 * Persistence for GeofenceRecord. StorageAccessor uses removeGeofence for active geofences and
 * markGeofenceDisposed for the rest.
 */
public interface GeofenceStore {

    boolean isOpen(Context context);

    long insertGeofence(Context context, GeofenceRecord data);

    long updateGeofence(Context context, GeofenceRecord data);

    boolean removeGeofence(Context context, GeofenceRecord data);

    boolean markGeofenceDisposed(Context context, GeofenceRecord data);

    /**
     * type is the int from KLGeofence.Received.getValue().
     */
    long getReceivedTime(Context context, int type);

    long getGeofenceCount(Context context);

    int deleteReceivedGeofences(Context context, int type);

    ArrayList<GeofenceRecord> loadAllGeofences(Context context);

    GeofenceRecord findGeofence(Context context, int type, String code);

    GeofenceRecord findGeofenceByKey(Context context, String code);

    GeofenceRecord findGeofenceById(Context context, long id);

    ArrayList<GeofenceRecord> findGeofencesNear(Context context, LocationData clmDTO, float radius);

    ArrayList<GeofenceRecord> findReachedGeofences(Context context, LocationData clmDTO);

    ArrayList<GeofenceRecord> findActiveGeofences(Context context, LocationData clmDTO);
}
