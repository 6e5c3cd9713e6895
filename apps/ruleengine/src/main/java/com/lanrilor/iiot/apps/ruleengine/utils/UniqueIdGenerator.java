/*
 * Issues process-wide ids: increasing ints from one shared atomic counter, and 16-hex-character
 * flow node ids cut from random UUIDs.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIdGenerator {
    private static final AtomicInteger counter = new AtomicInteger();
 
    public static int getId() {
        // The first call returns 1.
        return counter.incrementAndGet();
    }

    /**
     * 低代码流程节点 id
     */
    public static String getFlowNodeId() {
        // Keeps 16 of the 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
