package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.kl.kitlocate.AppCallbacks;
import com.kl.kitlocate.Host;
import com.kl.kitlocate.obfuscated.ResultCode;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.obfuscated.StorageAccessorTest;
import com.kl.kitlocate.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Init and the syncs that follow it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        Host.calls.clear();
        // A location stored by an earlier run, so that registering does not wait for a fix.
        new StorageAccessor(Host.app()).saveLocation(StorageAccessorTest.fix(Host.app(), 32.08, 34.78, 30f));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initWithRegisteredKeySucceedsWithTheUserIdTheServerIssued() throws Exception {
        KitLocate.initKitLocate(Host.app(), Host.KEY, AppCallbacks.class, true);
        Host.await(() -> Host.fireAlarm("COMMUNICATION"), 20);
        assertEquals(String.valueOf(ResultCode.SUCCESS.getCode()), Host.call("onSuccessInitKitLocate", 30));
        String userId = KitLocate.getUniqueKitLocateID(Host.app());
        assertNotNull(server.user(userId));
        assertEquals(userId, Host.call("onChangeKitLocateUserID", 5));
    }
}
