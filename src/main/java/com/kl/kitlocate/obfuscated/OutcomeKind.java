package com.kl.kitlocate.obfuscated;

/**
 * How a run ended: with a location to evaluate, with a restart from fresh parameters, or without
 * processing, in which case the stored parameters decide the next step as after an alarm.
 */
public enum OutcomeKind {
    NORMAL,
    FRESH_START,
    NO_PROCESS;

    public boolean isFound() {
        return this == NORMAL;
    }

    public boolean isStale() {
        return this == FRESH_START;
    }

    public boolean isAlarm() {
        return this == NO_PROCESS;
    }
}
