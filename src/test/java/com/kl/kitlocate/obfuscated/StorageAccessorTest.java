/*
 * Exercises the storage layer against Robolectric's SQLite. Preferences must outlive the accessor
 * that wrote them, and saved configuration must override the compiled default until it is deleted.
 * Statistics rows are counted, loaded and deleted, geofences are matched against fixes at
 * different distances, and stored rows must survive when the database reports an older schema
 * version. Each test builds its own StorageAccessor on the application context, so every check
 * reads what was persisted, not what one object holds.
 */
package com.kl.kitlocate.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The storage rules that every job rests on, on Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageAccessorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a GPS fix stamped with the current time, at the given point and accuracy, in the
     * library's location wrapper.
     */
    public static KLLocationValue fix(Context context, double latitude, double longitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return new KLLocationValue(context, location, false);
    }

    @Test
    public void preferenceOutlivesItsAccessorAndConfigFallsBackToItsDefault() {
        // Written through one accessor and read through a fresh one, so the value must come from
        // storage.
        new StorageAccessor(context).setStringPref(KLConstants.UNIQUE_USER_ID, "u-1");
        StorageAccessor storage = new StorageAccessor(context);
        assertEquals("u-1", storage.getStringPref(KLConstants.UNIQUE_USER_ID));
        // A preference never written reads as null.
        assertNull(storage.getStringPref(KLConstants.GLB_VERSION));

        ConfigStore config = ManagerRegistry.getInstance().getConfigStore();
        // The compiled default, expected whenever no saved configuration row exists.
        int compiled = KLConstants.MAX_RESTART_COUNT.getDefaultValue();
        assertEquals(compiled, storage.getIntConfig(KLConstants.MAX_RESTART_COUNT));
        config.saveConfig(context, KLConstants.MAX_RESTART_COUNT.getKey(), "42");
        assertEquals(42, storage.getIntConfig(KLConstants.MAX_RESTART_COUNT));
        // After the saved row is deleted, the lookup falls back to the default again.
        config.deleteConfig(context, KLConstants.MAX_RESTART_COUNT.getKey());
        assertEquals(compiled, storage.getIntConfig(KLConstants.MAX_RESTART_COUNT));
    }

    @Test
    public void statisticsAreSavedCountedAndDeleted() {
        StorageAccessor storage = new StorageAccessor(context);
        // A count taken first, so the +2 check holds whatever rows already exist.
        long before = storage.countStatisticsByFlag(false);
        assertTrue(storage.saveStatisticSingle("TEST", "1", KLConstants.STAT_ERROR));
        assertTrue(storage.saveStatisticSingle("TEST", "2", KLConstants.STAT_ERROR));
        assertEquals(before + 2, storage.countStatisticsByFlag(false));

        StatisticsStore statistics = ManagerRegistry.getInstance().getStatisticsStore();
        ArrayList<StatisticsRecord> rows = statistics.loadStatistics(context, false);
        assertEquals(before + 2, rows.size());
        assertTrue(statistics.deleteStatistics(context, rows));
        // Deleting every row that loadStatistics(false) returned leaves none counted under the
        // same flag, so load and count cover the same rows.
        assertEquals(0, storage.countStatisticsByFlag(false));
    }

    @Test
    public void geofenceIsFoundNearItsCentreAndNotFromFarAway() {
        StorageAccessor storage = new StorageAccessor(context);
        // Centre of the fence, with a 100 m radius.
        KLGeofence geofence = new KLGeofence(32.0853f, 34.7818f, 100f, KLGeofence.Type.IN);
        assertTrue(storage.saveGeofence(geofence) >= 0);

        // 0.0004° north of the centre: 0.0004 × 111.3 km ≈ 45 m, inside the 100 m radius, so the
        // fence counts as both reached and active.
        KLLocationValue near = fix(context, 32.0857, 34.7818, 20f);
        assertEquals(1, storage.findReachedGeofences(near).size());
        assertEquals(1, storage.findActiveGeofences(near).size());

        // About 500 m away: inside the near radius (1,000 m by default), outside the push radius.
        KLLocationValue approaching = fix(context, 32.0898, 34.7818, 20f);
        assertEquals(0, storage.findReachedGeofences(approaching).size());
        assertEquals(1, storage.findActiveGeofences(approaching).size());

        // 0.4147° north, about 46 km away, beyond every radius.
        KLLocationValue far = fix(context, 32.5, 34.7818, 20f);
        assertEquals(0, storage.findReachedGeofences(far).size());
        assertEquals(0, storage.findActiveGeofences(far).size());
    }

    @Test
    public void upgradeFromVersion4KeepsGeofencesAndSelectionRowsKeepTheirAppId() {
        StorageAccessor storage = new StorageAccessor(context);
        storage.saveGeofence(new KLGeofence(32.0853f, 34.7818f, 100f, KLGeofence.Type.IN).setIDUser("kept"));
        // Marks the database on disk as schema version 4. The next load must therefore take the
        // stored geofence through the upgrade, and the test expects it to keep its user id.
        SQLiteDatabase installed = SQLiteDatabase.openDatabase(context.getDatabasePath("KitLocateDatabase").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        installed.setVersion(4);
        installed.close();
        ArrayList<KLGeofence> upgraded = storage.loadGeofences();
        assertEquals(1, upgraded.size());
        assertEquals("kept", storage.findGeofenceById(upgraded.get(0).getIDPrimary()).getIDUser());

        SelectionTable selections = new SelectionTable();
        // A selection row inserted and read back by its id must keep its appId.
        long id = selections.insertRecord(context, SelectionTable.tableName(),
                new SelectionRecord(-1L, "app-1", context.getPackageName(), "5.17", 0, 0, 0, new ActivityFlags(0, 0L, 0, 0L)));
        assertEquals("app-1", selections.findById(context, SelectionTable.tableName(), id).appId);
    }
}
