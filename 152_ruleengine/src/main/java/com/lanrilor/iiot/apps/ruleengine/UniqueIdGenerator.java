package com.lanrilor.iiot.apps.ruleengine;

import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIdGenerator {
    private static final AtomicInteger counter = new AtomicInteger();
 
    public static int getId() {
        // Starts at 1 and increases per call across the whole JVM; it is not persisted, so the ids
        // repeat after a restart.
        return counter.incrementAndGet();
    }
}
