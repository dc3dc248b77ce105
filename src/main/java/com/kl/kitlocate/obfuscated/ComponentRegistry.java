package com.kl.kitlocate.obfuscated;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.kl.kitlocate.shared.KLConstants;

/**
 * The checks of the components that a run needs before it starts.
 */
public final class ComponentRegistry {

    /**
     * Whether motion may be sampled: the app allows the accelerometer, the device has one, and
     * motion or parking detection is registered.
     */
    public static final class Checker {
        public boolean isActive(final Service service, final StorageAccessor storage) {
            if (!storage.getBooleanPref(KLConstants.MOTION_DETECTION_ALLOW_ACCELEROMETER)) {
                return false;
            }
            SensorManager manager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
            if (manager == null || manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                return false;
            }
            return FeatureMotionDetection.getInstance().isEnabled(storage) || ParkingDetectionFeature.getInstance().isEnabled(storage);
        }
    }

    private static final ComponentRegistry instance = new ComponentRegistry();

    private final Checker checker = new Checker();

    public static ComponentRegistry getInstance() {
        return instance;
    }

    private ComponentRegistry() {
    }

    public Checker getChecker() {
        return checker;
    }
}
