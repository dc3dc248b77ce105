/*
 * Runs the library's background work the way Android drives it: firing alarms, the location
 * service, the boot broadcast and passive fixes. Each test starts a fresh process with location on
 * and a server the library is already set up against, and the server is stopped after every test.
 * Results are awaited by polling, because the services do their work on other threads.
 */
package com.kl.kitlocate.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.obfuscated.LocationCacheManager;
import com.kl.kitlocate.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The background iterations that Android drives: alarms, the services, boot and passive fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationEngineTest {

    /**
     * The server that Host.initialized started, kept so tearDown can stop it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.locationOn();
        server = Host.initialized();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firedAlarmRunsTheLocationServiceWhichStoresTheFixAndSetsTheNextAlarm() throws Exception {
        // True when a LOCATION alarm was there to fire.
        assertTrue(Host.fireAlarm("LOCATION"));
        // Gives the started service time to ask for updates before the fix is posted.
        Thread.sleep(500);
        Host.move("network", 32.3, 34.9, 25f);
        // The run is over once it has scheduled the next LOCATION alarm.
        Host.await(() -> Host.hasAlarm("LOCATION"), 30);
        // The network fix delivered during the run became the cached last location.
        assertEquals(32.3f, LocationCacheManager.getLastLocation(Host.app()).getLatitude(), 0.0001f);
    }

    @Test
    public void bootCompletedReschedulesTheLostAlarms() throws Exception {
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Cancels every scheduled alarm, as a reboot would lose them.
        shadowOf(alarms).getScheduledAlarms().forEach(alarm -> alarms.cancel(alarm.operation));
        assertFalse(Host.hasAlarm("LOCATION"));
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast must schedule both the LOCATION and COMMUNICATION alarms again.
        Host.await(() -> Host.hasAlarm("LOCATION") && Host.hasAlarm("COMMUNICATION"), 20);
    }

    @Test
    public void passiveFixAfterALocationRunBecomesTheNewestCachedFix() throws Exception {
        assertTrue(Host.fireAlarm("LOCATION"));
        Thread.sleep(500);
        Host.move(LocationManager.PASSIVE_PROVIDER, 31.5, 34.5, 40f);
        KLLocationValue newest = Host.await(() -> {
            KLLocationValue found = LocationCacheManager.getInstance().getRecentLocation(Host.app(),
                    new com.kl.kitlocate.obfuscated.StorageAccessor(Host.app()), false, false);
            // Returns null until the newest cached fix has the passive latitude, so the polling
            // goes on. 31.5 is exact in float, which keeps the == comparison reliable.
            return KLLocationValue.isLocationFound(found) && found.getLatitude() == 31.5f ? found : null;
        }, 10);
        assertEquals(34.5f, newest.getLongitude(), 0.0001f);
    }
}
