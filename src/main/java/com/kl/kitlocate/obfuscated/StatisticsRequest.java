package com.kl.kitlocate.obfuscated;

/**
 * The WRITE_STATISTICS payload: the row about to be written.
 */
public class StatisticsRequest implements EventPayload {

    private final StatisticsRecord record;

    public StatisticsRequest(final StatisticsRecord record) {
        this.record = record;
    }
}
