/*
 * Adds scheduled jobs to the iiot_thing_entity model. executeCheckIsOnline finds entities flagged
 * online and warns when the store, Redis or processor queues back up. For each entity it takes the
 * newer of the sie_online and sie_last_report_time timestamps, and if that is older than the
 * model's offline_monitor seconds it takes the device offline: direct connections by exiting their
 * sessions, the rest through iiot_device_offline_processor once checkRedisIsOffline confirms it.
 * closeKeepOriginalMessage clears keep_original_message on entities kept over 30 days, running at
 * most about hourly through the static nextCloseKeepOriginalMsgTime, and re-schedules itself on
 * both of its paths.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_LOG;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_PROCESSOR;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_REDIS;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_STORE;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_TAG;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_TASK;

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
 * The name equals the parent, so these methods are reached as methods of iiot_thing_entity; the
 * task scheduler below targets that model name.
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityForCheckJob extends Model {

    /**
     * 关闭报文保留的定时任务的保留属性，下次执行时间
     */
    private static long nextCloseKeepOriginalMsgTime = System.currentTimeMillis() + (60 * 60 * 1000);

    /**
     * The nextCloseKeepOriginalMsgTime field above is static, so every instance shares one
     * next-run time, first set to one hour after class load.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingEntityForCheckJob.class);

    /**
     * 离线检测：检查队列堆积，并对超过离线检测时长未上报的在线设备做离线处理
     */
    public void executeCheckIsOnline(RecordSet rs) {
        try {
            Filter checkJobFilter = null;

            // Each and/or call extends the filter it is called on, so smdcChildFilter becomes
            // networkmode = smdcConn AND (online_version = 0 OR online_version is null).
            Filter smdcChildFilter = Filter.equal("networkmode", "smdcConn");
            Filter sonlineFilter2 = Filter.equal("online_version", 0);
            sonlineFilter2.or(Filter.equalNull("online_version"));
            smdcChildFilter.and(sonlineFilter2);

            Filter sonlineFilter = Filter.equal("sie_online", 1);
            Filter filterTmp = Filter.in("networkmode", Arrays.asList("directConn", "gatewayConn"));
            filterTmp.or(smdcChildFilter); //合集大于交集
            sonlineFilter.and(filterTmp);
            // The combined filter is entity_type in 1,2,3 AND sie_online = 1 AND (networkmode is
            // directConn or gatewayConn OR the smdcConn child filter).
            checkJobFilter = Filter.in("entity_type", Arrays.asList("1", "2", "3"));

            checkJobFilter.and(sonlineFilter);

            // 查询在线的直连、网关连接及子设备
            List<Map<String, Object>> entitiyList = (List<Map<String, Object>>) rs
                    .call("search_origin",
                            checkJobFilter, Arrays.asList("id", "networkmode", "protocol_type"), 100000, 0,
                                    "");

            // Runs before the empty check, so the Buss data access for this meta is closed whether
            // or not the search returned rows.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            if (CollectionUtils.isEmpty(entitiyList)) {
                return;
            }

            // The thresholds are 200000 for the store queue, 1000000 for the Redis queue and
            // 100000 for the processor queue; exceeding one only logs a warning and the offline
            // check still runs.
            Integer size = (Integer) RS_STORE.call("getQueueSize", "");
            if (size > 200000) {
                KeyLogUtils.warn(RS_LOG, "建模服务-->队列堆积检测：存储队列已堆积，当前堆积数：" + size);
            }

            size = (Integer) RS_REDIS.call("getQueueSize");
            if (size > 1000000) {
                KeyLogUtils.warn(RS_LOG, "建模服务-->队列堆积检测：缓存队列已堆积，当前堆积数：" + size);
            }

            size = (Integer) RS_PROCESSOR.call("getQueueSize");
            if (size > 100000) {
                KeyLogUtils.warn(RS_LOG, "建模服务-->队列堆积检测：实时结果队列已堆积，当前堆积数：" + size);
            }

            for (Map<String, Object> entity : entitiyList) {
                String entityId = MapUtils.getString(entity, "id");
                RecordSet sieOnlineTag = (RecordSet) RS_TAG.call("getTagValue", entityId, "sie_online");
                // An entity with no sie_online tag value is skipped entirely, even if it has a
                // last report time.
                if (sieOnlineTag == null || !sieOnlineTag.any()) {
                    continue;
                }
                // maxTs starts at 0, so when neither tag carries a ts the elapsed time is the
                // whole epoch and the entity counts as stale.
                Long maxTs = 0L;

                if (sieOnlineTag.any()) {
                    if (sieOnlineTag.getLong("ts") != null) {
                        Long tsByOnline = sieOnlineTag.getLong("ts");
                        if (tsByOnline != null && maxTs < tsByOnline)
                            maxTs = tsByOnline;
                    }
                }

                RecordSet lastReportTag = (RecordSet) RS_TAG.call("getTagValue", entityId, "sie_last_report_time");

                // The model id is read here and used below to look up that model's offline_monitor
                // setting.
                String modelId = (String) rs.call("getModelId", entityId);
                if (lastReportTag != null && lastReportTag.any()) {
                    if (lastReportTag.getLong("ts") != null) {
                        Long tsByLast = lastReportTag.getLong("ts");
                        if (tsByLast != null && maxTs < tsByLast)
                            maxTs = tsByLast;
                    }
                }
                Long currentTs = System.currentTimeMillis();

                // 通过Modelid获取模型的配置的离线检测参数
                ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
                if (modelMeta == null) {
                    continue;
                }

                Integer offline_monitor = modelMeta.getAttrAsInt("offline_monitor");
                // Elapsed milliseconds are divided by 1000 with integer truncation. Example: maxTs
                // 1700000000000, now 1700000400000 gives 400 s, which exceeds an offline_monitor
                // of 300; an elapsed 300999 ms truncates to 300 and does not.
                if ((currentTs - maxTs) / 1000 > offline_monitor) {
                    String networkMode = MapUtils.getString(entity, "networkmode");
                    if ("directConn".equals(networkMode)) {
                        RecordSet clientSessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions",
                                "netty_channel", "iiot_access", "1", entityId);
                        // With no live session the tag data alone is not acted on; Redis is
                        // checked again, and only then is the offline processor called with a
                        // disconnect time and reason.
                        if (clientSessions == null || !clientSessions.any()) {
                            // 离线检测，redis兜底处理
                            Boolean redisIsOffline = checkRedisIsOffline(rs, entityId, offline_monitor);
                            if (redisIsOffline) {
                                Map<String, Object> args = new HashMap<String, Object>();
                                args.put("disconnectTs", System.currentTimeMillis());
                                args.put("isReconnectOnline", false);
                                args.put("disconnectReason", "recovery_disconnect:离线检测直连设备未找到会话时离线");
                                // Direct devices pass true plus the args map; the non-direct
                                // branch below passes false and null.
                                rs.getMeta().get("iiot_device_offline_processor").call("execute", entityId, null, true,
                                        args);
                            }
                            // Skips the session-exit step below, since there are no sessions to
                            // exit.
                            continue;
                        }
                        logger.info(
                                "建模服务-->离线检测，强制断开mqtt连接, 物实体：{}, currentTs: {}, maxTs: {}",
                                entityId, currentTs, maxTs);
                        // With live sessions the offline processor is not called here;
                        // recovery_disconnect is recorded in the shared reason map before each
                        // session is exited.
                        CacheManager.directEntityOffLineReason.put(entityId, "recovery_disconnect"); // 恢复检测
                        for (RecordSet clientSession : clientSessions) {
                            clientSession.call("exit");
                        }
                    } else {
                        Boolean redisIsOffline = checkRedisIsOffline(rs, entityId, offline_monitor);
                        if (redisIsOffline) {
                            rs.getMeta().get("iiot_device_offline_processor").call("execute", entityId, null, false,
                                    null);
                        }
                    }
                }
            }

            // Reached only when the search found entities and no step threw, because the early
            // return and the catch both skip it.
            rs.getMeta().get("iiot_original_message").call("checkKeepOriginMessage");

        } catch (Exception ex) {
            // One failure stops the loop for all remaining entities; it is only logged, and the
            // next scheduled run starts over.
            logger.error("离线检测发生异常：", ex);
        }
    }

    public void closeKeepOriginalMessage(RecordSet rs, String param) {
        String jobName = "entityCloseKeepOriginalMessage";
        long now = System.currentTimeMillis();
        // Until the hourly time arrives the job only re-queues itself for 180000 ms (3 minutes)
        // later, so the real work starts within about 3 minutes of the due time.
        if (now < nextCloseKeepOriginalMsgTime) {
            logger.debug("建模服务，关闭报文保留没到时间重提交定时器，下次执行时间：{}",
                    DateUtil.formatDateSecond(nextCloseKeepOriginalMsgTime));
            RS_TASK.call("delay_with_args", jobName, "iiot_thing_entity", "closeKeepOriginalMessage", null,
                    180000L, null);
            return;
        }
        try {
            logger.info("执行关闭报文保留的定时器");
            // 报文保留超过30天
            Date keepOriginalMessageTime = new Date(now - 2592000000L);
            Filter filter = Filter.equal("keep_original_message", true);
            filter.and(Filter.lessOrEqual("keep_original_message_time", keepOriginalMessageTime));
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity")
                    .search(filter, Collections.singletonList("id"), 10000000, 0, null);
            if (entityList != null && entityList.size() > 0) {
                for (Map<String, Object> entityInfo : entityList) {
                    String entityId = entityInfo.get("id").toString();
                    // The double-brace HashMap is an anonymous subclass holding a single entry
                    // that switches keep_original_message to false.
                    rs.getMeta().get("iiot_thing_entity").browse(entityId).update(new HashMap() {
                        {
                            put("keep_original_message", false);
                        }
                    });
                }
                logger.info("建模服务，定时关闭报文保留超过30天的物实体：{}",
                        entityList.stream().map(entityInfo -> entityInfo.get("id").toString()).collect(Collectors.toList()));
            }
        } catch (Exception e) {
            logger.error("建模服务，关闭报文保留定时任务异常", e);
        }
        // Set after the try/catch, so a failed run also waits a full hour before trying again.
        nextCloseKeepOriginalMsgTime = System.currentTimeMillis() + (60 * 60 * 1000); // 1小时后执行一次计算
        // This re-queue happens after a run and after a failure, which keeps the 3-minute polling
        // chain going.
        RS_TASK.call("delay_with_args", jobName, "iiot_thing_entity", "closeKeepOriginalMessage", null,
                180000L, null);

    }

    /**
     * 检测redis，设备是否离线
     *
     * @param rs
     * @param entityId
     * @param offline_monitor
     * @return
     */
    private Boolean checkRedisIsOffline(RecordSet rs, String entityId, Integer offline_monitor) {
        // Reads the same hash key the tag values are stored under, with one field per tag name.
        String key = ThingConstant.getTagValueKey(entityId);
        String onlineField = ThingConstant.getTagValueField(entityId, "sie_online");
        String onlineRedisValueStr = (String) RS_REDIS.call("hget", key, onlineField);
        Long maxTs = 0L;
        if (StringUtils.isNotBlank(onlineRedisValueStr)) {
            Map onlineRedisValue = JSON.parseObject(onlineRedisValueStr, HashMap.class);
            String onlineRedisValueStrValue = MapUtils.getString(onlineRedisValue, "value");
            // If Redis holds an sie_online entry whose value is not "1", the method returns false
            // and no offline processing is triggered; a blank entry skips this check.
            if (!"1".equals(onlineRedisValueStrValue)) {
                return false;
            }
            Long onlineRedisTs = MapUtils.getLong(onlineRedisValue, "ts");
            // A present sie_online entry without a ts is skipped here.
            if (onlineRedisTs != null && maxTs < onlineRedisTs) {
                maxTs = onlineRedisTs;
            }
        }
        String lastReportTimeField = ThingConstant.getTagValueField(entityId, "sie_last_report_time");
        String lastReportTimeValueStr = (String) RS_REDIS.call("hget", key, lastReportTimeField);
        // A blank last-report entry leaves maxTs as it was; when both entries are missing maxTs
        // stays 0 and the method returns true.
        if (StringUtils.isNotBlank(lastReportTimeValueStr)) {
            Map lastReportTimeValue = JSON.parseObject(lastReportTimeValueStr, HashMap.class);
            Long lastReportTimeTs = MapUtils.getLong(lastReportTimeValue, "ts");
            if (lastReportTimeTs != null && maxTs < lastReportTimeTs) {
                maxTs = lastReportTimeTs;
            }
        }
        // Uses the same truncating seconds comparison as executeCheckIsOnline, but measured
        // against the current time at this call.
        if ((System.currentTimeMillis() - maxTs) / 1000 > offline_monitor) {
            logger.info("离线检测：离线设备：{},maxTs:{},onlineRedisValueStr:{},offline_monitor:{}", entityId, maxTs,
                    onlineRedisValueStr, offline_monitor);
            return true;
        }
        return false;
    }

}
