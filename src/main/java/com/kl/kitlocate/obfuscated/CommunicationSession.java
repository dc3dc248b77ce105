package com.kl.kitlocate.obfuscated;

import android.content.Context;

/**
 * One communication session: what it was asked for, what it decided to send, what was sent, and
 * its log line. The start time is wall-clock milliseconds. A wake lock is held while it talks to
 * the server.
 */
public class CommunicationSession {

    private final Context context;
    private final StorageAccessor preferences;
    private final CommunicationReason reason;
    private final StringBuilder builder = new StringBuilder();
    private final long startTime = Clock.getInstance().getCurrentTime();
    private boolean statisticsRequested;
    private boolean combinedRequested;
    private boolean openApplication;
    private boolean combinedSent;
    private boolean statisticsSent;
    private StopwatchLog timer;

    public CommunicationSession(final Context context, final CommunicationReason reason) {
        this.context = context;
        this.preferences = new StorageAccessor(context);
        this.reason = reason;
        this.statisticsRequested = reason.isSendStatistics();
        this.combinedRequested = reason.isSendCombined();
        this.openApplication = reason.isOpenApplication();
    }

    public Context getContext() {
        return context;
    }

    public StorageAccessor getPreferences() {
        return preferences;
    }

    public CommunicationReason getReason() {
        return reason;
    }

    public StringBuilder getBuilder() {
        return builder;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isStatisticsRequested() {
        return statisticsRequested;
    }

    public void setStatisticsRequested(final boolean statisticsRequested) {
        this.statisticsRequested = statisticsRequested;
    }

    public boolean isCombinedRequested() {
        return combinedRequested;
    }

    public void setCombinedRequested(final boolean combinedRequested) {
        this.combinedRequested = combinedRequested;
    }

    /**
     * Whether the session serves the app: an app opening, or a sync or upload that it made.
     */
    public boolean isOpenApplication() {
        return openApplication;
    }

    public void setApplicationRequested(final boolean applicationRequested) {
        this.openApplication = applicationRequested;
    }

    /**
     * Records the outcome: whether the sync succeeded and whether the session is done sending.
     */
    public void setSent(final boolean success, final boolean done) {
        this.combinedSent = success;
        this.statisticsSent = done;
    }

    public boolean isCombinedSent() {
        return combinedSent;
    }

    public boolean isStatisticsSent() {
        return statisticsSent;
    }

    public void startTimer() {
        timer = new StopwatchLog(context, "Communication", null);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.releaseAfter(0L);
            timer = null;
        }
    }
}
