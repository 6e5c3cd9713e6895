/*
 * Handles sync messages of the form "messageType|id[,id]": analysisMessageFlag extracts the
 * leading type. stop disconnects the live sessions of each listed entity. updateEntityThread and
 * updateThreadByRemoveConsumer both run dealUpdateEntityThread, which reads each entity's new sort
 * from redis, checks the queues, writes the new sort and thread_stop into iiot_entity_info,
 * optionally pauses the new queues, and then asks each old queue to move its entities. Before a
 * session is ended, stop records the offline reason in the shared
 * CacheManager.directEntityOffLineReason map.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.model.processor.DataReportQueue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  已同步的消息
 *    消息的格式为：
 *    messageType | modelId [,modelId]
 * */
@SDK.Model(name = "iiot_entity_info_async",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "实体处理模型")
public class EntityInfoAsync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EntityInfoAsync.class);

    /**
     * Returns the text before the first '|' only when there are at least two segments, so
     * "stop|a,b" gives "stop". Because Java's split drops trailing empty strings, "stop|" has one
     * segment, is logged as malformed and gives null.
     */
    public String analysisMessageFlag(RecordSet rs, String msg) {
        String[] arrays = msg.split("\\|");
        if (arrays.length < 2) {
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "建模服务-->实体处理模型同步消息格式错误：" + msg);
            return null;
        }
        return arrays[0];
    }

    /**
     * 设备停用立即同步（主动断开连接）；
     */
    public void stop(RecordSet rs, String msg) {
        String[] arrays = msg.split("\\|");
        // The second segment is the comma-separated list of entity ids.
        String entityIdByMsg = arrays[1];

        if (StringUtils.isBlank(entityIdByMsg)) {
            logger.info("建模服务-->设备停用同步结束，id为空：{}", msg);
            return;
        }
        String[] entityIds = entityIdByMsg.split(",");
        logger.info("建模服务-->设备停用同步：{}", entityIds);
        // Each id is looked up on its own; ids with no session are only logged.
        for (String entityId : entityIds) {
            // 设备登出
            RecordSet clientSessions = (RecordSet) rs.getMeta().get("net_manager")
                    .call("findSessions", "netty_channel", "iiot_access", "1", entityId);
            if (clientSessions == null || !clientSessions.any()) {
                logger.info("建模服务-->设备停用同步：没有该实体{}会话， 无需断开", entityId);
            } else {
                logger.info("建模服务-->设备停用同步，强制断开mqtt连接, 物实体：{}", entityId);
                // The reason is stored under the entity id before exit is called, so it is already
                // present while the sessions are ended.
                CacheManager.directEntityOffLineReason.put(entityId, "entity_disable");
                clientSessions.call("exit");
            }
        }
        logger.info("建模服务-->设备停用同步已完成:{}", entityIdByMsg);
    }

    /**
     * 设备线程调整
     */
    public void updateEntityThread(RecordSet rs, String msg) {
        // Passing true pauses the new queues and rejects moves that keep an entity on its queue or
        // move it onto a queue being vacated.
        dealUpdateEntityThread(rs, msg, true);
    }

    /**
     * 因移除队列的修改线程
     */
    public void updateThreadByRemoveConsumer(RecordSet rs, String msg) {
        // Passing false skips both the duplicate-queue check and the pausing of new queues.
        dealUpdateEntityThread(rs, msg, false);
    }

    /**
     * Steps run in a fixed order: collect the updates, validate every old queue, write the
     * records, pause the new queues, then reschedule. Every check before the write returns without
     * touching any record.
     */
    private void dealUpdateEntityThread(RecordSet rs, String msg, Boolean needStopNewThread) {
        String[] arrays = msg.split("\\|");
        String modelIdStr = arrays[1];
        // StringUtils.split drops empty tokens, so a list such as ",," yields no ids and the
        // method returns at once.
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        // 获取实体
        List<Map<String, Object>> entityInfos = rs.getMeta().get("iiot_entity_info").search(Filter.in("id", Arrays.asList(ids)), Arrays.asList("sort"), ids.length, 0, null);
        if (entityInfos == null || entityInfos.size() == 0) {
            logger.info("实时流线程调整，该容器iiot_entity_info找不到对应实体：{}，无需调整", entityInfos);
            return;
        }

        // 从redis读取新的线程号
        RecordSet redis = rs.getMeta().get("redis_utils");
        Long nowTime = System.currentTimeMillis();
        List<Integer> oldQueueNumList = new ArrayList<>();
        List<Integer> newQueueNumList = new ArrayList<>();
        Map<String, Map<String, Object>> pendingUpdates = new HashMap<>();
        // A sort maps to its queue as sort % queueCount: with 4 queues, sort 9 runs on queue 1 and
        // sort 6 on queue 2.
        int queueCount = (int) rs.getMeta().get("iiot_datareport_processor").call("getQueueCount");
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        for (Map<String, Object> entityInfo : entityInfos) {
            String entityId = (String) entityInfo.get("id");
            Integer sortOld = (Integer) entityInfo.get("sort");

            // An entity with no redis entry is skipped entirely, so it gets no update and adds
            // nothing to either queue list.
            String temp = (String) redis.call("hget", "iiot:data:entity_info", entityId);
            if (StringUtils.isBlank(temp)) {
                continue;
            }
            Map<String, Object> redisValue = JSON.parseObject(temp, Map.class);
            Integer sortNew = (Integer) redisValue.get("sort");
            Map thread_stop = (Map) entityInfo.get("thread_stop");
            if (thread_stop == null) {
                thread_stop = new HashMap<>();
            }
            // 把旧线程号和修改时间放进thread_stop
            thread_stop.put(sortOld, nowTime);
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("sort", sortNew);
            updateMap.put("thread_stop", thread_stop);
            pendingUpdates.put(entityId, updateMap);
            // Example with 4 queues: entity A moving from sort 5 to 6 goes from queue 1 to queue
            // 2. If entity B then moves from sort 2 to 5 (queue 2 to queue 1), queue 1 is already
            // in the old list, so with the check enabled the whole request is dropped.
            Integer queueOld = sortOld % queueCount;
            Integer queueNew = sortNew % queueCount;
            // When new threads are to be paused, no entity may stay on its own queue or move onto
            // a queue that is being vacated. Entity updates are only collected here, so no record
            // is changed when it returns.
            if (needStopNewThread && (queueOld == queueNew || oldQueueNumList.contains(queueNew))) {
                KeyLogUtils.error(logRs, "设备线程调整-->不允许调度到重复相同的线程");
                return;
            }
            oldQueueNumList.add(queueOld);
            newQueueNumList.add(queueNew);
        }
        List<DataReportQueue> oldQueueList = new ArrayList<>();
        // Every old queue must exist and must not be paused before anything is rescheduled. A
        // failure here returns before the entity records are changed.
        for (Integer oldQueue : oldQueueNumList) {
            // There is one lookup per entity, so a queue vacated by several entities is added to
            // oldQueueList, and later rescheduled, once per entity.
            DataReportQueue dataReportQueue = (DataReportQueue) rs.getMeta().get("iiot_datareport_processor").call("getQueueByNum", oldQueue);
            if (dataReportQueue == null) {
                KeyLogUtils.error(logRs, "设备线程调整-->当前容器的线程：" + oldQueue + "不存在，无法调整到其他新线程");
                return;
            }
            // 校验旧线程不能是暂停的
            if (dataReportQueue.isTempStop()) {
                KeyLogUtils.error(logRs, "设备线程调整-->当前容器的线程：" + oldQueue + "是暂停状态，不允许把该线程的设备分配给其他线程");
                return;
            }
            oldQueueList.add(dataReportQueue);
        }

        for (Map.Entry<String, Map<String, Object>> entry : pendingUpdates.entrySet()) {
            // Each record is fetched by id and written only after all old queues have passed
            // validation.
            rs.getMeta().get("iiot_entity_info").browse(new String[]{entry.getKey()}).update(entry.getValue());
        }

        // 停用新线程
        if (needStopNewThread) {
            // A missing new queue returns after the records are written, which skips the
            // rescheduling below.
            for (Integer newQueue : newQueueNumList) {
                DataReportQueue dataReportQueue = (DataReportQueue) rs.getMeta().get("iiot_datareport_processor").call("getQueueByNum",newQueue);
                if (dataReportQueue == null) {
                    KeyLogUtils.error(logRs, "设备线程调整-->当前容器的新线程：" + newQueue + "不存在，无法调整到该新线程");
                    return;
                }
                //  暂停
                dataReportQueue.startTempStop();
            }
        }

        // 重新调度旧线程到新线程
        for (DataReportQueue dataReportQueue : oldQueueList) {
            // Each old queue receives the full list of new queue numbers, not only the ones meant
            // for its own entities.
            dataReportQueue.startChangeEntityToNewThread(rs, newQueueNumList);
        }
    }

}
