/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/** Shared parts of the running engine: the executor of callAsync and the current Meta. */
public final class Engine {
    private static final AtomicInteger N = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "snest-async-" + N.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private Engine() {
    }

    public static ExecutorService executor() {
        return EXECUTOR;
    }

    /** Runs with the Meta as the thread's current one when the thread has none. */
    public static <T> T withMeta(Meta meta, Supplier<T> body) {
        if (meta == null || BaseContextHandler.getMeta() != null) {
            return body.get();
        }
        BaseContextHandler.setMeta(meta);
        try {
            return body.get();
        } finally {
            BaseContextHandler.setMeta(null);
        }
    }
}
