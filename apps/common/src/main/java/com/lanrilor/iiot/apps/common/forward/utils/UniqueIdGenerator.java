/*
 * Issues sequential int ids, starting at 1, from one static atomic counter shared by all callers.
 */
package com.lanrilor.iiot.apps.common.forward.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIdGenerator {
    private static final AtomicInteger counter = new AtomicInteger();

    public static int getId() {
        return counter.incrementAndGet();
    }

}
