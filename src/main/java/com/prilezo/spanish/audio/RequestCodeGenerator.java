/*
 * Gives out rising request codes from one atomic counter, so calls on different threads never get
 * the same code.
 */
package com.prilezo.spanish.audio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so PendingIntents that differ only in their extras
 * are not merged into one.
 */
final class RequestCodeGenerator {

    /**
     * Starts above the activities' own fixed request codes.
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        // The first call returns 1000, the next 1001, and so on; the count starts again when the
        // process restarts.
        return nextCode.getAndIncrement();
    }
}
