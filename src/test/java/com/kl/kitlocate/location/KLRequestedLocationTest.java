package com.kl.kitlocate.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.class_interface.KLLocationValue;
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
        KLRequestedLocation.getNewSingleLocation().setObjectCallBack(recorder).setTimeOutInMilliseconds(500).start(Host.app());
        assertEquals("", Host.call("none", 10));

        KLRequestedLocation.getNewSingleLocation().setObjectCallBack(recorder).setTimeOutInMilliseconds(5000).start(Host.app());
        Thread.sleep(300);
        Host.move("network", 32.1, 34.8, 30f);
        assertEquals("32.1", Host.call("found", 10));
    }

    @Test
    public void ongoingRequestReportsSuccessiveFixesUntilStopped() throws Exception {
        KLRequestedLocation ongoing = KLRequestedLocation.getOnGoingLocation().setObjectCallBack(recorder).setTimeOutInMilliseconds(700);
        ongoing.start(Host.app());
        Thread.sleep(300);
        Host.move("gps", 32.1, 34.8, 10f);
        assertEquals("32.1", Host.call("found", 10));
        Host.move("gps", 32.2, 34.8, 10f);
        Host.await(() -> Host.calls.contains("found:32.2"), 10);
        ongoing.stop();
        Thread.sleep(1500);
        Host.calls.clear();
        Thread.sleep(1500);
        assertTrue(Host.calls.toString(), Host.calls.isEmpty());
    }
}
