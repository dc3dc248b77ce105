/*
 * Classifies each motion sample as STILL, WALKING or UNKNOWN and keeps the last windowSize
 * classifications in a ring buffer. detect stores the new state, then computeState turns the share
 * of WALKING entries in the whole buffer into a WALKING feature state of ACTIVE, SUSPECT_ACTIVE or
 * NOT_ACTIVE. Thresholds are read from config on every call, and detect is synchronized so the
 * index and the buffer change together.
 */
package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.shared.KLConstants;

import java.util.HashMap;

public class MotionDetector
{
    private static final String LOG_TAG = MotionDetector.class.getSimpleName() + ": ";

    enum ActivityState {
        STILL, WALKING, UNKNOWN
    };

    /**
     * Next slot to write; once windowSize samples are in, each new one replaces the oldest.
     */
    private int index = 0;

    private final ActivityState[] states;
    private final int windowSize;

    private static int defaultWindow = 200;

    public MotionDetector() {
        this(3);
    }
    
    /**
     * 
     * @param windowSize the sliding window
     */
    public MotionDetector(int windowSize) {
        this.windowSize = windowSize;
        // windowSize must be at least 1, or the first detect fails on the array store. Unfilled
        // slots stay null and count as not walking.
        states = new ActivityState[windowSize];
    }

    public synchronized HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> detect(StorageAccessor preferences, MotionSample.Snapshot sample) {
        int stillThreshold = preferences.getIntConfig(KLConstants.MOTION_STILL_THRESHOLD);
        float walkingProbabilityAsPercent = preferences.getFloatConfig(KLConstants.MOTION_WALKING_PROBABILITY);
        boolean useUnknown = preferences.getBooleanConfig(KLConstants.MOTION_COUNT_UNKNOWN);

        // get the most possible state in the current sample
        final int WALKING = sample.getWalkingCount();
        final int UNKNOWN = sample.getUnknownCount();
        int N = WALKING + UNKNOWN + sample.getOtherCount();
        float walking = GeoMath.percentageOf(WALKING, N);
        float notWalking = GeoMath.percentageOf(UNKNOWN, N);
        int walkingOverThreshold = 0;
        // Example with threshold 5, 4 walking and 3 unknown: counting unknown gives 7, which
        // passes the threshold; without it 4 does not, and the sample is STILL. Counting unknown
        // also adds its share to the walking share.
        if (useUnknown) {
            walkingOverThreshold = WALKING + UNKNOWN;
            walking += notWalking;
        } else {
            walkingOverThreshold = WALKING;
        }
        ActivityState currentSampleState;
        // A count at or below the threshold is STILL whatever the share; above it, only a share
        // over the walking config is WALKING, otherwise UNKNOWN.
        if (walkingOverThreshold > stillThreshold) {
            if (walking > walkingProbabilityAsPercent) {
                currentSampleState = ActivityState.WALKING;
            } else {
                currentSampleState = ActivityState.UNKNOWN;
            }
        } else {
            currentSampleState = ActivityState.STILL;
        }

        // put this state to the queue
        this.states[index] = currentSampleState;
        // increase the buffer index
        index = (index + 1) % windowSize;

        return this.computeState(preferences);
    }

    private HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> computeState(StorageAccessor preferences) {
        int walking = 0;
        for (ActivityState windowState : this.states) {
            if (windowState == ActivityState.WALKING) walking++;
        }
        HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> motionStates = new HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState>();

        int walkingState = 0;
        // The share is taken over the full array length, so with a window of 3 and one sample
        // stored, the two empty slots dilute it. No walking entries gives NOT_ACTIVE without
        // reading the percent configs; the map always holds just the WALKING key.
        if ((walkingState = GeoMath.percentageOf(walking, this.states.length)) > 0) { // matching motion 
            if (walkingState > preferences.getIntConfig(KLConstants.MOTION_ACTIVE_PERCENT)) {
                motionStates.put(KLMotionDetection.MotionFeature.WALKING, KLMotionDetection.MotionState.ACTIVE);
            } else {
                if (walkingState > preferences.getIntConfig(KLConstants.MOTION_SUSPECT_PERCENT)) {
                    motionStates.put(KLMotionDetection.MotionFeature.WALKING, KLMotionDetection.MotionState.SUSPECT_ACTIVE);
                } else {
                    motionStates.put(KLMotionDetection.MotionFeature.WALKING, KLMotionDetection.MotionState.NOT_ACTIVE);
                }
            }
        } else { // not matching motion
            motionStates.put(KLMotionDetection.MotionFeature.WALKING, KLMotionDetection.MotionState.NOT_ACTIVE);
        }
        return motionStates;
    }
}
