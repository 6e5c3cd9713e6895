/*
 * Schedules periodic sampling of tags by id. Each id maps to one SamplingTagData, which is also
 * kept in a set ordered by next execution time. Callers poll getExecutionTimeReachedIds for the
 * due ids, then call updateNextExecutionTime for each id to push it one sampling period ahead.
 */
package com.lanrilor.iiot.apps.thing.common.datacache;

import com.lanrilor.iiot.apps.thing.common.SamplingTagData;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class SamplingTagValue {

    /**
     * key: tag_uuid, value:SamplingTagData
     */
    private static final Map<String, SamplingTagData> executionTimes = new HashMap<>();

    /**
     * Ordered by next execution time, ties broken by id, so tags due at the same instant are all kept.
     */
    private static final TreeSet<SamplingTagData> taskSet = new TreeSet<>(Comparator.comparingLong(SamplingTagData::getNextExecutionTime).thenComparing(SamplingTagData::getId));

    public static void initializeData(String id, long nextExecutionTime, int samplingPeriod) {
        SamplingTagData tagData = new SamplingTagData(id, nextExecutionTime, samplingPeriod);
        executionTimes.put(id, tagData);
        taskSet.add(tagData);
    }

    public static boolean containsData(String id) {
        return executionTimes.containsKey(id);
    }

    public static String[] getExecutionTimeReachedIds(long currentTime) {
        // Probe one tick after the current time; its empty id sorts before every real id, so only
        // due tags come before it.
        SamplingTagData dummySamplingTagData = new SamplingTagData("", currentTime + 1, 0L);
        // With tag A due at 100, B at 105 and C at 110, and a currentTime of 105, the probe is
        // (106, ""), and lower yields B.
        SamplingTagData floorSamplingTagData = taskSet.lower(dummySamplingTagData);
        if (floorSamplingTagData == null) {
            return new String[0];
        }
        // The inclusive head set returns every entry up to the floor entry in due order, here A
        // then B.
        return taskSet.headSet(floorSamplingTagData, true).stream().map(SamplingTagData::getId).toArray(String[]::new);
    }

    public static void updateNextExecutionTime(String id) {
        if (!containsData(id)) {
            return;
        }
        SamplingTagData tagData = executionTimes.get(id);
        // The entry must leave the ordered set before its time changes, because the set finds it
        // by time and id; changing the time first would strand the entry at its old position.
        taskSet.remove(tagData);
        // Rescheduling counts from System.nanoTime, not from the old due time, so callers must
        // pass currentTime from that same clock. A 5-second period adds 5,000,000,000 ns.
        long nextExecutionTime = System.nanoTime() + Duration.ofSeconds(tagData.getSamplingPeriod()).toNanos();
        tagData.setNextExecutionTime(nextExecutionTime);
        taskSet.add(tagData);
    }

    public static void updateSamplingPeriod(String id, long samplingPeriod) {
        if (!containsData(id)) {
            return;
        }
        SamplingTagData tagData = executionTimes.get(id);
        // Only the stored period changes; the entry's scheduled time stays the same until the next
        // updateNextExecutionTime call.
        tagData.setSamplingPeriod(samplingPeriod);
    }

    public static void removeData(String id) {
        if (!containsData(id)) {
            return;
        }
        SamplingTagData tagData = executionTimes.get(id);
        executionTimes.remove(id);
        taskSet.remove(tagData);
    }
}
