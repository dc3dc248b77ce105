/*
 * Tests motion and parking detection end to end after an init in which StandInServer sets the
 * motion sampling interval. The device is moved with GPS fixes whose timestamps follow a simulated
 * clock. It is "carried" by feeding the Robolectric accelerometer alternating readings while the
 * started services run. Motion callbacks are recorded as "motion:<feature> <state>" and parking as
 * "parking:<latitude>". Tests poll Host.calls for these entries.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.server.StandInServer;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLMotionResponse;
import com.kl.kitlocate.utilities.interfaces.IKLParkingResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * Motion and parking detection through the public API, after init against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KLMotionDetectionTest {

    public static class Motions implements IKLMotionResponse {
        @Override
        public void onMotionStateChanged(Context context, HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> states) {
            for (KLMotionDetection.MotionFeature feature : states.keySet()) {
                // One entry is added per feature in the map, so a single callback can yield
                // several entries.
                Host.calls.add("motion:" + feature + " " + states.get(feature));
            }
        }
    }

    public static class Parking implements IKLParkingResponse {
        @Override
        public void parkingDetected(Context context, KLLocationValue location) {
            Host.calls.add("parking:" + location.getLatitude());
        }
    }

    private StandInServer server;
    /**
     * The simulated fix time starts 100 s in the past and moves forward 10 s per fix, but never
     * past the real current time.
     */
    private long clock;
    /** Whether a sampling listened to the accelerometer while the device was carried. */
    private boolean sampled;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.locationOn();
        Host.accelerometer();
        // The server tunes motion samplings to a second.
        server = Host.startServer();
        // The config is set before init so that the init sync brings it in.
        server.putConfig(KLConstants.MOTION_DEFAULT_INTERVAL.getKey(), "1000");
        Host.initialized(server);
        clock = System.currentTimeMillis() - 100_000L;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fix 10 s after the last one (or now), as the location service runs on it. */
    private void driveTo(double latitude) throws Exception {
        // Capping at the current time keeps fix times from running ahead of the real clock once
        // the 100 s head start is used up.
        clock = Math.min(clock + 10_000L, System.currentTimeMillis());
        Host.moveAt("gps", latitude, 34.8, 5f, clock);
        // The fix is placed again after the run so that the device stays at the same spot until
        // the next step.
        Host.fireAlarm("LOCATION");
        Thread.sleep(200);
        Host.moveAt("gps", latitude, 34.8, 5f, clock);
    }

    @Test
    public void drivingSpeedReportsDrivingAndRestEndsIt() throws Exception {
        KLMotionDetection.registerMotionDetection(Host.app(), Motions.class);
        double[] latitude = {32.1};
        Host.await(() -> {
            // Each step of 0.002° (about 222 m) takes 10 s of fix time, roughly 22 m/s, a driving
            // speed.
            latitude[0] += 0.002;
            driveTo(latitude[0]);
            return Host.calls.contains("motion:DRIVING ACTIVE");
        }, 90);
        Host.await(() -> {
            // Repeating the same latitude means zero speed, which should end the driving state.
            driveTo(latitude[0]);
            return Host.calls.contains("motion:DRIVING NOT_ACTIVE");
        }, 90);
    }

    /** Two seconds at rest while the device is carried by a walker, as the services run. */
    private void walkAt(double latitude) throws Exception {
        clock = Math.min(clock + 10_000L, System.currentTimeMillis());
        Host.moveAt("gps", latitude, 34.8, 5f, clock);
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        // 40 readings 50 ms apart give two seconds; services run before each reading so that any
        // sampling can register its listener.
        for (int reading = 0; reading < 40; reading++) {
            Host.runStartedServices();
            // Becomes and stays true as soon as any sensor listener is seen registered.
            sampled |= !org.robolectric.Shadows.shadowOf(sensors).getListeners().isEmpty();
            // The vertical value swings between 12.8 and 6.8, about ±3 around the 9.8 mean of
            // gravity, a walking rhythm.
            Host.accelerate(0f, 0f, reading % 2 == 0 ? 12.8f : 6.8f);
            Thread.sleep(50);
        }
    }

    @Test
    public void accelerometerWalkingReportsWalkingAndNothingAfterUnregistering() throws Exception {
        KLMotionDetection.registerMotionDetection(Host.app(), Motions.class);
        driveTo(32.1);
        Host.await(() -> {
            walkAt(32.1);
            // A registration that reached the library after that run's plan waits for the next
            // location iteration.
            if (!sampled) {
                Host.fireAlarm("LOCATION");
            }
            return Host.calls.contains("motion:WALKING ACTIVE");
        }, 90);

        KLMotionDetection.unregisterMotionDetection(Host.app());
        Thread.sleep(500);
        Host.calls.clear();
        // The device now drives, which a registered detection would report.
        for (double latitude = 32.102; latitude < 32.12; latitude += 0.002) {
            driveTo(latitude);
        }
        Thread.sleep(500);
        Host.idle();
        assertTrue(Host.calls.toString(), !Host.calls.toString().contains("motion:"));
    }

    @Test
    public void withTheAccelerometerDisallowedNoSamplingRuns() throws Exception {
        // The accelerometer is disallowed before registering, so no sampling may add a sensor
        // listener.
        KLMotionDetection.setMotionDetectionAllowUseAccelerometer(Host.app(), false);
        KLMotionDetection.registerMotionDetection(Host.app(), Motions.class);
        driveTo(32.1);
        for (int run = 0; run < 8; run++) {
            walkAt(32.1);
        }
        // Eight two-second walks must never show a registered sensor listener.
        assertTrue(!sampled);
        assertTrue(Host.calls.toString(), !Host.calls.toString().contains("WALKING ACTIVE"));
    }

    @Test
    public void driveThenWalkAtAStoredPlaceIsAParkingUntilUnregistered() throws Exception {
        // A stored geofence at 32.12 marks the place where the drive ends; it is saved with no
        // response callback.
        new com.kl.kitlocate.class_interface.KLGeofence(32.12f, 34.8f, 100f, com.kl.kitlocate.class_interface.KLGeofence.Type.IN).save(Host.app());
        KLMotionDetection.registerParkingDetection(Host.app(), Parking.class);
        double[] latitude = {32.1};
        // Ten steps of 0.002° bring the latitude from 32.1 to 32.12, ending the drive at the
        // stored place.
        for (int step = 0; step < 10; step++) {
            latitude[0] += 0.002;
            driveTo(latitude[0]);
        }
        Host.await(() -> {
            walkAt(32.12);
            return Host.calls.contains("parking:32.12");
        }, 90);

        KLMotionDetection.unregisterParkingDetection(Host.app());
        Thread.sleep(500);
        Host.calls.clear();
        for (int run = 0; run < 5; run++) {
            // Walking again at the same place after unregistering must not report parking.
            walkAt(32.12);
        }
        assertTrue(Host.calls.toString(), !Host.calls.toString().contains("parking"));
    }
}
