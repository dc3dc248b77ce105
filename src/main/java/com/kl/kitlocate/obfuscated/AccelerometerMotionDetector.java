/*
 * A sensor listener that compares each reading with the previous one. When the sum of the absolute
 * per-axis changes is above firstThreshold, it counts one shake. After per-axis changes below
 * noiseThreshold are zeroed, a sum above totalThreshold latches motionDetected and calls
 * onMotionDetected. The owner reads and resets the shake count between rounds. The latch is never
 * cleared, so once it is set, later samples are ignored.
 */
package com.kl.kitlocate.obfuscated;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public abstract class AccelerometerMotionDetector implements SensorEventListener {
    private static final String TAG = AccelerometerMotionDetector.class.getSimpleName() + ": ";
    private final float firstThreshold;
    private boolean hasLastValues = false;
    private float lastX = 0.0f;
    private float lastY = 0.0f;
    private float lastZ = 0.0f;
    /**
     * Volatile because the waiting thread reads it. It changes only inside the synchronized
     * processSample or through resetMotionCount.
     */
    private volatile int motionCount;
    private volatile boolean motionDetected = false;
    private final float noiseThreshold;
    private final float totalThreshold;

    protected abstract void onMotionDetected();

    public AccelerometerMotionDetector(float firstThreshold, float totalThreshold, float noiseThreshold) {
        this.firstThreshold = firstThreshold;
        this.totalThreshold = totalThreshold;
        this.noiseThreshold = noiseThreshold;
        this.motionCount = 0;
    }

    public void onSensorChanged(SensorEvent event) {
        processSample(event);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private synchronized void processSample(SensorEvent sensorEvent) {
        if (!isMotionDetected()) {
            // An axis missing from the event keeps its previous value, so its change counts as
            // zero.
            float currentX = this.lastX;
            if (sensorEvent.values.length > 0) {
                currentX = sensorEvent.values[0];
            }
            float currentY = this.lastY;
            if (sensorEvent.values.length > 1) {
                currentY = sensorEvent.values[1];
            }
            float currentZ = this.lastZ;
            if (sensorEvent.values.length > 2) {
                currentZ = sensorEvent.values[2];
            }
            // The first sample only seeds the previous values and is never compared.
            if (!this.hasLastValues) {
                this.lastX = currentX;
                this.lastY = currentY;
                this.lastZ = currentZ;
                this.hasLastValues = true;
                return;
            }
            float xDiff = Math.abs(this.lastX - currentX);
            float yDiff = Math.abs(this.lastY - currentY);
            float zDiff = Math.abs(this.lastZ - currentZ);
            // For example, changes of 0.4, 0.3 and 0.5 sum to 1.2, which counts as a shake when
            // firstThreshold is 1.0. With noiseThreshold 0.45, the x and y changes are zeroed,
            // leaving a total of 0.5, which is no motion when totalThreshold is 2.0.
            if (xDiff + yDiff + zDiff > this.firstThreshold) {
                incrementMotionCount();
            }
            if (xDiff < this.noiseThreshold) {
                xDiff = 0.0f;
            }
            if (yDiff < this.noiseThreshold) {
                yDiff = 0.0f;
            }
            if (zDiff < this.noiseThreshold) {
                zDiff = 0.0f;
            }
            float totalDiff = (xDiff + yDiff) + zDiff;
            // The previous values move forward on every compared sample, so each reading is
            // measured against the one just before it rather than against a fixed baseline.
            this.lastX = currentX;
            this.lastY = currentY;
            this.lastZ = currentZ;
            if (totalDiff > this.totalThreshold) {
                this.motionDetected = true;
                onMotionDetected();
            }
        }
    }

    protected int getMotionCount() {
        return this.motionCount;
    }

    protected void resetMotionCount() {
        this.motionCount = 0;
    }

    private void incrementMotionCount() {
        this.motionCount++;
    }

    protected boolean isMotionDetected() {
        return this.motionDetected;
    }
}
