/*
 * Defines storage for GeofenceRecord rows per Context. Inserts and updates return a long. Lookups
 * go by id, by server id, or by a type with a code. Spatial queries take a LocationData and
 * optionally a radius, and bulk calls count or delete by an int received type.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import java.util.ArrayList;

/**
 * Persistence for GeofenceRecord. StorageAccessor uses saveStoredGeofence for active geofences and
 * deleteGeofence for the rest.
 */
public interface GeofenceStore {

    boolean resetCounters(Context context);

    /**
     * StorageAccessor.saveGeofence calls this for server geofences and updateGeofence for user
     * geofences, returning either result unchanged.
     */
    long insertGeofence(Context context, GeofenceRecord data);

    long updateGeofence(Context context, GeofenceRecord data);

    boolean saveStoredGeofence(Context context, GeofenceRecord data);

    boolean deleteGeofence(Context context, GeofenceRecord data);

    long countReceivedGeofences(Context context, int type);

    long getGeofenceCount(Context context);

    int deleteReceivedGeofences(Context context, int type);

    ArrayList<GeofenceRecord> loadAllGeofences(Context context);

    GeofenceRecord findGeofenceByUserId(Context context, int type, String code);

    GeofenceRecord findGeofenceByServerId(Context context, String code);

    GeofenceRecord findGeofenceById(Context context, long id);

    ArrayList<GeofenceRecord> findGeofencesNear(Context context, LocationData clmDTO, float radius);

    ArrayList<GeofenceRecord> findReachedGeofences(Context context, LocationData clmDTO);

    ArrayList<GeofenceRecord> findActiveGeofences(Context context, LocationData clmDTO);
}
