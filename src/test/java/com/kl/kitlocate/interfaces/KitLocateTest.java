/*
 * Exercises the public KitLocate entry points: init refusals for a malformed key and a missing
 * internet permission, shutting down and starting again, an init that shuts itself down, and the
 * unique user id. Asynchronous init reports to the AppCallbacks class by name, and
 * syncInitKitLocate reports to AppCallbacks.RESPONSE. Both add entries to Host.calls, which the
 * tests match. Each test starts a fresh process and, where the server is needed, starts and stops
 * StandInServer itself.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.kl.kitlocate.AppCallbacks;
import com.kl.kitlocate.Host;
import com.kl.kitlocate.obfuscated.ResultCode;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.obfuscated.StorageAccessorTest;
import com.kl.kitlocate.server.StandInServer;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Init's refusals, shut-down and the user ids, through the public API.
 */
@RunWith(RobolectricTestRunner.class)
public class KitLocateTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void keyThatIsNoUuidFailsBeforeSyncInitReturnsAndReachesTheCallbackClass() throws Exception {
        // The expected result is the numeric code of NO_DEVELOPER_KEY, in the text form in which
        // the callbacks record it.
        String code = String.valueOf(ResultCode.NO_DEVELOPER_KEY.getCode());
        KitLocate.initKitLocate(Host.app(), "not-a-key", AppCallbacks.class, true);
        assertEquals(code, Host.call("onFailInitKitLocate", 5));
        Host.calls.clear();
        KitLocate.syncInitKitLocate(Host.app(), Host.app().getPackageName(), "not-a-key", true, AppCallbacks.RESPONSE);
        // No waiting here: the failure must already be recorded when syncInitKitLocate returns.
        assertTrue(Host.calls.toString(), Host.calls.contains("fail:" + code));
    }

    @Test
    public void initWithoutInternetPermissionFails() throws Exception {
        PackageInfo info = shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName());
        // The manifest's requested permissions are replaced by one that does not include INTERNET,
        // and INTERNET is denied as well.
        info.requestedPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION"};
        shadowOf(Host.app()).denyPermissions("android.permission.INTERNET");
        KitLocate.syncInitKitLocate(Host.app(), Host.app().getPackageName(), Host.KEY, true, AppCallbacks.RESPONSE);
        assertEquals(String.valueOf(ResultCode.NO_INTERNET_CONNECTION.getCode()), Host.call("fail", 1));
    }

    @Test
    public void shutDownTurnsKitLocateOffAndALaterInitStartsAgain() throws Exception {
        StandInServer server = Host.startServer();
        try {
            StorageAccessor storage = new StorageAccessor(Host.app());
            // A stored fix lets init finish without waiting for the providers.
            storage.saveLocation(StorageAccessorTest.fix(Host.app(), 32.08, 34.78, 30f));
            KitLocate.initKitLocate(Host.app(), Host.KEY, AppCallbacks.class, true);
            // The COMMUNICATION alarm may not be scheduled yet, so firing is retried until it
            // succeeds.
            Host.await(() -> Host.fireAlarm("COMMUNICATION"), 20);
            Host.call("onSuccessInitKitLocate", 30);

            KitLocate.shutKitLocate(Host.app());
            Host.await(() -> !storage.getBooleanPref(KLConstants.KITLOCATE_ENABLED), 10);
            // After shutting down, no LOCATION alarm remains to fire.
            assertFalse(Host.fireAlarm("LOCATION"));

            KitLocate.initKitLocate(Host.app(), Host.KEY, AppCallbacks.class, true);
            Host.await(() -> Host.fireAlarm("COMMUNICATION"), 20);
            Host.call("onSuccessInitKitLocate", 30);
            // The second init stores "shut" as its decision and turns KitLocate on again.
            assertEquals("shut", storage.getStringPref(KLConstants.INIT_DECISION));
            assertTrue(storage.getBooleanPref(KLConstants.KITLOCATE_ENABLED));
        } finally {
            server.stop();
        }
    }

    @Test
    public void initThatStartsNoServicesShutsDownAgain() throws Exception {
        StandInServer server = Host.startServer();
        try {
            StorageAccessor storage = new StorageAccessor(Host.app());
            // The last argument is false here, unlike in the other init calls.
            KitLocate.initKitLocate(Host.app(), Host.KEY, AppCallbacks.class, false);
            // Its result is reported while KitLocate is on; the shut-down follows it.
            Host.await(() -> {
                Host.fireAlarm("COMMUNICATION");
                // Either init callback counts, since both contain "InitKitLocate:".
                return Host.calls.toString().contains("InitKitLocate:");
            }, 30);
            Host.await(() -> !storage.getBooleanPref(KLConstants.KITLOCATE_ENABLED), 20);
        } finally {
            server.stop();
        }
    }

    @Test
    public void uniqueUserIdIsKeptAndNullByDefault() throws Exception {
        // No id is stored before the first set, so null is returned.
        assertNull(KitLocate.getUniqueUserID(Host.app()));
        KitLocate.setUniqueUserID(Host.app(), "a");
        // The id is polled because setting it may not be stored at once.
        assertEquals("a", Host.await(() -> KitLocate.getUniqueUserID(Host.app()), 5));
    }
}
