/*
 * Hands out int ids from one static atomic counter.
 */
package com.lanrilor.iiot.apps.net.common;

import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIdGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int getId() {
        // Thread-safe; the first id is 1, and ids wrap to negative after Integer.MAX_VALUE.
        return counter.incrementAndGet();
    }

}
