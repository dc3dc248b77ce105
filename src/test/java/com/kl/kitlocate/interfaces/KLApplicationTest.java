/*
 * Checks that an activity started and stopped in a KLApplication app flips the library's
 * foreground flag. It also checks that going active moves the pending COMMUNICATION alarm forward.
 * The test reads the scheduled alarms from Robolectric's AlarmManager shadow, fires the alarm and
 * confirms that the sync ran by seeing a server-side config value arrive in local storage.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.server.StandInServer;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's activities, through KLApplication, tell KitLocate when the app is in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KLApplication.class)
public class KLApplicationTest {

    /**
     * Scans the scheduled alarms for the one whose intent action is COMMUNICATION and returns how
     * many milliseconds remain until it fires.
     */
    private static long communicationAlarmIn() {
        AlarmManager manager = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if ("COMMUNICATION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.triggerAtTime - System.currentTimeMillis();
            }
        }
        // No COMMUNICATION alarm counts as infinitely far away, so the check that the alarm is
        // more than 60 s off also passes when none is scheduled.
        return Long.MAX_VALUE;
    }

    @Test
    public void openingTheAppMakesItActiveAndBringsTheSyncForward() throws Exception {
        Host.newProcess();
        StandInServer server = Host.initialized();
        try {
            assertTrue(communicationAlarmIn() > 60_000L);
            // A marker value set on the server; seeing 9 stored locally later proves that the
            // brought-forward sync really reached the server.
            server.putConfig(KLConstants.MAX_RESTART_COUNT.getKey(), "9");

            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            assertTrue(KLApplication.isApplicationActive());
            // Starting the activity should pull the sync to within about 21 s of now.
            Host.await(() -> communicationAlarmIn() <= 21_000L, 10);
            assertTrue(Host.fireAlarm("COMMUNICATION"));
            StorageAccessor storage = new StorageAccessor(Host.app());
            Host.await(() -> storage.getIntConfig(KLConstants.MAX_RESTART_COUNT) == 9, 30);

            // Stopping the only activity must clear the active flag again.
            activity.stop();
            assertFalse(KLApplication.isApplicationActive());
        } finally {
            server.stop();
        }
    }
}
