/*
 * Tracks when each tag is next due for sampling. It keeps one SamplingTagData per id in a map for
 * lookup by id, and the same object in a set sorted by next execution time, then id. Callers
 * register tags, read the ids that are due, then push each one a sampling period ahead. All state
 * is static and shared, so both collections must always be changed together.
 */
package com.lanrilor.iiot.apps.factory.common.datacache;

import com.lanrilor.iiot.apps.factory.common.SamplingTagData;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class SamplingTagValue {
    // 使用哈希表存储物联网数据的执行时间
    private static final Map<String, SamplingTagData> executionTimes = new HashMap<>();
    // 使用 TreeSet 存储待处理的任务，执行时间相同时按id区分，避免被当作重复元素
    private static final TreeSet<SamplingTagData> taskSet = new TreeSet<>(Comparator.comparingLong(SamplingTagData::getNextExecutionTime)
            .thenComparing(SamplingTagData::getId, Comparator.nullsFirst(Comparator.naturalOrder())));

    //     初始化物联网数据的执行时间
    public static void initializeData(String id, long nextExecutionTime, int samplingPeriod) {
        SamplingTagData tagData = new SamplingTagData(id, nextExecutionTime, samplingPeriod);
        executionTimes.put(id, tagData);
        taskSet.add(tagData);
    }

    /*判断是否需要采样*/
    public static boolean containsData(String id) {
        return executionTimes.containsKey(id);
    }

    public static String[] getExecutionTimeReachedIds(long currentTime) {
        // Probe holding only the current time. floor returns the last task ordered at or before
        // it, and the inclusive head set returns every task up to that one. Example: tasks due at
        // 5, 8 and 12 with currentTime 10 give the ids of the 5 and 8 tasks, in time order.
        SamplingTagData dummySamplingTagData = new SamplingTagData("", currentTime, 0);
        SamplingTagData floorSamplingTagData = taskSet.floor(dummySamplingTagData);
        if (floorSamplingTagData == null) {
            return new String[0];
        }
        // floorSamplingTagData是不大于dummySamplingTagData的最大节点，即最后一个已到采样时间的节点
        return taskSet.headSet(floorSamplingTagData, true).stream().map(SamplingTagData::getId).toArray(String[]::new);
    }

    // 更新物联网数据的下次执行时间
    public static void updateNextExecutionTime(String id) {
        if (!containsData(id)) {
            return;
        }
        SamplingTagData tagData = executionTimes.get(id);
        // The set locates entries by their time, so the entry is removed before its time changes
        // and added back afterwards; otherwise the remove would miss it.
        taskSet.remove(tagData);
        // Based on System.nanoTime(), so the time passed to getExecutionTimeReachedIds must come
        // from the same clock; a period of 5 lands 5,000,000,000 ns ahead.
        long nextExecutionTime = System.nanoTime() + Duration.ofSeconds(tagData.getSamplingPeriod()).toNanos();
        tagData.setNextExecutionTime(nextExecutionTime);
        taskSet.add(tagData);
    }

    // 更新物联网数据的采样时长
    public static void updateSamplingPeriod(String id, long samplingPeriod) {
        if (!containsData(id)) {
            return;
        }
        SamplingTagData tagData = executionTimes.get(id);
        // Only the period changes; the queued time stays as it is until the next
        // updateNextExecutionTime, so the set needs no reordering.
        tagData.setSamplingPeriod(samplingPeriod);
    }

    // 移除物联网数据的执行时间
    public static void removeData(String id) {
        if (!containsData(id)) {
            return;
        }
        SamplingTagData tagData = executionTimes.get(id);
        executionTimes.remove(id);
        taskSet.remove(tagData);
    }
}
