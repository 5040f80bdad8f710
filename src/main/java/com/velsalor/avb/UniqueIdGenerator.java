/*
 * Ids start at the clock's seconds when the class loads and grow by one per call; the atomic
 * counter gives callers on different threads distinct ids.
 */
package com.velsalor.avb;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh ids, such as PendingIntent request codes. They start from the clock, so ids of an
 * earlier run of the app are not handed out again.
 */
public final class UniqueIdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private UniqueIdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
