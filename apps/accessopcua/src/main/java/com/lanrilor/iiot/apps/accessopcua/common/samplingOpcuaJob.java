/*
 * Schedules sampling jobs in static state shared by all callers: a map from job id to
 * SamplingData, a set of the same objects ordered by due time, and a map from entity id to its job
 * ids. initializeData registers a job, getExecutionTimeReachedIds lists the due jobs, and
 * updateNextExecutionTime moves a job one period past now.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class samplingOpcuaJob {

    /**
     * Must hold exactly the objects in taskSet. The set's id tie-break keeps two jobs due at the
     * same moment from counting as one element.
     */
    private static final Map<String, SamplingData> samplingDataMap = new HashMap<>();

    // 以nextExecutionTime属性从小到大排列的TreeSet，时间相同时按id区分
    private static final TreeSet<SamplingData> taskSet = new TreeSet<>(Comparator.comparingLong(SamplingData::getNextExecutionTime)
            .thenComparing(SamplingData::getId, Comparator.nullsLast(Comparator.naturalOrder())));


    //key是设备id，value是该设备的job ID集合
    public static Map<String,Set<String>> entity2JobMap = new HashMap<>();

    /**
     * 初始化数据项
     * @param jobId 数据项的唯一标识
     * @param address 数据项的地址
     * @param nextExecutionTime 数据项的下次执行时间戳
     * @param samplingPeriod 数据项的下次执行的间隔
     */
    public static void initializeData(String jobId, String address,String entityId,String propertyId ,long nextExecutionTime, int samplingPeriod) {
        // Drops any old entry first; otherwise the old object would stay in the sorted set with
        // its old time after the map entry is replaced.
        removeData(jobId);
        SamplingData tagData = new SamplingData(jobId, address,entityId,propertyId, nextExecutionTime, samplingPeriod);
        samplingDataMap.put(jobId, tagData);
        taskSet.add(tagData);
    }

    /**
     * 将jobId添加设备对应的jobID集合中
     * @param entityId 设备id
     * @param jobId    job ID
     */
    public static void addEntity2JobMap(String entityId,String jobId){
        if (!entity2JobMap.containsKey(entityId)) {
            Set<String> jobIds = new HashSet<>();
            jobIds.add(jobId);
            entity2JobMap.put(entityId, jobIds);
        }else{
            entity2JobMap.get(entityId).add(jobId);
        }
    }

    /**
     * 删除设备对应的所有jobID
     * @param entityId 设备id
     */
    public static void removeAllJobByEntityId(String entityId){
        if(entity2JobMap.containsKey(entityId)){
            Set<String> jobIds = entity2JobMap.get(entityId);
            for(String jobId : jobIds){
                removeData(jobId);
            }
            entity2JobMap.remove(entityId);
        }
    }

    /**
     * 判断是否存在这个job
     * @param id job ID
     * @return 存在为true
     */
    public static boolean containsData(String id) {
        return samplingDataMap.containsKey(id);
    }

    /**
     * 获得job
     * @param id job Id
     * @return SamplingData
     */
    public static SamplingData getSamplingData(String id) {
        return samplingDataMap.get(id);
    }

    /**
     * 获取所有已经到达执行时间的数据项的id
     * @param currentTime 当前时间戳
     * @return 所有已经到达执行时间的数据项的id
     */
    public static String[] getExecutionTimeReachedIds(long currentTime) {
        // id为null时排在同一时间的所有数据项之后
        SamplingData dummySamplingTagData = new SamplingData(null, "", "", "", currentTime, 0L);
        // floor returns the last job at or before the probe. With currentTime 200 and jobs due at
        // 100, 200 and 300, the probe sorts after the job at 200, and the inclusive headSet
        // returns the first two ids in time order.
        SamplingData floorSamplingTagData = taskSet.floor(dummySamplingTagData);

        if (floorSamplingTagData == null) {
            return new String[0];
        }

        // Due jobs are not removed here, so they keep being returned until updateNextExecutionTime
        // moves them.
        return taskSet.headSet(floorSamplingTagData, true).stream().map(SamplingData::getId).toArray(String[]::new);
    }

    /**
     * 更新数据项下次执行时间戳
     * @param id 数据项的唯一标识
     */
    public static void updateNextExecutionTime(String id) {
        if (!containsData(id)) return;

        SamplingData tagData = samplingDataMap.get(id);
        // Removed before its time changes and added back afterwards, because the set finds
        // elements by time and id.
        taskSet.remove(tagData);

        // Counts from now, not from the old due time; a 500 ms period adds 500000000 ns.
        long nextExecutionTime = System.nanoTime() + Duration.ofMillis(tagData.getSamplingPeriod()).toNanos();
        tagData.setNextExecutionTime(nextExecutionTime);

        taskSet.add(tagData);
    }

    /**
     * 更新数据项的下次执行延时
     * @param id 数据项的唯一标识
     * @param samplingPeriod 新的下次执行延时，单位为毫秒
     */
    public static void updateSamplingPeriod(String id, long samplingPeriod) {
        if (!containsData(id)) return;

        SamplingData tagData = samplingDataMap.get(id);
        // Takes effect only at the next updateNextExecutionTime call; the current due time is
        // kept.
        tagData.setSamplingPeriod(samplingPeriod);
    }

    /**
     * 根据job id删除job
     * @param id job id
     */
    public static void removeData(String id) {
        if (!containsData(id)) return;

        // Fetched before the map entry is removed, because the set needs the object to find it.
        // entity2JobMap is left unchanged.
        SamplingData tagData = samplingDataMap.get(id);
        samplingDataMap.remove(id);

        taskSet.remove(tagData);
    }
}
