/*
 * Checks four rules of the location engine in isolation. When a ServiceRunner accepts a start
 * intent, a GPS request made without screen awareness survives the screen turning off, building
 * FeatureParams clears the location problem counter, and GeoMath converts angles to distances on
 * the Earth. Each test starts from the state Host.newProcess sets up.
 */
package com.kl.kitlocate.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The rules that the location engine's runs rest on: when a mode may start a run, GPS requests
 * against the screen, escalation after location problems, and distances on the globe.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void runForcedBehindAnotherKeepsTheRunnerBusyUntilItEnds() throws Exception {
        // Released each time performTask begins, so the test knows a run is in progress.
        Semaphore started = new Semaphore(0);
        // Keeps performTask blocked until the test releases it, holding the runner busy.
        Semaphore finish = new Semaphore(0);
        ServiceRunner runner = new ServiceRunner() {
            @Override
            protected void prepareTask(Service parentService, LocationMode mode) {
            }

            @Override
            protected void runTask(Service parentService, StorageAccessor storage, LocationMode mode, boolean isAlarm) {
            }

            @Override
            protected ServicePlan performTask(Service parentService, StorageAccessor storage, LocationMode mode, boolean isAlarm) throws InterruptedException {
                started.release();
                finish.acquire();
                return new ServicePlan(mode);
            }
        };
        Service service = Robolectric.buildService(KLLocationService.class).get();
        // The ACQUIRE extra marks the start as an alarm-driven one, which may be forced behind a
        // running task.
        Intent alarm = new Intent().putExtra("ACQUIRE", true);
        assertTrue(runner.handleStartIntent(service, alarm, LocationMode.LOCATION));
        assertTrue(started.tryAcquire(5, TimeUnit.SECONDS));
        // Accepted even though the first run is still blocked: the forced run waits its turn
        // instead of being dropped.
        assertTrue(runner.handleStartIntent(service, alarm, LocationMode.LOCATION));
        finish.release();
        // Only after the first run ends does the second one start, so the two ran one after the
        // other.
        assertTrue(started.tryAcquire(5, TimeUnit.SECONDS));
        // A plain start intent arriving while the forced run is still going is refused.
        assertFalse("the forced run is still going", runner.handleStartIntent(service, new Intent(), LocationMode.LOCATION));
        // Frees the blocked run so no worker thread stays stuck after the test.
        finish.release(2);
    }

    @Test
    public void gpsUpdatesStartedWithoutScreenAwarenessOutliveTheScreenGoingOff() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationCallback callback = new LocationCallback(context);
        LocationUpdateManager updates = LocationUpdateManager.getInstance();
        // The same callback is registered twice, first with the last flag true and then false; the
        // test expects the later request not to depend on the screen.
        updates.startLocationUpdates(context, manager, 0, 0f, callback, Looper.getMainLooper(), true);
        updates.startLocationUpdates(context, manager, 0, 0f, callback, Looper.getMainLooper(), false);
        // Turning the screen off goes through the dispatcher, the same path the app's own screen
        // events take.
        Dispatcher.getInstance(context).dispatchAppEvent(context, Events.EventType.SCREEN_STATE_CHANGED, new ScreenStateEvent(false));
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(callback));
    }

    @Test
    public void foundLocationEndsTheProblemEscalation() {
        StorageAccessor storage = new StorageAccessor(context);
        // A raised counter, as after two runs with location problems.
        storage.setIntPref(KLConstants.LOCATION_PROBLEM_COUNTER, 2);
        FeatureParams merged = new FeatureParams(storage, "test", true, new ArrayList<FeatureParams>(), true);
        assertFalse(merged.isAvoid());
        // Building the merged parameters resets the counter to 0 and lifts the avoid state.
        assertEquals(0, storage.getIntPref(KLConstants.LOCATION_PROBLEM_COUNTER));
    }

    @Test
    public void degreesAndArcsecondsAreArcsOfTheEarth() {
        // One degree of arc is the Earth's circumference over 360: about 40,075 km / 360 ≈ 111.3
        // km. One arcsecond is that over 3,600: 111.3 km / 3,600 ≈ 30.9 m.
        assertEquals(111.3f, GeoMath.degreesToKilometers(1f), 0.1f);
        assertEquals(30.9f, GeoMath.arcsecondsToMeters(1f), 0.1f);
    }
}
