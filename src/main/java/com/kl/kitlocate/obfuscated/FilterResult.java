/*
 * Wraps one CommunicationFuture; the list constructor reduces several results to a single future
 * by pairwise CommunicationFuture.newer.
 */
package com.kl.kitlocate.obfuscated;

import java.util.List;

public class FilterResult extends EventResult
{
    private final CommunicationFuture data;

    public CommunicationFuture getData() {
        return this.data;
    }

    /**
     * Null futures are skipped, so the result is null only for an empty list or all-null data;
     * every element must be a FilterResult or the cast throws.
     */
    public FilterResult(List<EventResult> results) {
        CommunicationFuture ret = null;
        CommunicationFuture newCommunicationFuture;
        for (EventResult result : results) {
            newCommunicationFuture = ((FilterResult) result).getData();
            if (newCommunicationFuture != null) {
                if (ret != null) {
                    ret = CommunicationFuture.newer(ret, newCommunicationFuture);
                } else {
                    ret = newCommunicationFuture;
                }
            }
        }
        this.data = ret;
    }

    public FilterResult(CommunicationFuture data) {
        this.data = data;
    }
}
