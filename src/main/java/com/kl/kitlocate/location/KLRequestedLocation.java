/*
 * Builds and runs location requests whose results go to an IKLFoundLocation callback. A SINGLE
 * request is created anew per call and tracked in a static list while running; the ONGOING request
 * is one shared instance. start and stop only post tasks to the request's own single-thread
 * executor, which creates or cancels a LocationWorker thread. The worker listens for new-location
 * events, asks a LocationWaiter for updates and waits on a condition up to the timeout. A suitably
 * accurate arrival signals it early, while a timeout forces a read of the most recent cached
 * location; a single request ends after one round, an ongoing one repeats until stopped.
 */
package com.kl.kitlocate.location;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.obfuscated.CallbackDispatcher;
import com.kl.kitlocate.obfuscated.Clock;
import com.kl.kitlocate.obfuscated.Dispatcher;
import com.kl.kitlocate.obfuscated.EventListener;
import com.kl.kitlocate.obfuscated.EventPayload;
import com.kl.kitlocate.obfuscated.Events;
import com.kl.kitlocate.obfuscated.FlagState;
import com.kl.kitlocate.obfuscated.LocationCacheManager;
import com.kl.kitlocate.obfuscated.LocationFoundPayload;
import com.kl.kitlocate.obfuscated.LocationWaiter;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.utilities.interfaces.IKLFoundLocation;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@KitLocateInterface
public class KLRequestedLocation {
    private static final String logTag = KLRequestedLocation.class.getSimpleName() + ": ";

    /**
     * Created lazily by getOnGoingLocation under the class lock and never reset, so every caller
     * gets the same ongoing request.
     */
    private static KLRequestedLocation ongoingLocation = null;
    /**
     * Holds single requests whose worker has started and not yet ended. Entries are added by
     * SINGLE onStart and removed by its onStop, both synchronized on the class like every reader
     * here.
     */
    private final static ArrayList<KLRequestedLocation> singleLocations = new ArrayList<>();

    @KitLocateInterface
    public static KLRequestedLocation getNewSingleLocation() {
        // Each call makes a separate request; it joins singleLocations only once start has run on
        // its executor.
        return new KLRequestedLocation(LocationMode.SINGLE);
    }

    @KitLocateInterface
    public synchronized static KLRequestedLocation getOnGoingLocation() {
        if (ongoingLocation == null) {
            ongoingLocation = new KLRequestedLocation(LocationMode.ONGOING);
        }
        return ongoingLocation;
    }

    @KitLocateInterface
    public synchronized static boolean stopAllSingleLocation() {
        // Returns true when the list was non-empty. stop only queues a cancel, so entries leave
        // the list later when each worker runs onStop, and that removal waits for this method to
        // release the class lock.
        boolean found = false;
        for (KLRequestedLocation location : singleLocations) {
            location.stop();
            found = true;
        }

        return found;
    }

    public static synchronized void stopStoppableLocations() {
        // By the constructor's defaults, the ongoing request stops on background and single ones
        // don't, unless setStopOnBackground changed that.
        if (ongoingLocation != null && ongoingLocation.stopOnBackground) {
            ongoingLocation.stop();
        }
        for (KLRequestedLocation location : singleLocations) {
            if (location.stopOnBackground) {
                location.stop();
            }
        }
    }


    private synchronized static void addSingleLocation(KLRequestedLocation value) {
        singleLocations.add(value);
    }

    /**
     * Called from a worker's onStop as a SINGLE request ends.
     */
    private synchronized static void removeSingleLocation(Context context, KLRequestedLocation value) {
        singleLocations.remove(value);

        // in case it wasn't found
        if (!value.locationFound && value.triggerCallbacks) {
            // let the object callback know there wasn't any hope of finding one
            CallbackDispatcher.sendSingleLocation(context, new KLLocationValue(), value.callback);
        }
    }

    /**
     * Returns before anything starts. With isToStartIfAlreadyRunning true, the current worker is
     * cancelled and a new one made; with false, a running worker is left alone and the call has no
     * effect.
     */
    @KitLocateInterface
    public KLRequestedLocation start(Context context, boolean isToStartIfAlreadyRunning) {
        startAsync(context, isToStartIfAlreadyRunning);
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation start(Context context) {
        return start(context, false);
    }

    @KitLocateInterface
    public KLRequestedLocation stop() {
        // Queued on the same executor as start, so a stop issued after a start takes effect after
        // it.
        stopAsync();
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation setObjectCallBack(IKLFoundLocation objectCallBack) {
        this.callback = objectCallBack;
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation setLocationProviderGPS(boolean openGPS) {
        // Replaces the constructor's FlagState. The worker takes this value's getValue as the GPS
        // switch and its isDefault as the network switch, so calling this setter can change both.
        this.gpsProvider = FlagState.fromFlags(openGPS, false);
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation setMinimumTimeInMilliseconds(long minimumTimeInMilliseconds) {
        // Compared with the time since the worker began, not since the last report, and only gates
        // event-driven reports. For example, with 2000, a worker started at 10000 ignores an
        // arrival at 11500, because 1500 is not above 2000.
        this.minimumTimeInMilliseconds = minimumTimeInMilliseconds;
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation setOpenWIFI(boolean openWIFI) {
        this.wifiProvider = FlagState.fromFlags(openWIFI, false);
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation setTimeOutInMilliseconds(long timeOutInMilliseconds) {
        // Floor of 500 ms: 200 becomes 500, while 6000 stays 6000. Each wait round lasts at most
        // this long before a forced check.
        timeOutInMilliseconds = timeOutInMilliseconds >= 500 ? timeOutInMilliseconds : 500;

        this.timeOutInMilliseconds = timeOutInMilliseconds;
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation setAccuracyDestinationInMeters(float accuracyInMeters) {
        // Floor of 3 meters, so 1.5 becomes 3. An arriving location qualifies only if its accuracy
        // is within this value.
        accuracyInMeters = accuracyInMeters < 3 ? 3 : accuracyInMeters;

        this.accuracyInMeters = accuracyInMeters;
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation setToCallbackWhenSuitableLocationFound(boolean callbackWhenSuitableLocationFound) {
        // When false, the listener's check fails at once and tryFindLocation(false) does nothing,
        // so results come only from the forced check after each timeout.
        this.callbackWhenSuitableLocationFound = callbackWhenSuitableLocationFound;
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation setToTriggerCallbacks(boolean triggerCallbacks) {
        // When false, nothing is sent on a found location, and a SINGLE request ending without one
        // sends no empty value; the request still runs its rounds.
        this.triggerCallbacks = triggerCallbacks;
        return this;
    }

    @KitLocateInterface
    public KLRequestedLocation setStopOnBackground(boolean stopOnBackground) {
        this.stopOnBackground = stopOnBackground;
        return this;
    }

    /**
     * ONGOING defaults to stopping on background and reporting only on timeouts; SINGLE defaults
     * to reporting the first suitable arrival and surviving background. Both start with a 6000 ms
     * timeout, 100 m accuracy, callbacks on and no minimum time.
     */
    private KLRequestedLocation(LocationMode mode) {
        this.mode = mode;

        switch (mode) {
            case ONGOING:
                setStopOnBackground(true);
                setToCallbackWhenSuitableLocationFound(false);
                break;
            case SINGLE:
                setStopOnBackground(false);
                setToCallbackWhenSuitableLocationFound(true);
                break;

        }

        // GPS is on and WiFi off by default, each built with true as the second flag; the setters
        // pass false there instead.
        gpsProvider = FlagState.fromFlags(true, true);
        wifiProvider = FlagState.fromFlags(false, true);

        // One executor per request runs start and stop tasks one at a time in call order, so
        // locationWorker is only assigned from that thread.
        executor = Executors.newSingleThreadExecutor();

        setObjectCallBack(null);
        setTimeOutInMilliseconds(6000);
        setAccuracyDestinationInMeters(100);
        setToTriggerCallbacks(true);
        setMinimumTimeInMilliseconds(0);
    }


    private IKLFoundLocation callback;

    private FlagState gpsProvider;
    private FlagState wifiProvider;

    private long minimumTimeInMilliseconds;
    private long timeOutInMilliseconds;
    private float accuracyInMeters;
    private boolean callbackWhenSuitableLocationFound;
    private boolean triggerCallbacks;

    /**
     * Shared by the worker thread and its callback thread. It is set true on a report and reset at
     * the start of a run and after each ongoing round, and it blocks further reports until reset.
     */
    private boolean locationFound;

    private final ExecutorService executor;
    private boolean stopOnBackground;
    private LocationMode mode;

    /**
     * Null when no worker is active; the worker reads it to tell whether it has been cancelled in
     * the meantime.
     */
    private LocationWorker locationWorker = null;

    /**
     * ONGOING has no start or stop bookkeeping and reports through sendForegroundLocation. SINGLE
     * joins and leaves singleLocations and reports through sendSingleLocation.
     */
    enum LocationMode {
        ONGOING {
            @Override
            boolean isOngoing() {
                return true;
            }

            @Override
            void onStart(Context context, KLRequestedLocation location) {

            }

            @Override
            void onStop(Context context, KLRequestedLocation location) {

            }

            @Override
            void onLocationFound(Context context, KLRequestedLocation location, KLLocationValue value) {
                CallbackDispatcher.sendForegroundLocation(context, value, location.callback);
            }
        },
        SINGLE {
            @Override
            boolean isOngoing() {
                return false;
            }

            @Override
            void onStart(Context context, KLRequestedLocation location) {
                addSingleLocation(location);
            }

            @Override
            void onStop(Context context, KLRequestedLocation location) {
                removeSingleLocation(context, location);
            }

            @Override
            void onLocationFound(Context context, KLRequestedLocation location, KLLocationValue value) {
                CallbackDispatcher.sendSingleLocation(context, value, location.callback);
            }
        };

        abstract boolean isOngoing();

        abstract void onStart(Context context, KLRequestedLocation location);

        abstract void onStop(Context context, KLRequestedLocation location);

        abstract void onLocationFound(Context context, KLRequestedLocation location, KLLocationValue value);
    }

    /**
     * Queued rather than run directly, so it can't overtake a start posted before it.
     */
    private void stopAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                cancelWorker();
            }
        });
    }

    /**
     * Clearing running first matters. The interrupt ends the worker's wait, but await clears the
     * interrupted flag when it throws, so the loop exits only because running is already false.
     * The worker itself then runs onStop.
     */
    private void cancelWorker() {
        if (locationWorker != null) {
            locationWorker.setRunning(false);
            locationWorker.interrupt();
            locationWorker = null;
        }
    }

    /**
     * A worker is made only when none exists, so repeated starts without cancelExisting are
     * ignored. onStart runs after the thread has been started.
     */
    private void startAsync(final Context context, final boolean cancelExisting) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelExisting) {
                    cancelWorker();
                }
                if (locationWorker == null) {
                    locationWorker = new LocationWorker(context);
                    locationWorker.start();
                    mode.onStart(context, KLRequestedLocation.this);
                }
            }
        });
    }

    /**
     * One thread per start. It holds lock for its whole run except while inside await, so
     * tryFindLocation calls from the callback thread succeed only during a wait and are dropped
     * otherwise; the worker's own forced call re-enters the lock.
     */
    class LocationWorker extends Thread {
        private final Context context;
        /**
         * Runs event checks and the stop signal one at a time, off the dispatcher's and the
         * caller's threads.
         */
        private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

        /**
         * Math.abs keeps the difference positive if the clock steps back. With the default of 0,
         * any arrival at least one millisecond after the worker began passes.
         */
        private boolean isMinimumTimeElapsed() {
            return (Math.abs(Clock.getInstance().getCurrentTime() - lastCheckTime) > minimumTimeInMilliseconds);
        }

        /**
         * force true comes from a timeout and accepts any found cached location, whatever its
         * accuracy. force false needs callbackWhenSuitableLocationFound and an accuracy strictly
         * below accuracyInMeters.
         */
        private void tryFindLocation(boolean force) {
            if (this.lock.tryLock()) {
                try {
                    if (isRunning() && !locationFound && (force || callbackWhenSuitableLocationFound)) {
                        StorageAccessor storage = new StorageAccessor(context);
                        // Reads the cache's most recent location rather than the event's own
                        // value, so the reported fix may differ from the one that triggered the
                        // check.
                        KLLocationValue foundValue = LocationCacheManager.getInstance().getRecentLocation(context, storage, true, true);
                        KLLocationValue valid = null;

                        if (KLLocationValue.isLocationFound(foundValue)) {

                            if (force || (callbackWhenSuitableLocationFound && foundValue.getAccuracyInMeters(context, false) < accuracyInMeters)) {
                                valid = foundValue;
                            }
                        }

                        if (valid != null) {
                            // A cleared locationWorker means this request was cancelled, so
                            // nothing is reported; the finally block still releases the lock.
                            if (locationWorker == null) {
                                return;
                            }

                            if (triggerCallbacks) {
                                mode.onLocationFound(context, KLRequestedLocation.this, valid);
                            }
                            // locationFound blocks further reports in this round. The signal makes
                            // await return true, so the worker skips the forced check.
                            locationFound = true;
                            this.locationAvailable.signalAll();
                        }
                    }
                } finally {
                    this.lock.unlock();
                }
            }
        }

        private final Lock lock;
        private final Condition locationAvailable;
        private long lastCheckTime;
        private boolean running;

        /**
         * A worker counts as running only while its flag is set and the thread hasn't been
         * interrupted.
         */
        private boolean isRunning() {
            return !isInterrupted() && running;
        }

        /**
         * On a change from true to false, a task on the callback thread takes the lock and
         * signals, so a waiting worker wakes. That task blocks until the worker is inside await or
         * has finished.
         */
        public void setRunning(boolean running) {
            if (this.running && !running) {
                this.callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        lock.lock();
                        try {
                            locationAvailable.signalAll();
                        } finally {
                            lock.unlock();
                        }
                    }
                });
            }
            this.running = running;
        }

        private LocationWorker(Context context) {
            // This works while lock is still null, because running starts false and the signalling
            // branch is skipped.
            this.setRunning(true);
            this.lock = new ReentrantLock();
            locationAvailable = this.lock.newCondition();
            this.context = context;
        }

        @Override
        public void run() {
            // The lock is held for the whole run. await releases it while waiting, which is the
            // only window for tryFindLocation from the callback thread.
            this.lock.lock();
            try {
                if (isRunning()) {
                    // Set once per worker, and isMinimumTimeElapsed measures from here.
                    lastCheckTime = Clock.getInstance().getCurrentTime();

                    // The event thread only extracts the location and hands the checks to
                    // callbackExecutor. There, the event's own accuracy must be at most
                    // accuracyInMeters; for example, 80 m passes with the default 100 m and 150 m
                    // doesn't.
                    EventListener listener = new EventListener() {
                        @Override
                        public void onEvent(final Context context, Events.EventType event, EventPayload payload) {
                            final KLLocationValue foundValue = ((LocationFoundPayload) payload).getLocation();
                            callbackExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (callbackWhenSuitableLocationFound &&
                                            isMinimumTimeElapsed() &&
                                            foundValue.hasAccuracy() &&
                                            foundValue.getAccuracyInMeters(context, false) <= accuracyInMeters) {
                                        tryFindLocation(false);
                                    }
                                }
                            });
                        }
                    };
                    // Removed in the outer finally, so the listener never outlives the worker.
                    Dispatcher.getInstance(context).addAppListener(listener, Events.EventType.NEW_LOCATION_ARRIVED);

                    try {
                        StorageAccessor readerObj = new StorageAccessor(context);
                        LocationWaiter waiter = new LocationWaiter();
                        // WiFi and GPS come from getValue, while network use comes from the GPS
                        // flag's isDefault.
                        boolean useWIFI = wifiProvider.getValue();
                        boolean useGPS = gpsProvider.getValue();
                        boolean useNetwork = gpsProvider.isDefault();

                        // Reset before updates are requested, so a report left from an earlier run
                        // doesn't block this one.
                        locationFound = false;
                        waiter.requestUpdates(context, readerObj, useWIFI, useGPS, false, useNetwork);
                        try {
                            while (isRunning()) {
                                try {
                                    // Returns false on timeout and true when signalled. With the
                                    // 6000 ms default and no suitable arrival, after 6 s the
                                    // forced check reports whatever the cache holds.
                                    boolean available = locationAvailable.await(timeOutInMilliseconds, TimeUnit.MILLISECONDS);
                                    if (isRunning()) {
                                        if (!available) {
                                            tryFindLocation(true);
                                        }
                                        // A single request ends after its first round, whether or
                                        // not a location was reported. If none was, onStop's
                                        // removal sends an empty value.
                                        if (!mode.isOngoing()) {
                                            break;
                                        }
                                        if (locationWorker != null) // this worker may have been stopped meanwhile
                                        {
                                            // Resetting lets the next ongoing round report again.
                                            locationFound = false;
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    // only happens when this worker is cancelled
                                }
                            }
                        } finally {
                            // Stops updates on every exit from the loop, including cancellation
                            // and exceptions.
                            waiter.stopAll(context);
                        }
                    } finally {
                        Dispatcher.getInstance(context).removeAppListener(listener, Events.EventType.NEW_LOCATION_ARRIVED);
                    }
                }
                // The request ends here however it was stopped, so onStop runs once per worker.
                mode.onStop(context, KLRequestedLocation.this);
                // if terminated on our own, queues cancelWorker so locationWorker is cleared and a
                // later start can create a new worker
                if (isRunning()) {
                    stopAsync();
                }
            } finally {
                // Released last, so a pending stop-signal task on the callback thread can then
                // take the lock and finish.
                this.lock.unlock();
            }
        }
    }
}
