/*
 * Gathers a snapshot of JVM heap, non-heap, memory-pool and garbage-collector figures into a map
 * for a dashboard, stamped with the time of collection. Sizes come from the platform MXBeans and
 * are reported in whole mebibytes. Pool and collector entries appear only when names match the
 * Parallel collector's ("PS Eden Space", "PS Scavenge" and so on); other collectors add no such
 * keys. For each matched collector, the per-minute rate comes from handleGcPerMinuteMetric. That
 * method turns the growth in the cumulative collection count between calls into timestamps spread
 * evenly over the gap, and keeps them in instance maps so the rate depends on earlier calls on the
 * same instance.
 */
package com.lanrilor.iiot.apps.base.model.dashboard;

import com.lanrilor.iiot.apps.base.common.enums.MonitorMetricsEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

@Model(name = "iiot_jvm_monitor", type = Model.ModelType.Data, displayName = "JVM监控模型")
public class JvmMonitor extends BaseModel<JvmMonitor> {

    /**
     * 1048576 bytes; the divisions below are integer divisions, so 1.5 MiB is reported as 1.
     */
    static final long MB = 1024 * 1024;

    /**
     * Per collector name, interpolated timestamps of collections judged to fall within the last
     * minute, oldest at the head.
     */
    private final Map<String, Queue<Long>> gcTimestamps = new ConcurrentHashMap<>();
    /**
     * Per collector name, the cumulative collection count seen at the last sample that showed
     * growth (or at the first sample).
     */
    private final Map<String, Long> lastCounts = new ConcurrentHashMap<>();
    /**
     * Per collector name, the time of the first sample or of the last sample in which the count
     * grew; new events are spread from this point to now.
     */
    private final Map<String, Long> lastEventTimes = new ConcurrentHashMap<>();

    @MethodService(name = "getJvmLastMetrics")
    public Map<String, Object> getJvmLastMetrics(RecordSet rs) {
        Map<String, Object> jvmMetrics = getJvmMetrics(rs);
        // The timestamp is added after all readings are taken, so it marks the end of collection.
        jvmMetrics.put(MonitorMetricsEnums.ContainerMetrics.TIMESTAMP.getKey(), System.currentTimeMillis());
        return jvmMetrics;
    }

    private Map<String, Object> getJvmMetrics(RecordSet rs) {
        Map<String, Object> jvmMetrics = new HashMap<>();
        // 获取内存使用情况
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        MemoryUsage headMemory = memory.getHeapMemoryUsage();
        MemoryUsage nonheadMemory = memory.getNonHeapMemoryUsage();

        jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.HEAD_HEAP_MAX.getKey(), headMemory.getMax() / MB);
        jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.HEAD_HEAP_USED.getKey(), headMemory.getUsed() / MB);
        jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.HEAD_HEAP_COMMITTED.getKey(), headMemory.getCommitted() / MB);
        // Percentage rounded to two decimals. Example: used 300 MiB of 1024 MiB gives 29.296875,
        // times 100 is 2929.6875, rounded to 2930, divided by 100 is 29.3.
        jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.HEAD_HEAP_USAGE.getKey(), Math.round((headMemory.getUsed() * 100d / headMemory.getMax()) * 100d) / 100d);

        jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.NON_HEAD_NON_HEAP_MAX.getKey(), nonheadMemory.getMax() / MB);
        jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.NON_HEAD_NON_HEAP_USED.getKey(), nonheadMemory.getUsed() / MB);
        jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.NON_HEAD_NON_HEAP_COMMITTED.getKey(), nonheadMemory.getCommitted() / MB);
        // Integer percent, truncated. When getMax() is undefined (-1) or 0, committed memory is
        // used as the base instead, and 0 is reported if that is 0 as well.
        long nonHeapBase = nonheadMemory.getMax() > 0 ? nonheadMemory.getMax() : nonheadMemory.getCommitted();
        jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.NON_HEAD_NON_HEAP_USAGE.getKey(), nonHeapBase > 0 ? nonheadMemory.getUsed() * 100 / nonHeapBase : 0L);

        // 获取内存池使用情况
        List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        if (pools != null && !pools.isEmpty()) {
            for (MemoryPoolMXBean pool : pools) {
                // Pool names are compared exactly, so a renamed or differently collected pool adds
                // no keys.
                if ("Metaspace".equals(pool.getName())) {
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.METASPACE_MAX.getKey(), pool.getUsage().getMax() / MB);
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.METASPACE_USED.getKey(), pool.getUsage().getUsed() / MB);
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.METASPACE_COMMITTED.getKey(), pool.getUsage().getCommitted() / MB);
                } else if ("PS Eden Space".equals(pool.getName())) {
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_EDEN_SPACE_MAX.getKey(), pool.getUsage().getMax() / MB);
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_EDEN_SPACE_USED.getKey(), pool.getUsage().getUsed() / MB);
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_EDEN_SPACE_COMMITTED.getKey(), pool.getUsage().getCommitted() / MB);
                } else if ("PS Survivor Space".equals(pool.getName())) {
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_SURVIVOR_SPACE_MAX.getKey(), pool.getUsage().getMax() / MB);
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_SURVIVOR_SPACE_USED.getKey(), pool.getUsage().getUsed() / MB);
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_SURVIVOR_SPACE_COMMITTED.getKey(), pool.getUsage().getCommitted() / MB);
                } else if ("PS Old Gen".equals(pool.getName())) {
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_OLD_GEN_MAX.getKey(), pool.getUsage().getMax() / MB);
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_OLD_GEN_USED.getKey(), pool.getUsage().getUsed() / MB);
                    jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_OLD_GEN_COMMITTED.getKey(), pool.getUsage().getCommitted() / MB);
                }
            }
        }

        List<GarbageCollectorMXBean> garbages = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean garbage : garbages) {
            if ("PS Scavenge".equals(garbage.getName())) {
                jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_SCAVENGE_COLLECTION_COUNT.getKey(), garbage.getCollectionCount());
                jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_SCAVENGE_TOTAL_TIME.getKey(), garbage.getCollectionTime());
                // The rate call reads and updates the shared per-collector state, so every
                // dashboard poll advances it.
                int perMinuteMetric = handleGcPerMinuteMetric("PS Scavenge", garbage.getCollectionCount());
                jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_SCAVENGE_COLLECTIONS_PER_MINUTE.getKey(), perMinuteMetric);
            } else if ("PS MarkSweep".equals(garbage.getName())) {
                jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_MARK_SWEEP_COLLECTION_COUNT.getKey(), garbage.getCollectionCount());
                jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_MARK_SWEEP_TOTAL_TIME.getKey(), garbage.getCollectionTime());
                int perMinuteMetric = handleGcPerMinuteMetric("PS MarkSweep", garbage.getCollectionCount());
                jvmMetrics.put(MonitorMetricsEnums.JvmMetrics.PS_MARK_SWEEP_COLLECTIONS_PER_MINUTE.getKey(), perMinuteMetric);
            }
        }

        return jvmMetrics;
    }

    // 按比例去拟合获取每次回收事件的具体发生时间
    private int handleGcPerMinuteMetric(String gcType, long currentCount) {
        // The first call for a collector records its clock time as the event base and its count as
        // the baseline, then returns the current queue size, which is 0 for a new queue.
        Queue<Long> timestamps = gcTimestamps.computeIfAbsent(gcType, k -> new LinkedList<>());
        Long lastCount = lastCounts.get(gcType);
        long now = System.currentTimeMillis();

        if (!lastEventTimes.containsKey(gcType)) {
            lastEventTimes.put(gcType, now);
        }

        // 1. 先清理过期数据（1分钟前的）
        while (!timestamps.isEmpty() && now - timestamps.peek() >= 60000) {
            timestamps.poll();
        }

        // 2. 初始化第一次采样
        if (lastCount == null) {
            lastCounts.put(gcType, currentCount);
            return timestamps.size();
        }

        // 3. 计算新增事件数
        long eventDelta = currentCount - lastCount;
        // A count that has not grown leaves lastEventTimes unchanged, so the next growth is spread
        // across the whole quiet stretch.
        if (eventDelta > 0) {
            long lastEventTime = lastEventTimes.get(gcType);
            long timeDelta = Math.max(1, now - lastEventTime);

            // 4. 按比例生成虚拟时间戳
            for (int i = 0; i < eventDelta; i++) {
                // 线性插值计算时间偏移量
                long virtualOffset = (long) ((timeDelta * (double) i) / eventDelta);
                long virtualTimestamp = lastEventTime + virtualOffset;

                // 5. 只添加最近一分钟内的事件
                if (now - virtualTimestamp <= 60000) {
                    timestamps.offer(virtualTimestamp);
                }
            }

            // 6. 更新状态
            lastEventTimes.put(gcType, now);
            lastCounts.put(gcType, currentCount);
        }

        // 7. 返回最近一分钟内的GC次数
        return timestamps.size();
    }

}
