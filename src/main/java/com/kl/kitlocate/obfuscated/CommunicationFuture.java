package com.kl.kitlocate.obfuscated;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The result of a communication request, which arrives when the session that serves it ends.
 */
public class CommunicationFuture {

    private static final long TIMEOUT_MS = 60000L;
    private static final AtomicLong sequence = new AtomicLong();

    private final long order = sequence.incrementAndGet();
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile LocationResult result;

    void complete(final LocationResult result) {
        this.result = result;
        done.countDown();
    }

    /**
     * Waits for the session; after a minute without one the result is unknown and the service
     * keeps its current readiness.
     */
    public LocationResult awaitResult(final Context context) {
        try {
            if (done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return result;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new LocationResult(ResultCode.UNKNOWN, KitLocateCore.getInstance().isServiceReady(new StorageAccessor(context)));
    }

    /**
     * The later of two requests.
     */
    public static CommunicationFuture newer(final CommunicationFuture first, final CommunicationFuture second) {
        return first.order >= second.order ? first : second;
    }
}
