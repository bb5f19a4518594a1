/*
 * Issues process-wide request codes from an atomic counter, so concurrent callers never get the
 * same one.
 */
package com.ixlerel.dev14664.app718152;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new PendingIntent request code on each call, so no two PendingIntents are merged. */
public final class RequestCodeGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // Starts at 1; past Integer.MAX_VALUE it wraps to negative values.
        return LAST.incrementAndGet();
    }
}
