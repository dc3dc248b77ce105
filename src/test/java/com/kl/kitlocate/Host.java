package com.kl.kitlocate;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.kl.kitlocate.obfuscated.HttpRequester;
import com.kl.kitlocate.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the tests: it runs the services that the library starts, fires its
 * alarms, and collects what reaches the app's callbacks.
 */
public final class Host {

    public static final String KEY = "0b6c3f8e-2d41-4a97-9c55-7e1f0a2b3c4d";

    /** Every callback that reached the app, as "name:detail", in order. */
    public static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server with the test key registered and points the library at it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer();
        server.registerAppKey(KEY);
        System.setProperty(HttpRequester.SERVER_URL_PROPERTY, server.start());
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service start that the library asked for, as Android would. */
    public static int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            start(intent);
            count++;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fires the scheduled alarm whose intent has the given action, as its time had come. */
    public static boolean fireAlarm(String action) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(manager);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                manager.cancel(alarm.operation);
                start(new Intent(intent));
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper and runs started services until the condition holds. */
    public static <T> T await(Callable<T> condition, long seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            idle();
            runStartedServices();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The first callback of that name that reached the app, waiting for it; taken off the list. */
    public static String call(String name, long seconds) throws Exception {
        return await(() -> {
            for (String call : calls) {
                if (call.startsWith(name + ":") && calls.remove(call)) {
                    return call.substring(name.length() + 1);
                }
            }
            return null;
        }, seconds);
    }
}
