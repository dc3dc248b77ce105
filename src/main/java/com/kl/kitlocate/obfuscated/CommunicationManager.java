package com.kl.kitlocate.obfuscated;

import android.app.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects communication requests and, as the runner of the COMMUNICATION mode, serves them in
 * sessions of LocationSessionManager. A request's future completes when the session that took it
 * ends; work that a stopped run never served waits for the next run.
 */
public class CommunicationManager extends ServiceRunner {

    private static CommunicationManager instance;

    private CommunicationReason pending = new CommunicationReason();
    private List<CommunicationFuture> pendingFutures = new ArrayList<CommunicationFuture>();
    private final CommunicationReason taken = new CommunicationReason();
    private final List<CommunicationFuture> takenFutures = new ArrayList<CommunicationFuture>();
    private LocationResult result;

    public static synchronized CommunicationManager getInstance() {
        if (instance == null) {
            instance = new CommunicationManager();
        }
        return instance;
    }

    private CommunicationManager() {
    }

    public synchronized CommunicationFuture communicateOnCombined(final String caller) {
        pending.addCombined(caller);
        return newFuture();
    }

    public synchronized CommunicationFuture communicateOnStatistics(final String caller) {
        pending.addStatistics(caller);
        return newFuture();
    }

    public synchronized CommunicationFuture communicateOnOpen(final String caller) {
        pending.addApplication(caller);
        return newFuture();
    }

    public synchronized CommunicationFuture communicateOnCombinedAndStatistics(final String caller) {
        pending.addCombined(caller);
        pending.addStatistics(caller);
        return newFuture();
    }

    /**
     * Puts back work that a session did not get done.
     */
    public synchronized void addReason(final CommunicationReason reason) {
        pending.add(reason);
    }

    private CommunicationFuture newFuture() {
        CommunicationFuture future = new CommunicationFuture();
        pendingFutures.add(future);
        return future;
    }

    /**
     * Takes the work asked for so far into this run.
     */
    @Override
    protected synchronized void runTask(final Service parentService, final StorageAccessor storage, final LocationMode mode, final boolean isAlarm) {
        taken.add(pending);
        takenFutures.addAll(pendingFutures);
        pending = new CommunicationReason();
        pendingFutures = new ArrayList<CommunicationFuture>();
    }

    @Override
    protected ServicePlan performTask(final Service parentService, final StorageAccessor storage, final LocationMode mode, final boolean isAlarm) {
        CommunicationReason reason;
        synchronized (this) {
            reason = new CommunicationReason();
            reason.add(taken);
        }
        LocationResult sessionResult = LocationSessionManager.getInstance().runSession(parentService, reason);
        synchronized (this) {
            result = sessionResult;
        }
        Dispatcher.getInstance(parentService).dispatchAppEvent(parentService, Events.EventType.COMMUNICATION_FINISHED);
        ServicePlan plan = new ServicePlan(mode);
        plan.addSchedule(new ScheduledStart(mode, LocationSessionManager.getInstance().computeNextDelay(parentService)));
        return plan;
    }

    /**
     * After a run: the requests it served get its result; without a result they stay taken for
     * the next run.
     */
    @Override
    protected synchronized void prepareTask(final Service parentService, final LocationMode mode) {
        if (result != null) {
            for (CommunicationFuture future : takenFutures) {
                future.complete(result);
            }
            takenFutures.clear();
            taken.clear();
            result = null;
        }
    }
}
