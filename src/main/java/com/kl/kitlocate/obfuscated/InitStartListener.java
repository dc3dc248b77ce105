package com.kl.kitlocate.obfuscated;

/**
 * The INIT_KITLOCATE_START_RESULT payload: the communication that init started, if any.
 */
public class InitStartListener implements EventPayload {

    private final CommunicationFuture future;

    public InitStartListener(final FilterResult startResults) {
        this.future = startResults.getData();
    }

    public CommunicationFuture getFuture() {
        return future;
    }
}
