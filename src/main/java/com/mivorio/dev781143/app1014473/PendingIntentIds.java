/*
 * Hands out request codes from a process-wide counter that starts at 1 and grows by one per call.
 * It restarts at 1 whenever the process does.
 */
package com.mivorio.dev781143.app1014473;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so PendingIntents made with
 * different extras never replace each other.
 */
public final class PendingIntentIds {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private PendingIntentIds() {
    }

    public static int next() {
        return NEXT_ID.getAndIncrement();
    }
}
