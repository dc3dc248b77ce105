/*
 * Carries one location value from the event that reports it to its handlers; the reference is
 * stored as given and never replaced.
 */
package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * The payload of NEW_LOCATION_ARRIVED and KL_LOCATION_VALUE_FOUND.
 */
public class LocationFoundPayload implements EventPayload {

    private final KLLocationValue location;

    public LocationFoundPayload(final KLLocationValue location) {
        this.location = location;
    }

    public KLLocationValue getLocation() {
        return location;
    }
}
