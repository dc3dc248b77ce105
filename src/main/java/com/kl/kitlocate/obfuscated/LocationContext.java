package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLMotionDetection;

import java.io.Serializable;
import java.util.HashMap;

public class LocationContext implements Serializable {
    private final LocationMode mode;
    private final KLLocationValue location;
    private final HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> motionStates;

    /**
     * A null location becomes an empty KLLocationValue and a null map becomes an empty HashMap, so
     * those getters never return null; mode may be null. A non-null map is kept by reference.
     */
    public LocationContext(LocationMode mode, KLLocationValue location, HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> motionStates) {
        this.mode = mode;
        if(location != null) {
            this.location = location;
        } else {
            this.location = new KLLocationValue();
        }

        if(motionStates == null) {
            motionStates = new HashMap<>();
        }

        this.motionStates = motionStates;
    }

    public KLLocationValue getLocation() {
        return this.location;
    }

    public HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> getMotionStates() {
        return this.motionStates;
    }

    public LocationMode getMode() {
        return this.mode;
    }
}
