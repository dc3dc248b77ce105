/*
 * Drives geofence and periodic-location features end to end after a real init against
 * StandInServer, with locations injected through Host. The response classes below are handed to
 * the library by class, so the library builds them itself, and they report by adding text entries
 * to Host.calls. RESPONSE reports the results of saving and removing geofences. Tests wait for
 * entries through Host.call and Host.await. iterateAt is the usual way to make one
 * location-service run happen at a given position.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.obfuscated.ConfigStore;
import com.kl.kitlocate.obfuscated.ManagerRegistry;
import com.kl.kitlocate.obfuscated.StatisticsRecord;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.server.StandInServer;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLAddRemoveGeofenceResponse;
import com.kl.kitlocate.utilities.interfaces.IKLGeofenceResponse;
import com.kl.kitlocate.utilities.interfaces.IKLPeriodicResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Geofences and periodic location through the public API, after init against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KLLocationTest {

    /**
     * Only entry and exit are recorded, as "geofenceIn:<user id>" or "geofenceOut:<user id>" of
     * the first geofence in the batch; the arm callbacks are ignored.
     */
    public static class Geofences implements IKLGeofenceResponse {
        @Override
        public void geofenceInArm(Context context, ArrayList<KLGeofence> geofences) {
        }

        @Override
        public void geofenceOutArm(Context context, ArrayList<KLGeofence> geofences) {
        }

        @Override
        public void geofenceIn(Context context, ArrayList<KLGeofence> geofences) {
            // Only the first geofence is read, so a batch holding several geofences shows up under
            // one id.
            Host.calls.add("geofenceIn:" + geofences.get(0).getIDUser());
        }

        @Override
        public void geofenceOut(Context context, ArrayList<KLGeofence> geofences) {
            Host.calls.add("geofenceOut:" + geofences.get(0).getIDUser());
        }
    }

    public static class Periodic implements IKLPeriodicResponse {
        @Override
        public void onPeriodicLocation(Context context, KLLocationValue location) {
            // The entry carries the latitude, so tests can tell which position produced a report.
            Host.calls.add("periodic:" + location.getLatitude());
        }
    }

    /**
     * Its constructor always throws, so every attempt by the library to build the response class
     * fails with the message "not configured".
     */
    public static class UnbuildablePeriodic extends Periodic {
        public UnbuildablePeriodic() {
            throw new IllegalStateException("not configured");
        }
    }

    /**
     * Save and removal results become "saved:<user id>" or "refused:<user id>", which Host.call
     * matches by prefix and answers with the id.
     */
    private static final IKLAddRemoveGeofenceResponse RESPONSE = new IKLAddRemoveGeofenceResponse() {
        @Override
        public void success(int requestId, KLGeofence geofence) {
            Host.calls.add("saved:" + geofence.getIDUser());
        }

        @Override
        public void fail(int requestId, KLGeofence geofence) {
            Host.calls.add("refused:" + geofence.getIDUser());
        }
    };

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.locationOn();
        // Every test starts in a fresh process with location on and a completed init, so the
        // library's alarms exist before any test fires them.
        server = Host.initialized();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Gives the device a fix and lets the location service run on it. */
    private void iterateAt(double latitude, double longitude) throws Exception {
        // The fix is placed before the LOCATION alarm fires so that the run sees it, and the sleep
        // gives the run time to work on it.
        Host.move("network", latitude, longitude, 15f);
        Host.fireAlarm("LOCATION");
        Thread.sleep(300);
        Host.move("network", latitude, longitude, 15f);
    }

    @Test
    public void geofenceIsSavedRemovedAndRefusedASecondRemoval() throws Exception {
        KLGeofence geofence = new KLGeofence(32.1f, 34.8f, 100f, KLGeofence.Type.IN).setIDUser("home");
        geofence.save(Host.app(), RESPONSE);
        assertEquals("home", Host.call("saved", 5));
        StorageAccessor storage = new StorageAccessor(Host.app());
        // The primary id is read while the geofence is stored, so the later lookup can show that
        // the row is gone.
        long id = geofence.getIDPrimary();
        assertEquals("home", storage.findGeofenceById(id).getIDUser());
        // A change that the database refuses (its group column takes no null) is not reported saved.
        geofence.setGroup(null).save(Host.app(), RESPONSE);
        assertEquals("home", Host.call("refused", 5));
        // An empty group, unlike null, is accepted.
        geofence.setGroup("").save(Host.app(), RESPONSE);
        assertEquals("home", Host.call("saved", 5));

        // Removal reports success through the same "saved" callback.
        KLLocation.removeGeofence(Host.app(), geofence, RESPONSE);
        assertEquals("home", Host.call("saved", 5));
        assertNull(storage.findGeofenceById(id));
        assertFalse(geofence.isInDB());
        // A second removal of a geofence that is no longer stored is refused.
        KLLocation.removeGeofence(Host.app(), geofence, RESPONSE);
        assertEquals("home", Host.call("refused", 5));
    }

    @Test
    public void detectionReportsEnteringAnInGeofenceAndLeavingAnOutGeofence() throws Exception {
        // An IN geofence fires when the device enters it, an OUT geofence when it leaves it.
        new KLGeofence(32.1f, 34.8f, 150f, KLGeofence.Type.IN).setIDUser("entrance")
                .setInVerificationCounter(0).setOutVerificationCounter(0).save(Host.app(), RESPONSE);
        new KLGeofence(32.1f, 34.8f, 150f, KLGeofence.Type.OUT).setIDUser("exit")
                .setInVerificationCounter(0).setOutVerificationCounter(0).save(Host.app(), RESPONSE);
        // Two waits, one for each of the two "saved" reports, so detection starts only after both
        // geofences are stored.
        Host.call("saved", 5);
        Host.call("saved", 5);
        KLLocation.registerGeofenceDetection(Host.app(), Geofences.class);

        Host.await(() -> {
            // Each poll runs one more location iteration at the centre until the entry is
            // reported.
            iterateAt(32.1, 34.8);
            return Host.calls.contains("geofenceIn:entrance");
        }, 60);
        Host.await(() -> {
            // 32.2 is about 11 km north of the centre, well outside the 150 m radius.
            iterateAt(32.2, 34.8);
            return Host.calls.contains("geofenceOut:exit");
        }, 60);
        // The IN geofence must not report leaving, since only OUT geofences fire on exit.
        assertFalse(Host.calls.contains("geofenceOut:entrance"));
    }

    @Test
    public void inaccurateFixIsCheckedAgainstTheFallbackRadius() throws Exception {
        ConfigStore config = ManagerRegistry.getInstance().getConfigStore();
        // The limits are written straight into the local ConfigStore instead of coming from the
        // server, so they apply from the next run.
        config.saveConfig(Host.app(), KLConstants.GEOFENCE_MAX_ACCURACY.getKey(), "100");
        config.saveConfig(Host.app(), KLConstants.GEOFENCE_FALLBACK_RADIUS.getKey(), "20");
        new KLGeofence(32.1f, 34.8f, 100f, KLGeofence.Type.IN).setIDUser("gate").save(Host.app(), RESPONSE);
        Host.call("saved", 5);
        KLLocation.registerGeofenceDetection(Host.app(), Geofences.class);
        // 330 m away, 400 m accurate: the geofence is reached within the fix's accuracy, not
        // within the fallback radius, so the fix is marked as a problem.
        Host.await(() -> {
            // 0.003° of latitude is about 333 m; 400 m accuracy is above the 100 m maximum set
            // above.
            Host.move("network", 32.103, 34.8, 400f);
            Host.fireAlarm("LOCATION");
            Thread.sleep(300);
            return hasStatistic("Geofences not match");
        }, 60);
    }

    @Test
    public void periodicLocationReportsEachDistanceTriggerUntilUnregistered() throws Exception {
        // The interval is 3 600 000 ms (an hour), so within the test only the 500 m distance
        // trigger can cause reports.
        KLLocation.registerPeriodicLocation(Host.app(), 3600000L, 500f, Periodic.class);
        Host.await(() -> {
            iterateAt(32.1, 34.8);
            return Host.calls.contains("periodic:32.1");
        }, 60);
        Host.await(() -> {
            // 0.02° of latitude is about 2.2 km, more than the 500 m distance, so a second report
            // is due.
            iterateAt(32.12, 34.8);
            return Host.calls.contains("periodic:32.12");
        }, 60);

        KLLocation.unregisterPeriodicLocation(Host.app());
        // The wait before clearing lets any report already under way arrive, so only reports made
        // after unregistering are counted.
        Thread.sleep(500);
        Host.calls.clear();
        for (int run = 0; run < 3; run++) {
            // The positions 32.2, 32.3 and 32.4 are each about 11 km apart, which a registered
            // request would report.
            iterateAt(32.2 + run / 10.0, 34.8);
            Thread.sleep(500);
        }
        assertTrue(Host.calls.toString(), !Host.calls.toString().contains("periodic"));
    }

    @Test
    public void responseClassThatFailsToBeCreatedIsRecorded() throws Exception {
        KLLocation.registerPeriodicLocation(Host.app(), 3600000L, 500f, UnbuildablePeriodic.class);
        Host.await(() -> {
            iterateAt(32.1, 34.8);
            // A response class that cannot be built must leave a statistic holding its exception
            // message.
            return hasStatistic("not configured");
        }, 60);
    }

    private static boolean hasStatistic(String mark) {
        // Checks the content of every locally stored statistic for the given text.
        for (StatisticsRecord row : ManagerRegistry.getInstance().getStatisticsStore().loadStatistics(Host.app(), false)) {
            if (row.getContent().contains(mark)) {
                return true;
            }
        }
        return false;
    }
}
