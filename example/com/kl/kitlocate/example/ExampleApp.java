package com.kl.kitlocate.example;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocalNotification;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.interfaces.KitLocate;
import com.kl.kitlocate.location.KLRequestedLocation;
import com.kl.kitlocate.server.StandInServer;
import com.kl.kitlocate.utilities.interfaces.IKLFoundLocation;
import com.kl.kitlocate.utilities.interfaces.IKLGeofenceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * An app that uses KitLocate, run under Robolectric, which plays Android's part, against the
 * server stand-in. Host does the host's part: it runs the services, fires the alarms and gives
 * the device its fixes. Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's callback class: KitLocate calls its static methods. */
    public static class Callbacks {
        public static void onSuccessInitKitLocate(Context context, int code) {
            Host.calls.add("init:success " + code);
        }

        public static void onFailInitKitLocate(Context context, int code) {
            Host.calls.add("init:fail " + code);
        }
    }

    /** The app's geofence response class. */
    public static class Geofences implements IKLGeofenceResponse {
        public void geofenceIn(Context context, ArrayList<KLGeofence> geofences) {
            Host.calls.add("geofence:in " + geofences.get(0).getIDUser());
        }

        public void geofenceOut(Context context, ArrayList<KLGeofence> geofences) {
            Host.calls.add("geofence:out " + geofences.get(0).getIDUser());
        }

        public void geofenceInArm(Context context, ArrayList<KLGeofence> geofences) {
        }

        public void geofenceOutArm(Context context, ArrayList<KLGeofence> geofences) {
        }
    }

    @Test
    public void run() throws Exception {
        Context app = Host.app();
        Host.newProcess();
        Host.locationOn();
        StandInServer server = Host.startServer();

        KitLocate.initKitLocate(app, Host.KEY, Callbacks.class, true);
        Host.await(() -> Host.fireAlarm("COMMUNICATION"), 30);
        System.out.println("init: " + Host.call("init", 60) + ", user id " + KitLocate.getUniqueKitLocateID(app));

        KitLocate.setUniqueUserID(app, "reader-42");
        System.out.println("unique user id: " + Host.await(() -> KitLocate.getUniqueUserID(app), 10));

        new KLGeofence(32.0853f, 34.7818f, 150f, KLGeofence.Type.IN).setIDUser("office")
                .setInVerificationCounter(0).save(app);
        KLLocation.registerGeofenceDetection(app, Geofences.class);
        System.out.println(Host.await(() -> {
            Host.move("network", 32.0853, 34.7818, 20f);
            Host.fireAlarm("LOCATION");
            Thread.sleep(300);
            Host.move("network", 32.0853, 34.7818, 20f);
            return Host.calls.stream().filter(call -> call.startsWith("geofence:")).findFirst().orElse(null);
        }, 60));

        KLRequestedLocation.getNewSingleLocation().setObjectCallBack(new IKLFoundLocation() {
            public void foundLocation(KLLocationValue location) {
                Host.calls.add("single:" + location);
            }

            public void noLocationFound() {
                Host.calls.add("single:none");
            }
        }).start(app);
        Thread.sleep(300);
        Host.move("gps", 32.0860, 34.7822, 8f);
        System.out.println("single location: " + Host.call("single", 20));

        new KLLocalNotification(app, "You are at the office", android.R.drawable.ic_dialog_map)
                .setContentTitle("KitLocate").setNotificationID(1).send();
        for (StatusBarNotification shown : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            System.out.println("notification " + shown.getId() + ": " + shown.getNotification().extras.get("android.title")
                    + " / " + shown.getNotification().extras.get("android.text"));
        }

        KitLocate.registerForRemotePush(app, "sender-7");
        String userId = KitLocate.getUniqueKitLocateID(app);
        System.out.println("push token at the server: " + Host.await(() -> {
            Host.fireAlarm("COMMUNICATION");
            return server.user(userId).fields.get("PushToken");
        }, 30));

        KitLocate.shutKitLocate(app);
        Host.await(() -> !Host.hasAlarm("LOCATION") && !Host.hasAlarm("COMMUNICATION"), 20);
        System.out.println("shut down: no alarms left");
        server.stop();
    }
}
