/*
 * Returns increasing ints, starting at 1, from one shared atomic counter, so concurrent callers
 * get distinct values.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIdGenerator {
    private static final AtomicInteger counter = new AtomicInteger();

    public static int getId(){
        return counter.incrementAndGet();
    }
}
