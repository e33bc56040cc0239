package com.ixlerel.dev17179.app820909;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so that each PendingIntent gets its own.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int next() {
        return counter.incrementAndGet();
    }
}
