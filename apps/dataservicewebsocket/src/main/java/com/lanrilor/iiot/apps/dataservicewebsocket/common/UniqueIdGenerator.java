/*
 * Hands out int ids from one static atomic counter shared by the whole process, starting at 1, so
 * concurrent callers get distinct values until the int range wraps.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 实例化对象ID生成器
 *
 */
public class UniqueIdGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int getId() {
        return counter.incrementAndGet();
    }
}
