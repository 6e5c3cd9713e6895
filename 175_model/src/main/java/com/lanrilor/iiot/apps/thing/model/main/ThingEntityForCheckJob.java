/*
 * Runs two scheduled thing-entity checks, plus a helper that confirms offline state from Redis.
 * executeCheckIsOnline selects entities still marked online and takes the latest ts of their
 * sie_online and sie_last_report_time tags. When the gap passes the model's offline_monitor
 * seconds, it either exits live direct-connection sessions or, once checkRedisIsOffline agrees,
 * hands the entity to the offline processor. closeKeepOriginalMessage reschedules itself every
 * three minutes. It only does work after the shared static due time, turning off original-message
 * retention on entities that have kept it for 30 days.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ThingEntity
 *
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityForCheckJob extends Model {
    /**
     * Due time for the next real run of closeKeepOriginalMessage, shared by all instances. It
     * starts one hour after class load, so the first calls only reschedule.
     */
    private static long nextCloseKeepOriginalMsgTime = System.currentTimeMillis() + (60 * 60 * 1000);
    private static final Logger logger = LoggerFactory.getLogger(ThingEntityForCheckJob.class);

    public ThingEntityForCheckJob() {
    }

    public void executeCheckIsOnline(RecordSet rs) {
        try {
            // Selection: sie_online = 1 and network mode directConn or gatewayConn, or smdcConn
            // with online_version 0 or null. The protocol must be MQTT or unset and entity_type 1,
            // 2 or 3. Only id, networkmode and protocol_type are fetched, capped at 100000 rows.
            Filter smdcChildFilter = Filter.equal("networkmode", "smdcConn");
            Filter onlineVersionFilter = Filter.equal("online_version", 0);
            onlineVersionFilter.or(Filter.equalNull("online_version"));
            smdcChildFilter.and(onlineVersionFilter);
            Filter onlineFilter = Filter.equal("sie_online", 1);
            Filter networkModeFilter = Filter.in("networkmode", Arrays.asList("directConn", "gatewayConn"));
            networkModeFilter.or(smdcChildFilter);
            onlineFilter.and(networkModeFilter);
            onlineFilter.and(Filter.OR(Filter.equal("protocol_type", "MQTT"), Filter.equalNull("protocol_type")));
            onlineFilter.and(Filter.in("entity_type", Arrays.asList("1", "2", "3")));
            List<Map<String, Object>> entitiyList = (List) rs.call("search_origin", new Object[]{onlineFilter, Arrays.asList("id", "networkmode", "protocol_type"), 100000, 0, ""});
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            // With no matching entities the method returns here, so checkKeepOriginMessage at the
            // end is not called on this pass.
            if (CollectionUtils.isEmpty(entitiyList)) {
                return;
            }

            // Backlog checks only log warnings at their own thresholds (200000 store, 1000000
            // cache, 100000 real-time results) and never stop the offline check.
            Integer size = (Integer) ThingConstant.Rs.RS_STORE.call("getQueueSize", new Object[]{""});
            if (size > 200000) {
                KeyLogUtils.warn(ThingConstant.Rs.RS_LOG, "建模服务-->队列堆积检测：存储队列已堆积，当前堆积数：" + size);
            }

            size = (Integer) ThingConstant.Rs.RS_REDIS.call("getQueueSize");
            if (size > 1000000) {
                KeyLogUtils.warn(ThingConstant.Rs.RS_LOG, "建模服务-->队列堆积检测：缓存队列已堆积，当前堆积数：" + size);
            }

            size = (Integer) ThingConstant.Rs.RS_PROCESSOR.call("getQueueSize");
            if (size > 100000) {
                KeyLogUtils.warn(ThingConstant.Rs.RS_LOG, "建模服务-->队列堆积检测：实时结果队列已堆积，当前堆积数：" + size);
            }

            for (Map<String, Object> entity : entitiyList) {
                String entityId = MapUtils.getString(entity, "id");
                RecordSet sieOnlineTag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", entityId, "sie_online");
                if (sieOnlineTag == null || !sieOnlineTag.any()) {
                    continue;
                }

                // maxTs starts at 0, so an entity with no ts on either tag counts as silent since
                // the epoch and exceeds any threshold.
                Long maxTs = 0L;
                if (sieOnlineTag.any() && sieOnlineTag.getLong("ts") != null) {
                    Long tsByOnline = sieOnlineTag.getLong("ts");
                    if (tsByOnline != null && maxTs < tsByOnline) {
                        maxTs = tsByOnline;
                    }
                }

                RecordSet lastReportTag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", entityId, "sie_last_report_time");
                String modelId = (String) rs.call("getModelId", entityId);
                if (lastReportTag != null && lastReportTag.any() && lastReportTag.getLong("ts") != null) {
                    Long tsByLast = lastReportTag.getLong("ts");
                    if (tsByLast != null && maxTs < tsByLast) {
                        maxTs = tsByLast;
                    }
                }

                Long currentTs = System.currentTimeMillis();
                ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
                // Without model meta there is no offline_monitor threshold, so the entity is
                // skipped.
                if (modelMeta == null) {
                    continue;
                }

                Integer offline_monitor = modelMeta.getAttrAsInt("offline_monitor");
                // offline_monitor is in seconds and the division truncates. With offline_monitor
                // 300, a gap of 300999 ms gives 300 and is not offline, while 301000 ms gives 301
                // and is.
                if ((currentTs - maxTs) / 1000 > offline_monitor) {
                    String networkMode = MapUtils.getString(entity, "networkmode");
                    // Direct connections are checked against live sessions. With none, Redis must
                    // also agree before the offline processor runs with the disconnect time and
                    // reason. With sessions present, the reason is stored in the shared cache
                    // under the entity id and every session found is exited.
                    if ("directConn".equals(networkMode)) {
                        RecordSet clientSessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", new Object[]{"netty_channel", "iiot_access", "1", entityId});
                        if (clientSessions == null || !clientSessions.any()) {
                            Boolean redisIsOffline = checkRedisIsOffline(rs, entityId, offline_monitor);
                            if (redisIsOffline) {
                                Map<String, Object> args = new HashMap();
                                args.put("disconnectTs", System.currentTimeMillis());
                                args.put("isReconnectOnline", false);
                                args.put("disconnectReason", "recovery_disconnect" + ":" + "离线检测直连设备未找到会话时离线");
                                rs.getMeta().get("iiot_device_offline_processor").call("execute", new Object[]{entityId, null, true, args});
                            }
                        } else {
                            logger.info("建模服务-->离线检测，强制断开mqtt连接, 物实体：{}, currentTs: {}, maxTs: {}", new Object[]{entityId, currentTs, maxTs});

                            CacheManager.directEntityOffLineReason.put(entityId, "recovery_disconnect");

                            for (RecordSet clientSession : clientSessions) {
                                clientSession.call("exit");
                            }
                        }
                    } else {
                        // Other network modes skip the session lookup. Once Redis agrees, they go
                        // to the offline processor with no disconnect arguments.
                        Boolean redisIsOffline = checkRedisIsOffline(rs, entityId, offline_monitor);
                        if (redisIsOffline) {
                            rs.getMeta().get("iiot_device_offline_processor").call("execute", new Object[]{entityId, null, false, null});
                        }
                    }
                }
            }

            rs.getMeta().get("iiot_original_message").call("checkKeepOriginMessage");
        } catch (Exception ex) {
            logger.error("离线检测发生异常：", ex);
        }

    }

    public void closeKeepOriginalMessage(RecordSet rs, String param) {
        String jobName = "entityCloseKeepOriginalMessage";
        long now = System.currentTimeMillis();
        // Before the due time the method only resubmits itself with a 3-minute delay (180000 ms)
        // and returns. The job therefore polls every three minutes but does real work about once
        // an hour.
        if (now < nextCloseKeepOriginalMsgTime) {
            logger.debug("建模服务，关闭报文保留没到时间重提交定时器，下次执行时间：{}",
                    DateUtil.formatDateSecond(nextCloseKeepOriginalMsgTime));
            ThingConstant.Rs.RS_TASK.call("delay_with_args", new Object[]{jobName, "iiot_thing_entity", "closeKeepOriginalMessage", null, 3 * 60 * 1000L, null});
            return;
        }
        try {
            logger.info("执行关闭报文保留的定时器");
            // The L suffix keeps 30 days in milliseconds, 2592000000, in long arithmetic; as int
            // it would overflow past 2147483647.
            Date keepOriginalMessageTime = new Date(now - 30 * 24 * 60 * 60 * 1000L);
            Filter filter = Filter.equal("keep_original_message", true);
            filter.and(Filter.lessOrEqual("keep_original_message_time", keepOriginalMessageTime));
            // Matches entities with retention on and a retention time at or before the cutoff;
            // each is then updated separately.
            List<Map<String, Object>> entityList =rs.getMeta().get("iiot_thing_entity").search(filter, Collections.singletonList("id"),10000000,0,null);
            if (entityList != null && entityList.size() > 0) {
                for (Map<String,Object> entityInfo : entityList) {
                    String entityId = entityInfo.get("id").toString();
                    rs.getMeta().get("iiot_thing_entity").browse(entityId).update(new HashMap<String,Object>(){{
                        put("keep_original_message", false);
                    }});
                }
                logger.info("建模服务，定时关闭报文保留超过30天的物实体：{}", entityList.stream().map(entityInfo -> entityInfo.get("id").toString()).collect(Collectors.toList()));
            }
        } catch (Exception e) {
            // After a failure the due time is still advanced, so the next attempt waits an hour
            // rather than running at the next 3-minute poll.
            logger.error("建模服务，关闭报文保留定时任务异常", e);
        }
        // 关闭下次时间
        nextCloseKeepOriginalMsgTime = System.currentTimeMillis() + 60 * 60 * 1000;
        // 执行完任务，再提交定时器
        ThingConstant.Rs.RS_TASK.call("delay_with_args", new Object[]{jobName, "iiot_thing_entity", "closeKeepOriginalMessage", null, 3 * 60 * 1000L, null});
    }

    /**
     * 离线检测
     * @param rs
     * @param entityId
     * @param offline_monitor
     * @return true 表示离线 false 表示不离线
     */
    private Boolean checkRedisIsOffline(RecordSet rs, String entityId, Integer offline_monitor) {
        // Second opinion from Redis: reads the sie_online and sie_last_report_time fields of the
        // entity's tag hash, each a JSON object with value and ts.
        String key = ThingConstant.getTagValueKey(entityId);
        // 在线状态
        String onlineField = ThingConstant.getTagValueField(entityId, "sie_online");
        String onlineRedisValueStr = (String) ThingConstant.Rs.RS_REDIS.call("hget", new Object[]{key, onlineField});
        Long maxTs = 0L;
        if (StringUtils.isNotBlank(onlineRedisValueStr)) {
            Map onlineRedisValue = (Map) JSON.parseObject(onlineRedisValueStr, HashMap.class);
            String onlineRedisValueStrValue = MapUtils.getString(onlineRedisValue, "value");
            // An online value other than "1" means Redis does not show the entity online, so it is
            // not reported offline. An absent online field does not return here.
            if (!"1".equals(onlineRedisValueStrValue)) {
                return false;
            }
            Long onlineRedisTs = MapUtils.getLong(onlineRedisValue, "ts");
            // A missing ts in the JSON is skipped here.
            if (onlineRedisTs != null && maxTs < onlineRedisTs) {
                maxTs = onlineRedisTs;
            }
        }

        // 最后上报时间
        String lastReportTimeField = ThingConstant.getTagValueField(entityId, "sie_last_report_time");
        String lastReportTimeValueStr = (String) ThingConstant.Rs.RS_REDIS.call("hget", new Object[]{key, lastReportTimeField});
        if (StringUtils.isNotBlank(lastReportTimeValueStr)) {
            Map lastReportTimeValue = (Map) JSON.parseObject(lastReportTimeValueStr, HashMap.class);
            Long lastReportTimeTs = MapUtils.getLong(lastReportTimeValue, "ts");
            if (lastReportTimeTs != null && maxTs < lastReportTimeTs) {
                maxTs = lastReportTimeTs;
            }
        }

        // Same rule as the caller: if both fields are missing, maxTs stays 0, the gap exceeds any
        // offline_monitor and the method returns true.
        if ((System.currentTimeMillis() - maxTs) / 1000 > offline_monitor) {
            logger.info("离线检测：离线设备：{},maxTs:{},onlineRedisValueStr:{},offline_monitor:{}", entityId, maxTs, onlineRedisValueStr, offline_monitor);
            return true;
        }
        return false;
    }
}
