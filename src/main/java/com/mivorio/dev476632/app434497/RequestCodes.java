/*
 * A shared atomic counter gives each caller a distinct int, also across threads; the first call
 * returns 1001.
 */
package com.mivorio.dev476632.app434497;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents that are unique within the process.
 */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
