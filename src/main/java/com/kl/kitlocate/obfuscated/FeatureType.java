/*
 * Numeric ids for each feature kind, stored in FeatureParams records and mapped back with fromId.
 */
package com.kl.kitlocate.obfuscated;

public enum FeatureType {
    FEATURE_MANAGER(0),
    GEOFENCE(1),
    DRIVING_DETECTION(2),
    PERIODIC(3),
    SOCIAL(4),

    UNKNOWN(5),
    MOTION_DETECTION(6),
    PARKING_DETECTION(7),
    INTERNAL_DRIVING_DETECTION(8);

    private int id;

    FeatureType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans the values in order. An id with no match, such as 9, falls back to UNKNOWN, which also
     * owns id 5.
     */
    public static FeatureType fromId(int id) {
        FeatureType result = UNKNOWN;
        for (FeatureType value : FeatureType.values()) {
            if (value.getId() == id) {
                result = value;
                break;
            }
        }
        return result;
    }
}
