/*
 * Pairs how a run ended with the location context it found; the one-argument constructor leaves
 * the context null, so readers must check for null before using it.
 */
package com.kl.kitlocate.obfuscated;

/**
 * The outcome of a run with what it found.
 */
public class TaskOutcome {

    private final OutcomeKind trigger;
    private final LocationContext locationContext;

    public TaskOutcome(final OutcomeKind trigger) {
        this(trigger, null);
    }

    public TaskOutcome(final OutcomeKind trigger, final LocationContext locationContext) {
        this.trigger = trigger;
        this.locationContext = locationContext;
    }

    public OutcomeKind getTrigger() {
        return trigger;
    }

    public LocationContext getLocationContext() {
        return locationContext;
    }
}
