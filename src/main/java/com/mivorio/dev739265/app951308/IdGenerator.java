/*
 * Hands out ints from 1 upward, atomically, so callers on any thread get distinct values until the
 * counter wraps.
 */
package com.mivorio.dev739265.app951308;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
