/*
 * Persists LocationData for a Context: insert, update, read or delete by a long id, fetch the
 * latest entry, or clear all entries.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

public interface LocationStore {

    int deleteAllLocations(Context context);

    boolean deleteLocation(Context context, long id);

    boolean insertLocation(Context context, LocationData data);

    boolean updateLocation(Context context, long id, LocationData data);

    LocationData getLocation(Context context, long id);

    LocationData getLatestLocation(Context context);
}
