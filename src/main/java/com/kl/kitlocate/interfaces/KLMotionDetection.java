/*
 * Public switches for motion detection and parking detection, plus a stored preference on whether
 * motion detection may use the accelerometer. Each register overload enables its feature singleton
 * with the flag true and either a response class or null. Each unregister builds a StorageAccessor
 * from the given context and disables the matching feature. Two nested enums give callers a motion
 * state that knows whether it is final, and a walking or driving feature that maps to its own
 * three string config keys.
 */
package com.kl.kitlocate.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.obfuscated.ConfigKey;
import com.kl.kitlocate.obfuscated.FeatureMotionDetection;
import com.kl.kitlocate.obfuscated.KitLocateCore;
import com.kl.kitlocate.obfuscated.ParkingDetectionFeature;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLMotionResponse;
import com.kl.kitlocate.utilities.interfaces.IKLParkingResponse;

/**
 * Each public call here hands its work to KitLocateCore.runAsync, so it returns before the
 * feature state or the stored preference has changed.
 */
@KitLocateInterface
public class KLMotionDetection {
    /**
     * SUSPECT_ACTIVE and SUSPECT_NOT_ACTIVE carry false, while ACTIVE and NOT_ACTIVE carry true.
     * isFinalState returns that flag, so a caller can tell a settled reading from a tentative one.
     */
    @KitLocateInterface
    public enum MotionState {
        SUSPECT_ACTIVE(false),
        SUSPECT_NOT_ACTIVE(false),
        ACTIVE(true),
        NOT_ACTIVE(true);

        private boolean finalState;

        MotionState(boolean finalState) {
            this.finalState = finalState;
        }

        public boolean isFinalState() {
            return finalState;
        }
    };

    /**
     * Each constant overrides all three abstract getters, so code holding a MotionFeature reaches
     * the matching motion-iteration, location-iteration and client-state keys without switching on
     * the constant. A new constant must supply all three.
     */
    @KitLocateInterface
    public enum MotionFeature {
        WALKING {
            @Override
            public ConfigKey<String> getLCLMotionIterationState() {
                return KLConstants.LCL_WALKING_MOTION_ITERATION_STATE;
            }

            @Override
            public ConfigKey<String> getLCLLocationIterationState() {
                return KLConstants.LCL_WALKING_LOCATION_ITERATION_STATE;
            }

            @Override
            public ConfigKey<String> getLCLClientState() {
                return KLConstants.LCL_WALKING_CLIENT_STATE;
            }
        }
        ,
        DRIVING {
            @Override
            public ConfigKey<String> getLCLMotionIterationState() {
                return KLConstants.LCL_DRIVING_MOTION_ITERATION_STATE;
            }

            @Override
            public ConfigKey<String> getLCLLocationIterationState() {
                return KLConstants.LCL_DRIVING_LOCATION_ITERATION_STATE;
            }

            @Override
            public ConfigKey<String> getLCLClientState() {
                return KLConstants.LCL_DRIVING_CLIENT_STATE;
            }
        };

        public abstract ConfigKey<String> getLCLMotionIterationState();

        public abstract ConfigKey<String> getLCLLocationIterationState();

        public abstract ConfigKey<String> getLCLClientState();
    }

    /**
     * Makes the same call as the one-argument overload, except that the given response class is
     * passed to enable instead of null.
     */
    @KitLocateInterface
    public static void registerMotionDetection(final Context context, final Class<? extends IKLMotionResponse> motionResponseClass) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                FeatureMotionDetection.getInstance().enable(context, true, motionResponseClass);
            }
        }, "registerMotionDetection");
    }


    @KitLocateInterface
    public static void registerMotionDetection(final Context context) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                // No response class is given here, so null goes to enable.
                FeatureMotionDetection.getInstance().enable(context, true, null);
            }
        }, "registerMotionDetection");
    }


    @KitLocateInterface
    public static void setMotionDetectionAllowUseAccelerometer(final Context context, final boolean allowed) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                // Only writes the boolean preference; nothing here enables, disables or restarts
                // motion detection.
                new StorageAccessor(context).setBooleanPref(KLConstants.MOTION_DETECTION_ALLOW_ACCELEROMETER, allowed);
            }
        }, "setMotionDetectionAllowUseAccelerometer");
    }

    @KitLocateInterface
    public static void unregisterMotionDetection(final Context context) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                // A new StorageAccessor is made on each call, from the context captured when the
                // call was queued.
                StorageAccessor storage = new StorageAccessor(context);
                FeatureMotionDetection.getInstance().disable(storage, true);
            }
        }, "unregisterMotionDetection");
    }


    /**
     * Parking counterpart of the one-argument registerMotionDetection, passing null as the
     * response class.
     */
    @KitLocateInterface
    public static void registerParkingDetection(final Context context) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                ParkingDetectionFeature.getInstance().enable(context, true, null);
            }
        }, "registerParkingDetection");
    }


    /**
     * Passes the given parking response class to enable in place of null.
     */
    @KitLocateInterface
    public static void registerParkingDetection(final Context context, final Class<? extends IKLParkingResponse> parkingResponseClass) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                ParkingDetectionFeature.getInstance().enable(context, true, parkingResponseClass);
            }
        }, "registerParkingDetection");
    }

    @KitLocateInterface
    public static void unregisterParkingDetection(final Context context) {
        KitLocateCore.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                // Mirrors unregisterMotionDetection, but for the parking feature.
                ParkingDetectionFeature.getInstance().disable(new StorageAccessor(context), true);
            }
        }, "unregisterParkingDetection");
    }
}
