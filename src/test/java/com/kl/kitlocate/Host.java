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

    /**
     * Each test is a fresh install in a fresh process: the library's singletons, caches and the
     * runners of its modes start anew, and the app's callbacks are forgotten.
     */
    public static void newProcess() throws Exception {
        // The runs that the last test left going end first, as the old process would be killed;
        // the main looper keeps running for them meanwhile. A run hands on work (a start waiting
        // for ServiceManager, the plan that a run queued), so the old threads must stay out of the
        // library for several polls in a row, whether they run, wait or are blocked.
        java.lang.reflect.Method finish = com.kl.kitlocate.obfuscated.ServiceRunner.class.getDeclaredMethod("waitForFinish");
        finish.setAccessible(true);
        java.lang.reflect.Field runner = com.kl.kitlocate.obfuscated.LocationMode.class.getDeclaredField("runner");
        runner.setAccessible(true);
        Thread ending = new Thread(() -> {
            for (com.kl.kitlocate.obfuscated.LocationMode mode : com.kl.kitlocate.obfuscated.LocationMode.values()) {
                try {
                    if (runner.get(mode) != null) {
                        finish.invoke(runner.get(mode));
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        ending.start();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        for (int quiet = 0; quiet < 5 && System.nanoTime() < end; quiet = ending.isAlive() || busy() ? 0 : quiet + 1) {
            idle();
            ending.join(50);
            Thread.sleep(10);
        }
        calls.clear();
        services.clear();
        java.nio.file.Path root = java.nio.file.Paths.get("target/classes");
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(root)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (name.endsWith(".class")) {
                    reset(Class.forName(name.substring(0, name.length() - 6).replace('/', '.')));
                }
            }
        }
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.kl.kitlocate.obfuscated")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void reset(Class<?> type) throws Exception {
        for (java.lang.reflect.Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(modifiers) || field.getType() == String.class || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (!java.lang.reflect.Modifier.isFinal(modifiers)) {
                if (!field.getType().isPrimitive()) {
                    field.set(null, null);
                } else if (type == com.kl.kitlocate.interfaces.KLApplication.class) {
                    field.set(null, field.getType() == boolean.class ? (Object) false : (Object) 0);
                }
            } else if (value instanceof java.util.Collection) {
                ((java.util.Collection<?>) value).clear();
            } else if (value != null && field.getType() == type && !type.isEnum()) {
                // An eager singleton: its own state starts anew.
                for (java.lang.reflect.Field own : value.getClass().getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(own.getModifiers()) && !java.lang.reflect.Modifier.isFinal(own.getModifiers())) {
                        own.setAccessible(true);
                        own.set(value, own.getType() == boolean.class ? (Object) false
                                : own.getType() == int.class ? (Object) 0 : own.getType().isPrimitive() ? (Object) 0L : null);
                    } else if (java.util.Map.class.isAssignableFrom(own.getType())) {
                        own.setAccessible(true);
                        ((java.util.Map<?, ?>) own.get(value)).clear();
                    }
                }
            }
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                for (java.lang.reflect.Field own : constant.getClass().getSuperclass().getDeclaredFields()) {
                    if (own.getType() == com.kl.kitlocate.obfuscated.ServiceRunner.class) {
                        own.setAccessible(true);
                        own.set(constant, null);
                    }
                }
            }
        }
    }

    /** A fix from Android's location provider, as the device would report it now. */
    public static android.location.Location fix(String provider, double latitude, double longitude, float accuracy) {
        android.location.Location location = new android.location.Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Starts the server stand-in and inits KitLocate against it, with a location stored by an
     * earlier run; returns the server once init has succeeded.
     */
    public static StandInServer initialized() throws Exception {
        return initialized(startServer());
    }

    public static StandInServer initialized(StandInServer server) throws Exception {
        android.location.Location earlier = fix("network", 32.08, 34.78, 30f);
        earlier.setTime(earlier.getTime() - TimeUnit.MINUTES.toMillis(30));
        new com.kl.kitlocate.obfuscated.StorageAccessor(app()).saveLocation(
                new com.kl.kitlocate.class_interface.KLLocationValue(app(), earlier, false));
        com.kl.kitlocate.interfaces.KitLocate.initKitLocate(app(), KEY, AppCallbacks.class, true);
        await(() -> fireAlarm("COMMUNICATION"), 20);
        call("onSuccessInitKitLocate", 30);
        return server;
    }

    /** Gives the device a fix, as its location provider would. */
    public static void move(String provider, double latitude, double longitude, float accuracy) {
        moveAt(provider, latitude, longitude, accuracy, System.currentTimeMillis());
    }

    /** Gives the device a fix taken at the given time. */
    public static void moveAt(String provider, double latitude, double longitude, float accuracy, long time) {
        android.location.LocationManager manager = (android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location location = fix(provider, latitude, longitude, accuracy);
        location.setTime(time);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Location on and permitted, with network and GPS providers. */
    public static void locationOn() {
        shadowOf(app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
        android.location.LocationManager manager = (android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
    }

    /** The device has an accelerometer. */
    public static void accelerometer() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
    }

    /** The accelerometer reads this acceleration, as its listeners get it. */
    public static void accelerate(float x, float y, float z) {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor sensor = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {x, y, z}).build());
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

    /** Whether an alarm is set for the given action. */
    public static boolean hasAlarm(String action) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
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
                throw new AssertionError("timed out; the app got " + calls);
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
