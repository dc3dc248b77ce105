package com.kl.kitlocate.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.class_interface.KLLocalNotification;
import com.kl.kitlocate.interfaces.KitLocate;
import com.kl.kitlocate.obfuscated.LocationAlertDialog;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.server.StandInServer;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Remote push, local notifications and the location alert, through the public API and Android's
 * entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndNotificationTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from the state Host.newProcess sets up.
        Host.newProcess();
    }

    /**
     * Builds a GCM receive broadcast for this package carrying the text. The message_type extra is
     * added only when given, and the GCM client reads a missing type as "gcm", an ordinary
     * message.
     */
    private static Intent push(String type, String text) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.kl.kitlocate").putExtra("text", text);
        return type == null ? intent : intent.putExtra("message_type", type);
    }

    @Test
    public void registrationTokenReachesTheServerAndPushesReachTheApp() throws Exception {
        // The server returned here is the one the library talks to. It must be stopped in the
        // finally block so its port is freed even when an assertion fails.
        StandInServer server = Host.initialized();
        try {
            String userId = KitLocate.getUniqueKitLocateID(Host.app());
            KitLocate.registerForRemotePush(Host.app(), "sender-1");
            // Fires the COMMUNICATION alarm on each try until the server has stored the token as a
            // device field of this user, giving up after 30.
            String token = Host.await(() -> {
                Host.fireAlarm("COMMUNICATION");
                return server.user(userId).fields.get("PushToken");
            }, 30);
            StorageAccessor storage = new StorageAccessor(Host.app());
            assertEquals("sender-1", storage.getStringPref(KLConstants.PUSH_SENDER_ID));
            // The token the server holds is the one stored on the device.
            assertEquals(storage.getStringPref(KLConstants.PUSH_TOKEN), token);

            // A deleted_messages broadcast goes first; it must not reach the app.
            Host.app().sendBroadcast(push("deleted_messages", "lost"));
            Host.app().sendBroadcast(push(null, "hello"));
            // Only the ordinary message is handed to the app's pushReceived.
            assertEquals("hello", Host.call("pushReceived", 10));
            Thread.sleep(300);
            // After a short wait no other pushReceived call is recorded, which shows the
            // deleted_messages broadcast was not delivered.
            assertTrue(Host.calls.toString(), !Host.calls.toString().contains("pushReceived"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void localNotificationIsPostedAndCancelled() {
        // Sent under id 7, so the same id can look the notification up and cancel it.
        assertTrue(new KLLocalNotification(Host.app(), "Meeting soon", android.R.drawable.ic_dialog_info)
                .setContentTitle("Calendar").setSound("chime").setNotificationID(7).send());
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Calendar", shadowOf(notification).getContentTitle().toString());
        assertEquals("Meeting soon", shadowOf(notification).getContentText().toString());
        // The app's raw sound resource, addressed by its type and name.
        assertEquals("android.resource://" + Host.app().getPackageName() + "/raw/chime", notification.sound.toString());
        KLLocalNotification.cancel(Host.app(), 7);
        // Cancelling id 7 leaves the manager with no notifications.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void locationAlertOpensTheLocationSettings() {
        Host.locationOn();
        LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // With both the network and GPS providers off, the test expects createLocationAlert to
        // return a dialog rather than null.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog alert = LocationAlertDialog.createLocationAlert(activity, false, false);
        assertNotNull(alert);
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work, so the click's effects happen before the checks.
        Host.idle();
        // The positive button opens the location source settings for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Turned down with finish asked for, the app leaves the screen.
        AlertDialog leaving = LocationAlertDialog.createLocationAlert(activity, true, false);
        leaving.show();
        leaving.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The negative button, with finish asked for, moves the task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
