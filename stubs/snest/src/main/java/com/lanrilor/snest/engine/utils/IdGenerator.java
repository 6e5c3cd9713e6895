/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.utils;

import java.util.concurrent.atomic.AtomicLong;

/** Unique string ids: time in milliseconds, a sequence and a per-JVM random part, base 36. */
public final class IdGenerator {
    private static final AtomicLong SEQ = new AtomicLong();
    private static final String NODE = Long.toString(Math.abs(new java.security.SecureRandom().nextLong()) % 1296L + 1296L, 36);

    private IdGenerator() {
    }

    public static String nextId() {
        long seq = SEQ.incrementAndGet() % 46656L;
        String s = Long.toString(seq, 36);
        while (s.length() < 3) {
            s = "0" + s;
        }
        return Long.toString(System.currentTimeMillis(), 36) + s + NODE;
    }
}
