package com.kl.kitlocate.obfuscated;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.kl.kitlocate.shared.KLConstants;

/**
 * Samples the accelerometer while attached to a service and counts its readings: a reading whose
 * acceleration departs from gravity by more than the shake threshold is walking, by less than the
 * noise threshold is other (the device rests), and between the two is unknown. Each attach starts
 * a new count; detach stops the sensor.
 */
public class MotionSample implements SensorEventListener {

    /**
     * The counts of one sampling.
     */
    public static class Snapshot {
        private final int walking;
        private final int unknown;
        private final int other;

        public Snapshot(final int walking, final int unknown, final int other) {
            this.walking = walking;
            this.unknown = unknown;
            this.other = other;
        }

        public int getWalkingCount() {
            return walking;
        }

        public int getUnknownCount() {
            return unknown;
        }

        public int getOtherCount() {
            return other;
        }
    }

    private SensorManager sensorManager;
    private float walkingThreshold;
    private float noiseThreshold;
    private int walking;
    private int unknown;
    private int other;

    public synchronized void attach(final Service service) {
        walking = 0;
        unknown = 0;
        other = 0;
        StorageAccessor storage = new StorageAccessor(service);
        walkingThreshold = storage.getFloatConfig(KLConstants.SHAKE_THRESHOLD);
        noiseThreshold = storage.getFloatConfig(KLConstants.MOTION_NOISE_THRESHOLD);
        if (sensorManager == null) {
            SensorManager manager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager = manager;
            }
        }
    }

    public synchronized void detach() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    /**
     * The counts since the last attach, or null when no reading came.
     */
    public synchronized Snapshot getLatest() {
        if (walking + unknown + other == 0) {
            return null;
        }
        return new Snapshot(walking, unknown, other);
    }

    @Override
    public synchronized void onSensorChanged(final SensorEvent event) {
        if (event.values.length < 3) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float departure = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        if (departure > walkingThreshold) {
            walking++;
        } else if (departure < noiseThreshold) {
            other++;
        } else {
            unknown++;
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }
}
