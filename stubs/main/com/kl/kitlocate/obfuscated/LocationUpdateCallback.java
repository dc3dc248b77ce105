/*
 * Stand-in for Google Play services' location listener, which is not to be had here: a
 * listener of Android's own location updates.
 */
package com.kl.kitlocate.obfuscated;

import android.location.LocationListener;

public interface LocationUpdateCallback extends LocationListener {
}
