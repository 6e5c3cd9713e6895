package com.lanrilor.iiot.apps.ruleengine.model.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.SchedulerConfigException;
import org.quartz.spi.ThreadPool;

/**
 * Quartz 线程池，线程数可在运行中按调度器名调整（见 CronScheduler.updateCronExecutorSize）
 */
public class CustomQuartzThreadPool implements ThreadPool {

    /**
     * Lets getInstance reach a running pool by scheduler name in order to resize it. Entries are
     * added in initialize and removed on shutdown.
     */
    private static final Map<String, CustomQuartzThreadPool> INSTANCES = new ConcurrentHashMap<>();

    private final Object lock = new Object();
    /**
     * Defaults to 10 until setThreadCount is called. Only initialize rejects values of 0 or below.
     */
    private int threadCount = 10;
    /**
     * Jobs handed to the executor that have not yet finished. Guarded by lock.
     */
    private int busy;
    private boolean shutdown;
    private String instanceName;
    private ExecutorService executor;

    /**
     * Returns null if no pool under that name has been initialized, or if it has since been shut
     * down.
     */
    public static CustomQuartzThreadPool getInstance(String schedulerName) {
        return INSTANCES.get(schedulerName);
    }

    /**
     * notifyAll wakes callers blocked on a full pool, so a raised count takes effect at once. A
     * lowered count stops no running job; it only holds back new ones until busy falls below it.
     */
    public void setThreadCount(int threadCount) {
        synchronized (lock) {
            this.threadCount = threadCount;
            lock.notifyAll();
        }
    }

    @Override
    public boolean runInThread(Runnable runnable) {
        if (runnable == null) {
            return false;
        }
        synchronized (lock) {
            // wait(500) rather than a bare wait() re-checks the condition every half second even
            // if no notify arrives.
            while (busy >= threadCount && !shutdown) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the job is not run. busy has not been
                    // incremented yet, so there is nothing to undo.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            if (shutdown) {
                return false;
            }
            // The slot is taken before the lock is released, so two callers cannot both claim the
            // last free slot.
            busy++;
        }
        // The executor is a cached, unbounded pool, so the thread limit is enforced only by busy.
        // Submission happens outside the lock so it cannot hold up jobs that are finishing.
        executor.execute(() -> {
            try {
                runnable.run();
            } finally {
                synchronized (lock) {
                    busy--;
                    lock.notifyAll();
                }
            }
        });
        return true;
    }

    @Override
    public int blockForAvailableThreads() {
        synchronized (lock) {
            while (busy >= threadCount && !shutdown) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            // For example, with threadCount 10 and busy 7 this returns 3. It returns 0 after
            // shutdown or an interrupt.
            return shutdown ? 0 : threadCount - busy;
        }
    }

    @Override
    public void initialize() throws SchedulerConfigException {
        if (threadCount <= 0) {
            throw new SchedulerConfigException("Thread count must be > 0");
        }
        AtomicInteger n = new AtomicInteger();
        // Worker threads are daemon threads, so they do not keep the JVM alive once the scheduler
        // is gone.
        executor = Executors.newCachedThreadPool(r -> {
            // Workers are numbered from 1. If no name was set, the prefix is the text "null".
            Thread t = new Thread(r, instanceName + "_Worker-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        // A pool without a name still runs, but getInstance can never find it.
        if (instanceName != null) {
            INSTANCES.put(instanceName, this);
        }
    }

    @Override
    public void shutdown(boolean waitForJobsToComplete) {
        synchronized (lock) {
            shutdown = true;
            lock.notifyAll();
        }
        if (instanceName != null) {
            // The two-argument remove only deletes the entry if it still maps to this pool, so a
            // newer pool registered under the same name is left in place.
            INSTANCES.remove(instanceName, this);
        }
        if (executor != null) {
            // Jobs already running go on to finish. This call returns without waiting for them,
            // whatever waitForJobsToComplete says.
            executor.shutdown();
        }
    }

    @Override
    public int getPoolSize() {
        // This is the configured limit, not the number of busy threads.
        return threadCount;
    }

    @Override
    public void setInstanceId(String schedInstId) {
    }

    @Override
    public void setInstanceName(String schedName) {
        this.instanceName = schedName;
    }
}
