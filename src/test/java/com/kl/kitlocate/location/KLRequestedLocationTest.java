/*
 * Covers location requests that an app starts through KLRequestedLocation: single requests that
 * time out, find a fix or are stopped, a stored stub location that answers a request, and an
 * ongoing request that reports fixes until it is stopped. Fixes are injected through Host. The
 * shared recorder turns each outcome into a "found:<latitude>" or "none:" entry in Host.calls.
 */
package com.kl.kitlocate.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.obfuscated.LocationCacheManager;
import com.kl.kitlocate.obfuscated.ManagerRegistry;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.obfuscated.StorageAccessorTest;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLFoundLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Locations that the app asks for, from fixes of Android's location providers.
 */
@RunWith(RobolectricTestRunner.class)
public class KLRequestedLocationTest {

    /**
     * "none:" has nothing after its colon, so Host.call("none", …) answers with an empty string.
     */
    private final IKLFoundLocation recorder = new IKLFoundLocation() {
        @Override
        public void foundLocation(KLLocationValue location) {
            Host.calls.add("found:" + location.getLatitude());
        }

        @Override
        public void noLocationFound() {
            Host.calls.add("none:");
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.locationOn();
    }

    @Test
    public void singleRequestEndsWithoutAFixAndGetsTheFixThatCame() throws Exception {
        // With a 500 ms timeout and no fix given, the request ends with noLocationFound.
        KLRequestedLocation.getNewSingleLocation().setObjectCallBack(recorder).setTimeOutInMilliseconds(500).start(Host.app());
        assertEquals("", Host.call("none", 10));

        KLRequestedLocation.getNewSingleLocation().setObjectCallBack(recorder).setTimeOutInMilliseconds(5000).start(Host.app());
        // The wait lets the request start listening before the fix is placed.
        Thread.sleep(300);
        Host.move("network", 32.1, 34.8, 30f);
        assertEquals("32.1", Host.call("found", 10));

        // Stopped before it ends on its own, it says that no fix was found and is no longer listed.
        KLRequestedLocation.getNewSingleLocation().setObjectCallBack(recorder).setTimeOutInMilliseconds(60000).start(Host.app());
        Thread.sleep(300);
        // Returns true because one request was running; the second call finds none and returns
        // false.
        assertTrue(KLRequestedLocation.stopAllSingleLocation());
        assertEquals("", Host.call("none", 10));
        assertFalse(KLRequestedLocation.stopAllSingleLocation());
    }

    @Test
    public void stubLocationAnswersARequest() throws Exception {
        // With stub locations enabled in config and a stub stored, the request is answered from
        // the stub even though no provider gives a fix.
        ManagerRegistry.getInstance().getConfigStore().saveConfig(Host.app(), KLConstants.STUB_LOCATION_ENABLED.getKey(), "1");
        LocationCacheManager.getInstance().storeStubLocation(Host.app(), new StorageAccessor(Host.app()),
                StorageAccessorTest.fix(Host.app(), 31.5, 35.0, 10f));
        KLRequestedLocation.getNewSingleLocation().setObjectCallBack(recorder).setTimeOutInMilliseconds(500).start(Host.app());
        assertEquals("31.5", Host.call("found", 10));
    }

    @Test
    public void ongoingRequestReportsSuccessiveFixesUntilStopped() throws Exception {
        // The 700 ms timeout does not end the ongoing request; it keeps reporting successive
        // fixes.
        KLRequestedLocation ongoing = KLRequestedLocation.getOnGoingLocation().setObjectCallBack(recorder).setTimeOutInMilliseconds(700);
        ongoing.start(Host.app());
        Thread.sleep(300);
        Host.move("gps", 32.1, 34.8, 10f);
        assertEquals("32.1", Host.call("found", 10));
        Host.move("gps", 32.2, 34.8, 10f);
        Host.await(() -> Host.calls.contains("found:32.2"), 10);
        ongoing.stop();
        // The first wait lets any report already under way arrive before clearing; the second,
        // longer than two timeouts, must pass with no report.
        Thread.sleep(1500);
        Host.calls.clear();
        Thread.sleep(1500);
        assertTrue(Host.calls.toString(), Host.calls.isEmpty());
    }
}
