/*
 * Feeds made-up accelerometer readings into a motion detector built with the configuration's
 * default shake, motion and noise thresholds. It checks that the detector counts shakes and
 * reports motion. The detector's callback is overridden to count its calls in a field, so the test
 * can tell a single report from repeated ones.
 */
package com.kl.kitlocate.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.kl.kitlocate.shared.KLConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The idle check's motion rule, with the thresholds that the configuration gives by default.
 */
@RunWith(RobolectricTestRunner.class)
public class AccelerometerMotionDetectorTest {

    /**
     * Number of onMotionDetected calls, read at the end to check that motion is reported only
     * once.
     */
    private int reports;

    private final AccelerometerMotionDetector detector = new AccelerometerMotionDetector(
            KLConstants.SHAKE_THRESHOLD.getDefaultValue(),
            KLConstants.MOTION_THRESHOLD.getDefaultValue(),
            KLConstants.MOTION_NOISE_THRESHOLD.getDefaultValue()) {
        @Override
        protected void onMotionDetected() {
            reports++;
        }
    };

    /**
     * Wraps the three axis values in a Robolectric accelerometer event and hands it to the
     * detector, just as Android would.
     */
    private void sample(float x, float y, float z) {
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build();
        detector.onSensorChanged(event);
    }

    @Test
    public void shakesAreCountedAndMotionIsReportedOnce() {
        // Device at rest with gravity on z; this first reading is the one the next reading is
        // compared against.
        sample(0f, 0f, 9.8f);
        // Each axis moves by at most 1.0, which is enough for a shake but not for motion.
        sample(1.0f, 1.0f, 9.6f);
        assertEquals("a change over the shake threshold counts a shake", 1, detector.getMotionCount());
        assertFalse("but it is not yet motion", detector.isMotionDetected());

        // A far larger swing (4, 4 and -3.6 against the previous reading) turns the counted shakes
        // into motion.
        sample(4f, 4f, 6f);
        assertTrue(detector.isMotionDetected());
        // Another big change after motion was found must not fire the callback a second time.
        sample(0f, 0f, 9.8f);
        assertEquals("motion is reported once", 1, reports);
    }
}
