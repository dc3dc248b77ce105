package com.kl.kitlocate.obfuscated;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs the work of a service on a single background thread and coordinates starting,
 * waiting for and finishing that work.
 */
public abstract class ServiceRunner {

    /**
     * Human-readable prefix included at the start of log messages for this class.
     */
    private static final String logPrefix = ServiceRunner.class.getSimpleName() + ": ";

    /**
     * startLock is held by the worker for its whole run, except while the worker waits on
     * startCondition. eventLock keeps run starts from overlapping waitForFinish. finishLock covers
     * handing the available flag back to a waiting waitForFinish.
     */
    private final Lock startLock;
    private final Condition startCondition;
    private final Lock eventLock;
    private final Condition eventCondition;
    private final Lock finishLock;
    private final Condition finishCondition;

    /**
     * Internal worker thread used to execute start and stop tasks.
     */
    private final ExecutorService executor;
    private volatile Thread workerThread;

    /**
     * available is true when no run is queued or in progress. prepared turns true once the worker
     * holds startLock. Both are written only under eventLock or finishLock.
     */
    private volatile boolean serviceActive;
    private boolean running;
    private boolean prepared;
    private boolean available;
    /**
     * Runs queued or in progress; available turns true only when the last of them ends.
     */
    private final AtomicInteger queuedRuns = new AtomicInteger();
    private volatile boolean stopRequested = false;

    protected void setStopRequested(boolean value) {
        stopRequested = value;
    }

    protected boolean getStopRequested() {
        return stopRequested;
    }

    protected void requestStop() {
        setStopRequested(true);
    }

    /**
     * Creates a new instance.
     */
    protected ServiceRunner() {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                workerThread = new Thread(runnable);
                return workerThread;
            }
        });
        serviceActive = false;
        setRunning(false);
        prepared = false;
        available = true;
        startLock = new ReentrantLock();
        eventLock = new ReentrantLock();
        eventCondition = eventLock.newCondition();
        finishLock = new ReentrantLock();
        finishCondition = finishLock.newCondition();
        startCondition = startLock.newCondition();
    }

    /**
     * Gets whether running.
     *
     * @return the result.
     */
    protected final boolean getRunning() {
        return running;
    }

    private void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * On the worker thread startLock is already held, and await releases every hold of the
     * reentrant lock, so waitForFinish can take it and signal. Returns false when the timeout
     * passes without a signal.
     */
    protected final boolean awaitStartSignal(long timeout, TimeUnit timeUnit) throws InterruptedException {
        startLock.lock();
        try {
            return startCondition.await(timeout, timeUnit);
        } finally {
            startLock.unlock();
        }
    }

    protected final void signalStart() {
        // If another thread holds startLock, the signal is dropped instead of blocking. From
        // waitForFinish, which already holds startLock, the reentrant tryLock succeeds.
        if (startLock.tryLock()) {
            try {
                startCondition.signalAll();
            } finally {
                startLock.unlock();
            }
        }
    }

    /**
     * The stop request is cleared even when the service was not active. onServiceReleased runs at
     * most once per activation.
     */
    protected final void releaseService(Service parentService) {
        setStopRequested(false);
        if (serviceActive) {
            onServiceReleased(parentService);
            serviceActive = false;
        }
    }

    /**
     * Repeated calls do nothing until releaseService clears the flag.
     */
    protected final void activateService(Service parentService, StorageAccessor storage) {
        if (serviceActive) return;
        onServiceActivated(parentService, storage);
        serviceActive = true;
    }

    protected void onServiceReleased(Service parentService) {
        // could be overriden;
    }

    protected void onServiceActivated(Service parentService, StorageAccessor storage) {
        // could be overriden;
    }

    protected abstract void prepareTask(Service parentService, LocationMode mode);

    protected abstract void runTask(Service parentService, StorageAccessor storage, LocationMode mode, boolean isAlarm);

    protected abstract ServicePlan performTask(Service parentService, StorageAccessor storage, LocationMode mode, boolean isAlarm)
            throws InterruptedException;

    /**
     * Starts a run on the worker thread unless one is already in progress and the intent does not force it.
     *
     * @return whether a run was started.
     */
    protected final boolean handleStartIntent(final Service parentService, final Intent intent, final LocationMode currentMode) {
        boolean wasStarted = false;
        eventLock.lock();
        try {
            final boolean isAlarm;
            final long timeToWait;
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    isAlarm = extras.getBoolean("ACQUIRE", false);
                    timeToWait = extras.getLong("WAIT_TIME", 0);
                } else {
                    isAlarm = false;
                    timeToWait = 0;
                }
            } else {
                isAlarm = false;
                timeToWait = 0;
            }
            // ACQUIRE forces a run even while one is active. The single-thread executor then
            // queues it behind the current run.
            if (available || isAlarm) {
                wasStarted = true;
                final StorageAccessor storage = new StorageAccessor(parentService);
                // runTask runs on the calling thread, before the run is queued.
                runTask(parentService, storage, currentMode, isAlarm);
                // The worker cannot read or change these flags until this method releases
                // eventLock.
                prepared = false;
                available = false;
                queuedRuns.incrementAndGet();
                try {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Blocks until handleStartIntent releases eventLock, so the prepared =
                            // false above never overwrites the true set here.
                            eventLock.lock();
                            try {
                                // startLock stays held for the whole run and is released in the finally block below
                                startLock.lock();
                                setRunning(true);
                                prepared = true;
                                // Wakes a waitForFinish that arrived before the worker took
                                // startLock.
                                eventCondition.signalAll();
                            } finally {
                                eventLock.unlock();
                            }
                            try {
                                if (getRunning()) {
                                    activateService(parentService, storage);
                                    if (timeToWait > 0) {
                                        // This wait releases startLock, so waitForFinish can clear
                                        // running and cut it short. The return value is ignored;
                                        // getRunning decides what happens next.
                                        startCondition.await(timeToWait, TimeUnit.MILLISECONDS);
                                    }
                                    if (getRunning()) {
                                        final ServicePlan newPlan = performTask(parentService, storage, currentMode, isAlarm);
                                        if (getRunning())
                                            executor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ServiceManager.getInstance().applyPlan(parentService, storage, newPlan);
                                                }
                                            });
                                    }
                                }
                            } catch (InterruptedException e) {
                                // finish execution
                            } finally {
                                // The order matters. available is set under finishLock, which
                                // waitForFinish holds until it is in await, so the signal cannot
                                // be missed. startLock is released last.
                                setRunning(false);
                                setStopRequested(false);
                                prepareTask(parentService, currentMode);
                                finishLock.lock();
                                try {
                                    available = queuedRuns.decrementAndGet() == 0;
                                    finishCondition.signalAll();
                                } finally {
                                    finishLock.unlock();
                                }
                                startLock.unlock();
                            }
                        }
                    });
                } catch (RejectedExecutionException ex) {
                    // Restores the idle state, unless another run is still queued, so a later
                    // intent can start a run. runTask has already run, and the method still
                    // returns true.
                    prepared = false;
                    available = queuedRuns.decrementAndGet() == 0;
                }
            }
        } finally {
            eventLock.unlock();
        }
        return wasStarted;
    }

    /**
     * Stops the current run and waits until it has finished.
     *
     * @return false if nothing was running or the wait was interrupted.
     */
    protected final boolean waitForFinish() {
        boolean wait = false;
        // eventLock is held throughout, so no new run can start while this method waits.
        eventLock.lock();
        try {
            // On the worker itself (applyPlan runs there) no run is in progress, and a queued one
            // could not start while this thread waited for it.
            if (available || Thread.currentThread() == workerThread) {
                return false;
            }
            // The worker has not yet taken startLock. await releases eventLock so the worker can
            // set prepared.
            if (!prepared) {
                eventCondition.await();
            }
            startLock.lock();
            // Cleared while startLock is held, so the worker sees it at its next getRunning check.
            setRunning(false);
            try {
                if (!available) {
                    signalStart();
                    // finishLock is taken before startLock is released, so the worker cannot set
                    // available and signal before this thread is waiting.
                    finishLock.lock();
                    wait = true;
                }
            } finally {
                startLock.unlock();
            }
            if (wait) {
                try {
                    finishCondition.await();
                } finally {
                    finishLock.unlock();
                }
            }
        } catch (InterruptedException ignore) {
            return false;
        } finally {
            eventLock.unlock();
        }
        return true;
    }

}
