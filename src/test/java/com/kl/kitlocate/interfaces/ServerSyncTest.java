/*
 * Runs init and later syncs against StandInServer and checks what each side ends up holding: the
 * issued KitLocate id, statistics uploaded or kept, and config, geofences and the unique id
 * exchanged. init starts an asynchronous init, drives the COMMUNICATION alarm and returns the
 * first init callback. syncUntil keeps firing that alarm until a condition holds. The last test
 * instead points HttpRequester at a small local HTTP server and calls ServerSync.performSync
 * directly.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.kl.kitlocate.AppCallbacks;
import com.kl.kitlocate.Host;
import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.obfuscated.HttpRequester;
import com.kl.kitlocate.obfuscated.LocationResult;
import com.kl.kitlocate.obfuscated.ManagerRegistry;
import com.kl.kitlocate.obfuscated.ResultCode;
import com.kl.kitlocate.obfuscated.ServerSync;
import com.kl.kitlocate.obfuscated.StatisticsRecord;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.obfuscated.StorageAccessorTest;
import com.kl.kitlocate.server.StandInServer;
import com.kl.kitlocate.shared.KLConstants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Init and the syncs that follow it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    private StandInServer server;
    private final StorageAccessor storage = new StorageAccessor(Host.app());

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        server = Host.startServer();
        // A location stored by an earlier run, so that registering does not wait for a fix.
        storage.saveLocation(StorageAccessorTest.fix(Host.app(), 32.08, 34.78, 30f));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The result is the callback entry, for example "onSuccessInitKitLocate:<code>", which is
     * removed so that a later init cannot match it again.
     */
    private String init(String key) throws Exception {
        KitLocate.initKitLocate(Host.app(), key, AppCallbacks.class, true);
        Host.await(() -> Host.fireAlarm("COMMUNICATION"), 20);
        return Host.await(() -> {
            for (String call : Host.calls) {
                if (call.startsWith("onSuccessInitKitLocate") || call.startsWith("onFailInitKitLocate")) {
                    Host.calls.remove(call);
                    return call;
                }
            }
            return null;
        }, 30);
    }

    /** Lets the communication alarms come until the condition holds. */
    private <T> T syncUntil(java.util.concurrent.Callable<T> condition) throws Exception {
        // Each poll fires the alarm before checking, so every check follows one more chance to
        // sync.
        return Host.await(() -> {
            Host.fireAlarm("COMMUNICATION");
            return condition.call();
        }, 30);
    }

    private boolean hasLocalStatistic(String mark) {
        for (StatisticsRecord row : ManagerRegistry.getInstance().getStatisticsStore().loadStatistics(Host.app(), false)) {
            if (row.getContent().contains(mark)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initSucceedsWithTheIssuedUserIdUploadsStatisticsAndCoolsDown() throws Exception {
        // A statistic queued before init should be uploaded by init and then removed locally.
        storage.saveStatisticSingle("MARK", "before-init", KLConstants.STAT_ERROR);
        assertEquals("onSuccessInitKitLocate:" + ResultCode.SUCCESS.getCode(), init(Host.KEY));
        String userId = KitLocate.getUniqueKitLocateID(Host.app());
        StandInServer.User user = server.user(userId);
        assertNotNull(user);
        assertEquals(userId, Host.call("onChangeKitLocateUserID", 5));
        assertTrue(user.statistics.toString().contains("before-init"));
        assertFalse(hasLocalStatistic("before-init"));

        // A second init right after a successful one is answered with COOL_DOWN through the
        // success callback.
        KitLocate.syncInitKitLocate(Host.app(), Host.app().getPackageName(), Host.KEY, true, AppCallbacks.RESPONSE);
        assertEquals(String.valueOf(ResultCode.COOL_DOWN.getCode()), Host.call("success", 1));
    }

    @Test
    public void unregisteredKeyIsRefused() throws Exception {
        // The key is a well-formed UUID that the server does not know, so the refusal comes from
        // the server and not from the local key check.
        assertEquals("onFailInitKitLocate:" + ResultCode.NO_PERMISSION.getCode(), init("9d1f6a52-0c3e-4b8a-a7d2-5e6f7a8b9c0d"));
    }

    @Test
    public void laterSyncDeliversUniqueIdAndBringsConfigAndGeofences() throws Exception {
        init(Host.KEY);
        String userId = KitLocate.getUniqueKitLocateID(Host.app());
        server.putConfig(KLConstants.MAX_RESTART_COUNT.getKey(), "9");
        // Server geofence G7 with a 150 m radius, delivered by a later sync.
        server.putGeofence("G7", 1, 32.1, 34.8, 150f, -1f);

        KitLocate.setUniqueUserID(Host.app(), "person-1");
        // All three conditions must hold after the same run of syncs: the unique id uploaded, the
        // config stored and G7 stored.
        syncUntil(() -> "person-1".equals(server.user(userId).fields.get("UniqueID"))
                && storage.getIntConfig(KLConstants.MAX_RESTART_COUNT) == 9 && storage.findGeofenceByServerId("G7") != null);
        KLGeofence geofence = storage.findGeofenceByServerId("G7");
        assertTrue(geofence.isFromServer());
        assertEquals(150f, geofence.getPushRadiusInMeters(Host.app()), 0f);
    }

    @Test
    public void deletedUserRegistersAgain() throws Exception {
        init(Host.KEY);
        String first = KitLocate.getUniqueKitLocateID(Host.app());
        // The server forgets the user, so the next sync must register a new one.
        server.deleteUser(first);
        KitLocate.setUniqueUserID(Host.app(), "person-2");
        String second = syncUntil(() -> {
            String id = KitLocate.getUniqueKitLocateID(Host.app());
            // The id is returned only once the server knows it, which ends the wait.
            return server.user(id) != null ? id : null;
        });
        assertNotEquals(first, second);
    }

    @Test
    public void withTheServerDownInitFailsAndStatisticsStayQueued() throws Exception {
        // The server stops before init, so every request fails at the HTTP client.
        server.stop();
        storage.saveStatisticSingle("MARK", "offline", KLConstants.STAT_ERROR);
        assertEquals("onFailInitKitLocate:" + ResultCode.REST_CLIENT_FAILURE.getCode(), init(Host.KEY));
        // The statistic stays queued locally because the upload failed.
        assertTrue(hasLocalStatistic("offline"));
    }

    @Test
    public void replyWithoutStatusIsInvalid() throws Exception {
        // Port 0 lets the system choose a free loopback port.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // The reply carries a Data object but no Status field.
            byte[] body = "{\"Data\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            // This property points HttpRequester at the local server; the API key is stored
            // directly because no init runs here.
            System.setProperty(HttpRequester.SERVER_URL_PROPERTY, "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
            storage.setStringPref(KLConstants.API_KEY, Host.KEY);
            LocationResult result = ServerSync.performSync(Host.app(), false);
            assertEquals(ResultCode.INVALID_JSON_FIELDS_FROM_SERVER, result.getFlagState());
            assertFalse(result.isSuccess());
        } finally {
            broken.stop(0);
        }
    }
}
