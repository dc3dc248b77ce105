/*
 * Collects requests for three kinds of communication as comma-joined lists of caller names, one
 * list per kind, and a kind counts as requested exactly when its list is non-empty.
 * CommunicationManager merges pending reasons into its taken one with add, hands a copy to the
 * session, and clears the taken reason once a result has been handed out.
 */
package com.kl.kitlocate.obfuscated;

/**
 * The communication asked for and not yet done: a combined sync, a statistics upload, an app
 * opening, each with the names of the events that asked for it.
 */
public class CommunicationReason {

    private final StringBuilder combinedCaller = new StringBuilder();
    private final StringBuilder statisticsCaller = new StringBuilder();
    private final StringBuilder applicationCaller = new StringBuilder();

    /**
     * A comma goes in only before a second or later caller, so "boot" then "open" gives
     * "boot,open"; an empty caller first leaves the kind unrequested, while an empty caller later
     * still adds a trailing comma.
     */
    private static void append(final StringBuilder callers, final String caller) {
        if (callers.length() > 0) {
            callers.append(',');
        }
        callers.append(caller);
    }

    void addCombined(final String caller) {
        append(combinedCaller, caller);
    }

    void addStatistics(final String caller) {
        append(statisticsCaller, caller);
    }

    void addApplication(final String caller) {
        append(applicationCaller, caller);
    }

    /**
     * Adds the requests of another reason to this one.
     */
    void add(final CommunicationReason other) {
        // Each non-empty list is appended as a single caller, so merging "a,b" into "c" yields
        // "c,a,b"; repeated names are kept.
        if (other.isSendCombined()) {
            addCombined(other.getCombinedCaller());
        }
        if (other.isSendStatistics()) {
            addStatistics(other.getStatisticsCaller());
        }
        if (other.isOpenApplication()) {
            addApplication(other.getApplicationCaller());
        }
    }

    void clear() {
        // setLength(0) empties the builders in place, so afterwards every is-check reports false.
        combinedCaller.setLength(0);
        statisticsCaller.setLength(0);
        applicationCaller.setLength(0);
    }

    public boolean isSendCombined() {
        return combinedCaller.length() > 0;
    }

    public boolean isSendStatistics() {
        return statisticsCaller.length() > 0;
    }

    public boolean isOpenApplication() {
        return applicationCaller.length() > 0;
    }

    public String getCombinedCaller() {
        return combinedCaller.toString();
    }

    public String getStatisticsCaller() {
        return statisticsCaller.toString();
    }

    public String getApplicationCaller() {
        return applicationCaller.toString();
    }
}
