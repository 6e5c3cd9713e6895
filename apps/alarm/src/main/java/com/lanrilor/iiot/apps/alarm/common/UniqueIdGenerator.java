/*
 * Returns 1, 2, 3 and on from one atomic counter shared by all callers.
 */
package com.lanrilor.iiot.apps.alarm.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description 生成消息ID
 */
public class UniqueIdGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int getId() {
        return counter.incrementAndGet();
    }

}
