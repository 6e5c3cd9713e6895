package com.lanrilor.iiot.apps.factory.common.datacache;

import com.lanrilor.iiot.apps.factory.common.SamplingTagData;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * 使用TreeSet管理数据
 */
public class SamplingTagValue {

    // 存储Id对应的SamplingTagData，用于识别重复
    private static final Map<String, SamplingTagData> executionTimes = new HashMap<>();
    // 存储SamplingTagData的有序集合，按照nextExecutionTime排序
    private static final TreeSet<SamplingTagData> taskSet = new TreeSet<>(Comparator.comparingLong(SamplingTagData::getNextExecutionTime).thenComparing(SamplingTagData::getId));

    /**
     * 测点数据初始化
     *
     * @param tagId             测点ID
     * @param entityId          实体ID
     * @param pCustomId         客户自定义属性ID
     * @param nextExecutionTime 下次执行时间
     * @param samplingPeriod    执行间隔
     */
    public static void initializeData(String tagId, String entityId, String pCustomId, long nextExecutionTime, int samplingPeriod) {
        SamplingTagData tagData = new SamplingTagData(tagId, entityId, pCustomId, nextExecutionTime, samplingPeriod);
        // A repeated tagId replaces the map entry, but the earlier object stays in taskSet unless
        // it is removed first.
        executionTimes.put(tagId, tagData);
        taskSet.add(tagData);
    }

    /**
     * 是否存在ID
     *
     * @param id Id
     * @return boolean
     */
    public static boolean containsData(String id) {
        return executionTimes.containsKey(id);
    }

    /**
     * 获取执行时间相同或比某时间早的数据id集合
     *
     * @param currentTime 当前时间
     * @return 数据ID
     */
    public static String[] getExecutionTimeReachedIds(long currentTime) {
        // Probe object used only for ordering; its time is one tick after currentTime, and the
        // empty id sorts before every real id, so only due tasks come before it.
        SamplingTagData dummySamplingTagData = new SamplingTagData("", "", "", currentTime + 1, 0L);
        // lower finds the latest task due at or before currentTime, so headSet up to it inclusive
        // yields every due task.
        SamplingTagData floorSamplingTagData = taskSet.lower(dummySamplingTagData);

        if (floorSamplingTagData == null) {
            return new String[0];
        }

        // The comparator breaks time ties by id, so tasks with the same nextExecutionTime
        // are all kept in taskSet.
        return taskSet.headSet(floorSamplingTagData, true).stream().map(SamplingTagData::getId).toArray(String[]::new);
    }

    /**
     * 更新下次执行时间
     *
     * @param id Id
     */
    public static void updateNextExecutionTime(String id) {
        if (!containsData(id)) {
            return;
        }

        SamplingTagData tagData = executionTimes.get(id);

        // The element must be removed before its time changes; mutating it inside the TreeSet
        // would break ordering and later removal.
        taskSet.remove(tagData); // 移除旧的数据
        // Times are System.nanoTime values, so they only compare within one JVM run; a 5 second
        // period adds 5,000,000,000 ns.
        long nextExecutionTime = System.nanoTime() + Duration.ofSeconds(tagData.getSamplingPeriod()).toNanos();
        tagData.setNextExecutionTime(nextExecutionTime);
        taskSet.add(tagData); // 插入新的数据
    }

    /**
     * 更新SamplingTagData
     *
     * @param id               测点ID
     * @param samplingPeriod   采样周期
     * @param entityId         实体ID
     * @param customPropertyId 客户自定义属性ID
     */
    public static void updateSamplingTagData(String id, long samplingPeriod, String entityId, String customPropertyId) {
        if (!containsData(id)) {
            return;
        }

        SamplingTagData tagData = executionTimes.get(id);
        // The new period only takes effect at the next updateNextExecutionTime; the current
        // schedule is left unchanged.
        tagData.setSamplingPeriod(samplingPeriod);
        tagData.setEntityId(entityId);
        tagData.setCustomPropertyId(customPropertyId);
    }

    /**
     * 移除数据
     *
     * @param id ID
     */
    public static void removeData(String id) {
        if (!containsData(id)) {
            return;
        }

        SamplingTagData tagData = executionTimes.get(id);
        executionTimes.remove(id);
        taskSet.remove(tagData);
    }
}
