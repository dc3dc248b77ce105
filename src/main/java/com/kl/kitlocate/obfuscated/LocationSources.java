/*
 * Sorts incoming location values into three rings by the provider in their location data: GPS into
 * the forced ring, network into the network ring, anything else into the last ring. Each ring's
 * size is set at construction, and reset empties all three. The copy constructor rebuilds every
 * ring with new candidates over the same location values, and getAllLocations joins the three
 * rings into one list.
 */
package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.class_interface.KLLocationValue;

import android.location.LocationManager;

import java.util.ArrayList;

/**
 * The cached fixes of each source, in a ring each: GPS fixes (forced), network fixes, and the
 * last fixes of any other provider (fused, passive).
 */
public class LocationSources {

    private final LocationRing lastLocations;
    private final LocationRing networkLocations;
    private final LocationRing forcedLocations;

    public LocationSources(final int lastSize, final int networkSize, final int forcedSize) {
        lastLocations = new LocationRing(lastSize);
        networkLocations = new LocationRing(networkSize);
        forcedLocations = new LocationRing(forcedSize);
    }

    /**
     * A copy with candidates of its own, so that a lookup's match marks stay in the copy.
     */
    public LocationSources(final LocationSources source) {
        lastLocations = copy(source.lastLocations);
        networkLocations = copy(source.networkLocations);
        forcedLocations = copy(source.forcedLocations);
    }

    private static LocationRing copy(final LocationRing source) {
        LocationRing ring = new LocationRing(source);
        ring.reset();
        // Every source candidate is read with findInRange(-1, -1), the same call the getters use
        // for a whole ring, and pushed again in that order.
        for (LocationCandidate candidate : source.findInRange(-1, -1)) {
            ring.push(new LocationCandidate(candidate.getLocation()));
        }
        return ring;
    }

    public void add(final KLLocationValue location) {
        LocationCandidate candidate = new LocationCandidate(location);
        String provider = location.getLocationData().getProvider();
        // equalsIgnoreCase accepts any letter case, and a null provider matches neither name and
        // lands in the last ring.
        if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider)) {
            forcedLocations.push(candidate);
        } else if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(provider)) {
            networkLocations.push(candidate);
        } else {
            lastLocations.push(candidate);
        }
    }

    public void reset() {
        lastLocations.reset();
        networkLocations.reset();
        forcedLocations.reset();
    }

    public LocationRing getLastLocations() {
        return lastLocations;
    }

    public LocationRing getNetworkLocations() {
        return networkLocations;
    }

    public LocationRing getForcedLocations() {
        return forcedLocations;
    }

    public ArrayList<LocationCandidate> getRecent() {
        return lastLocations.findInRange(-1, -1);
    }

    public ArrayList<LocationCandidate> getFiltered() {
        return networkLocations.findInRange(-1, -1);
    }

    public ArrayList<LocationCandidate> getAllLocations() {
        // The joined list holds other-provider candidates first, then network, then GPS, each in
        // the order its ring's findInRange returns.
        ArrayList<LocationCandidate> all = getRecent();
        all.addAll(getFiltered());
        all.addAll(forcedLocations.findInRange(-1, -1));
        return all;
    }
}
