package com.kl.kitlocate.obfuscated;

/**
 * The location and motion requests of one feature: their flags and times. The id is the
 * feature's id.
 */
public class ActivityFlags extends BaseEntity {

    int locationFlags;
    long locationTime;
    int motionFlags;
    long motionTime;

    public ActivityFlags(final long id, final int locationFlags, final long locationTime, final int motionFlags, final long motionTime) {
        super(id);
        this.locationFlags = locationFlags;
        this.locationTime = locationTime;
        this.motionFlags = motionFlags;
        this.motionTime = motionTime;
    }

    public ActivityFlags(final int locationFlags, final long locationTime, final int motionFlags, final long motionTime) {
        this.locationFlags = locationFlags;
        this.locationTime = locationTime;
        this.motionFlags = motionFlags;
        this.motionTime = motionTime;
    }

    public long getFeatureId() {
        return getId();
    }
}
