/*
 * Holds a wake lock for its owner (partial by default), optionally with a timeout, and lets the
 * owner release it at once or after a delay. Each constructor checks the global wake lock switch
 * and an optional switch of its own; when enabled, it starts a worker thread that acquires the
 * lock, and when disabled, nothing is acquired. stateLock guards the idle and running flags and
 * the two conditions. threadLock is held by the worker for the whole of acquire, so a release
 * waits until an acquire in progress has finished. Setting idle before the worker runs makes it
 * skip acquiring.
 */
package com.kl.kitlocate.obfuscated;

import android.Manifest;
import android.content.Context;
import android.os.PowerManager;

import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PowerManager.WakeLock wrapper with an optional timeout; the WakeLock is acquired on a background thread.
 */
public class StopwatchLog {

    /**
     * Builds wake lock flags: a partial wake lock, optionally causing the device to wake up.
     */
    public static int buildFlags(boolean wakeUp) {
        int flags = PowerManager.PARTIAL_WAKE_LOCK;

        if (wakeUp) {
            flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
        }

        return flags;
    }

    private final Context context;
    private PowerManager.WakeLock wakeLock;
    private long startTime;

    private final long timeoutMs;
    private final int wakeLockType;
    private String tag;

    /**
     * True while no lock is wanted: set at construction and by a release, and cleared only when
     * the worker is started.
     */
    private boolean idle;
    private boolean untimed;

    private boolean running;
    /**
     * Takes stateLock before threadLock, the same order as waitAndRelease, and drops stateLock
     * before acquiring so that a release can queue on threadLock.
     */
    private final Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
            stateLock.lock();
            threadLock.lock();
            try {
                boolean acquire;
                try {
                    running = true;
                    wakeCondition.signalAll();
                    acquire = !isIdle();
                } finally {
                    stateLock.unlock();
                }

                if (acquire) {
                    acquire();
                }
            } finally {
                threadLock.unlock();
            }
        }
    });

    private final Lock stateLock;
    private final Condition wakeCondition;
    private final Condition releaseCondition;
    private final Lock threadLock;

    public boolean isIdle() {
        return idle;
    }

    private StopwatchLog(Context context, long timeoutMs, int wakeLockType) {
        // Keeps the application context so that a lock held for long does not pin a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.timeoutMs = timeoutMs;
        this.wakeLockType = wakeLockType;

        this.stateLock = new ReentrantLock();
        this.wakeCondition = stateLock.newCondition();
        this.releaseCondition = stateLock.newCondition();
        this.threadLock = new ReentrantLock();

        this.wakeLock = null;
        this.tag = "";
        this.startTime = -1L;

        this.idle = true;
        this.untimed = false;

        this.running = false;
    }

    public StopwatchLog(Context context, String tag, ConfigFlag<Boolean> flag) {
        this(context,
                0 /* indicates no timeout */,
                buildFlags(false));

        startIfEnabled(tag, flag);
    }

    public StopwatchLog(Context context, long timeoutMs, String tag, ConfigFlag<Boolean> flag) {
        this(context,
                timeoutMs,
                buildFlags(false));

        startIfEnabled(tag, flag);
    }

    /**
     * wakeLockType is passed straight to newWakeLock as the level flags, for example the result of
     * buildFlags(true).
     */
    public StopwatchLog(Context context, int wakeLockType, long timeoutMs, String tag, ConfigFlag<Boolean> flag) {
        this(context,
                timeoutMs,
                wakeLockType);

        startIfEnabled(tag, flag);
    }

    /**
     * Release the associated WakeLock in n milliseconds.
     *
     * @param delayMs The specified delay (ms) after which to release the WakeLock.
     */
    public void releaseAfter(final long delayMs) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                waitAndRelease(delayMs);
            }
        })).start();
    }

    /**
     * The loop body runs at most once. If already idle, it returns, and if waitMs <= 0, it
     * releases at once. Otherwise it waits up to waitMs; if another release signals first, this
     * call releases nothing. On timeout it marks idle, interrupts a started worker and takes
     * threadLock, so a half-done acquire completes before the lock is freed. Example:
     * releaseAfter(1000) with no other release frees the lock after one second.
     */
    public void waitAndRelease(long waitMs) {
        stateLock.lock();

        try {
            while (!isIdle() && (waitMs <= 0 || !releaseCondition.await(waitMs, TimeUnit.MILLISECONDS))) {
                idle = true;

                if (running) {
                    worker.interrupt();

                    threadLock.lock();
                    try {
                        release();
                    }
                    finally {
                        threadLock.unlock();
                    }
                }

                break;
            }
        }
        catch (InterruptedException e) {
            // interrupted while waiting; nothing is released
        }
        finally {
            stateLock.unlock();
        }
    }

    /**
     * Starts the worker thread that acquires the WakeLock if wake locks are enabled.
     */
    private void startIfEnabled(String tag, ConfigFlag<Boolean> flag) {
        stateLock.lock();

        try {
            StorageAccessor sa = new StorageAccessor(context);

            // Acquires only if the global switch is on and, when a switch of its own is given, that
            // setting is on too.
            boolean enabled = sa.getBooleanConfig(KLConstants.WAKE_LOCKS_ENABLED) &&
                    (flag == null || sa.getBooleanConfig(flag));

            this.tag = tag;

            if (!enabled) {
                idle = true;

                // Only the disabled, untimed case records a start time.
                if (timeoutMs <= 0) {
                    untimed = true;
                    startTime = Clock.getInstance().getCurrentTime();
                }
            } else {
                running = false;
                idle = false;
                untimed = false;

                // A Thread can be started only once; this runs only from a constructor, so each
                // instance starts its worker at most once.
                this.worker.start();
            }
        } finally {
            stateLock.unlock();
        }
    }

    private void acquire() {
        if (KitLocateCore.getInstance().checkPermissionAndRecord(context, Manifest.permission.WAKE_LOCK, KLConstants.WAKE_LOCK_PERMISSION, "WAKE_LOCK")) {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(wakeLockType, tag);

                    // With a timeout, the system frees the lock after timeoutMs even if no release
                    // comes; with 0, it is held until release.
                    if (timeoutMs > 0) {
                        wakeLock.acquire(timeoutMs);
                    } else {
                        wakeLock.acquire();
                    }

                    // Not reference counted, so one release frees it however it was acquired.
                    wakeLock.setReferenceCounted(false);
                }
            }
        }
    }

    private void release() {
        if (wakeLock != null) {
            // Wakes any other waitAndRelease waiting on releaseCondition; the caller holds
            // stateLock, which signalAll requires.
            releaseCondition.signalAll();

            if (wakeLock != null) {
                boolean timedToWakeup = timeoutMs > 0;

                // A timed lock may already have lapsed, so release is called only while the lock
                // is held.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }

            // Cleared so that a second release finds nothing to do.
            wakeLock = null;
        }
    }
}
