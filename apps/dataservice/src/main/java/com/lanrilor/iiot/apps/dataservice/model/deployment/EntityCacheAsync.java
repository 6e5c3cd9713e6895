/*
 * Handles entity-scheduling messages of the form "flag|id1,id2,...". analysisMessageFlag picks out
 * the flag, and addEntitySchedule does the real work. It maps each entity id to the WebSocket
 * client id that serves it. It then updates the working-data subscriptions and the alarm
 * subscriptions in turn. Each of those passes edits a static map shared with WebSocketSubscribe or
 * WebSocketAlarmSubscribe. For every affected client it queues either a subscribe task, when the
 * client already has a channel, or a task that starts a new WebSocket client from the IP and port
 * parsed out of the client id.
 */
package com.lanrilor.iiot.apps.dataservice.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.IpHelper;
import com.lanrilor.iiot.apps.dataservice.model.processor.WebSocketAlarmSubscribe;
import com.lanrilor.iiot.apps.dataservice.model.processor.WebSocketSubscribe;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体缓存更新
 */
@SDK.Model(name = "iiot_dataservice_entity_cache_update_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "实体调度模型")
public class EntityCacheAsync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EntityCacheAsync.class);

    /**
     * 消息标识
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // split takes a regex, so the pipe is escaped. For example, "addEntitySchedule|e1,e2"
        // gives ["addEntitySchedule", "e1,e2"], while a message with no pipe gives one element and
        // is rejected.
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            logger.error("实体缓存更新-->实体调度消息格式错误：" + message);
            return null;
        }
        String method = arrays[0];
        // Only these four flags pass through. Any other first part, such as "delete", returns null
        // even though the format is valid.
        List<String> suppotedMethods = Arrays.asList("add", "del", "update", "addEntitySchedule");
        if (suppotedMethods.contains(method)) {
            return method;
        }
        return null;
    }


    /**
     * add, del and update are accepted flags but have empty bodies, so such messages change
     * nothing.
     */
    public void add(RecordSet rs, String message) {
    }

    public void del(RecordSet rs, String message) {

    }

    public void update(RecordSet rs, String message) {

    }


    /**
     * 实体调度
     */
    public void addEntitySchedule(RecordSet rs, String message) {
        // Unlike analysisMessageFlag, this method does not check the length, so the message must
        // have a second pipe-separated part or arrays[1] throws ArrayIndexOutOfBoundsException.
        String[] arrays = message.split("\\|");

        String entityIdStr = arrays[1];
        // Commons StringUtils.split drops empty tokens, so "e1,,e2" yields [e1, e2], and an empty
        // id list returns before any lookup.
        String[] entityIds = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(entityIds)) {
            return;
        } else {
            // The result is keyed by client id, the IP-based key later passed to
            // IpHelper.resolveIp, and maps to the entity ids served by that client.
            Map<String, List<String>> ip2EntityIdsWorkingData = rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", entityIds, "websocket");
            if (ip2EntityIdsWorkingData == null || ip2EntityIdsWorkingData.size() == 0) {
                return;
            } else {
                // Inverts the lookup result. For example, {"c1": [e1, e2]} becomes {e1: c1, e2:
                // c1}. If an entity appears under two clients, the client iterated last wins.
                Map<String, String> entity2Ip = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : ip2EntityIdsWorkingData.entrySet()) {
                    List<String> entityIdsByIp = entry.getValue();
                    for (String entityId : entityIdsByIp) {
                        entity2Ip.put(entityId, entry.getKey());
                    }
                }

                // Both passes get the full id list and the same entity-to-client map. Each reads
                // its own configuration set and edits its own static map.
                entityScheduleWorkingData(rs, Arrays.asList(entityIds), entity2Ip);
                entityScheduleAlarm(rs, Arrays.asList(entityIds), entity2Ip);
            }
        }
    }


    /**
     * 工况数据
     */
    private void entityScheduleWorkingData(RecordSet rs, List<String> entityIds, Map<String, String> entity2Ip) {
        // For each entity with a known client and each matching working-data configuration, the
        // entity is removed from every other client's entry in
        // WebSocketSubscribe.clientId2ConfigEntityIds, recorded under its own client, and then
        // pushed to that client or used to start it.
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");

        //按事件类型和分发方式筛选转发配置
        Filter alarmFilter = Filter.equal("event_mode", "working_data");
        alarmFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
        // Shape: forward config id -> entity id -> set of property identifiers. Only working_data
        // configurations with direct or valuechange dispatch are included.
        Map<String, Map<String, Set<String>>> configId2AlarmEntityProperties = forwardConfigCacheRs.call("getConfigId2EntityProperty", alarmFilter);
        if (configId2AlarmEntityProperties == null || configId2AlarmEntityProperties.size() == 0) {
            return;
        } else {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (String entityId : entityIds) {
                String ipClientId = entity2Ip.get(entityId);
                // Entities that the lookup did not return have no client and are skipped entirely,
                // including the removal step below.
                if (StringUtils.isEmpty(ipClientId)) {
                    continue;
                }

                //每个配置id都要遍历，看其是否受影响
                for (String forwardConfigId : configId2AlarmEntityProperties.keySet()) {
                    //从其他客户端的缓存中移除该实体
                    for (Map.Entry<String, Map<String, Map<String, Set<String>>>> clientEntry : WebSocketSubscribe.clientId2ConfigEntityIds.entrySet()) {
                        // The removal runs for every configuration, even one that does not list
                        // this entity, so an entity that moved to a new client is cleared from
                        // every old client's subscriptions.
                        String clientIdByCache = clientEntry.getKey();
                        if (clientIdByCache.equals(ipClientId)) {
                            continue;
                        }
                        Map<String, Map<String, Set<String>>> configMap = clientEntry.getValue();
                        Map<String, Set<String>> entityPropertyEntry = configMap.get(forwardConfigId);
                        if (entityPropertyEntry != null && entityPropertyEntry.size() != 0) {
                            entityPropertyEntry.remove(entityId);
                        }
                    }

                    Map<String, Set<String>> entityId2Properties = configId2AlarmEntityProperties.get(forwardConfigId);
                    // Configurations that do not cover this entity stop here, after the removal
                    // from other clients.
                    if (!entityId2Properties.containsKey(entityId)) {
                        continue;
                    }

                    //实时数据推送
                    //clientId2ConfigEntityIds<webSocket客户端id, <配置id、<实体id、实体属性标识列表>>>
                    WebSocketSubscribe.clientId2ConfigEntityIds
                            .computeIfAbsent(ipClientId, k -> new HashMap<>())
                            .computeIfAbsent(forwardConfigId, k -> new HashMap<>())
                            .put(entityId, entityId2Properties.get(entityId));

                    // Each task carries only this one entity and its properties, so a message with
                    // several entities queues one task per entity and configuration.
                    Map<String, Set<String>> EntityPropertyEntry = new HashMap<>();
                    EntityPropertyEntry.put(entityId, entityId2Properties.get(entityId));

                    logger.info("转发服务-->WebSocket客户端【{}】即将发送工况订阅信息，实体属性信息列表：{}", ipClientId, JSON.toJSONString(EntityPropertyEntry));

                    //判断客户端是否存在，存在则直接推送，不存在则根据ip启动客户端
                    RecordSet netManager = rs.getMeta().get("net_manager");
                    String appName = DataServiceConstant.CURRENT_APP_NAME;
                    // A non-null record set with at least one record is treated as a live
                    // connection for this app and client id.
                    RecordSet channel = netManager.call("findClientChannel", appName, ipClientId);
                    if (!Objects.isNull(channel) && channel.any()) {
                        Map<String, Object> args = new HashMap<>();
                        args.put("wsClientId", ipClientId);
                        args.put("group", forwardConfigId);
                        args.put("entityPropertyIds", EntityPropertyEntry);
                        // The subscribe task runs on iiot_forward_websocket_subscribe with jobRank
                        // 1 and failedRetry enabled. The config id is passed as the group.
                        task.call("realTimeTaskWithArgs", "iiot_forward_websocket_subscribe", "subscribe1", new HashMap<String, Object>() {
                            {
                                put("jobRank", 1);
                                put("failedRetry", true);
                                put("failedRetryCount", -1);
                            }
                        }, args);
                    } else {
                        //解析获取ip和端口
                        Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ipClientId);
                        if (resolevIpResult.getItem1()) {
                            String ipAddress = resolevIpResult.getItem2();
                            Integer portNumber = resolevIpResult.getItem3();
                            //提交任务
                            Map<String, Object> args = new HashMap<>();
                            args.put("flag", appName);
                            args.put("ip", ipAddress);
                            args.put("port", portNumber);
                            args.put("protocol_type", "ws");
                            args.put("route", "/ws");
                            args.put("clientId", ipClientId);
                            args.put("reconnectTime", 5000L);
                            args.put("thread_num", 5);
                            // The callback map from iiot_forwardconfig is handed to the new client
                            // along with the connection settings.
                            Map<String, String> callMap = rs.getMeta().get("iiot_forwardconfig").call("getDataserviceCallMap");
                            args.put("callBackMap", callMap);
                            logger.info("提交初始化ws客户端任务，ip：{},port:{}", ipClientId, portNumber);
                            // This branch queues only the client start and no subscribe task. The
                            // entity is recorded for this client only through the static map entry
                            // written above.
                            task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {
                                {
                                    put("jobRank", 1);
                                }
                            }, args);

                            logger.info("API转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, ipClientId);

                        }
                    }
                }
            }
        }
    }

    /**
     * Alarm counterpart of entityScheduleWorkingData, working on
     * WebSocketAlarmSubscribe.clientId2ConfigEntityIds. There are four differences: client ids are
     * checked with isBlank, so whitespace-only ids are skipped; the subscribe task gets only
     * entity ids; it runs on iiot_forward_websocket_alarm_subscribe; and the push log appears only
     * when a channel exists.
     */
    private void entityScheduleAlarm(RecordSet rs, List<String> entityIds, Map<String, String> entity2Ip) {
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");

        //按事件类型和分发方式筛选转发配置
        Filter alarmFilter = Filter.equal("event_mode", "alarm");
        alarmFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
        // The map has the same shape as in the working-data pass (config id -> entity id ->
        // properties), but is filtered to alarm configurations with direct or valuechange
        // dispatch.
        Map<String, Map<String, Set<String>>> configId2WorkingDataEntityProperties = forwardConfigCacheRs.call("getConfigId2EntityProperty", alarmFilter);
        if (configId2WorkingDataEntityProperties == null || configId2WorkingDataEntityProperties.size() == 0) {
            return;
        } else {

            RecordSet task = rs.getMeta().get("iiot_task_scheduler");

            for (String entityId : entityIds) {

                String ipClientId = entity2Ip.get(entityId);
                // isBlank also skips client ids made only of whitespace, which isEmpty in the
                // working-data pass would let through.
                if (StringUtils.isBlank(ipClientId)) {
                    continue;
                }

                //每个配置id都要遍历，看其是否受影响
                for (String forwardConfigId : configId2WorkingDataEntityProperties.keySet()) {
                    //从其他客户端的缓存中移除该实体
                    for (Map.Entry<String, Map<String, Map<String, Set<String>>>> clientEntry : WebSocketAlarmSubscribe.clientId2ConfigEntityIds.entrySet()) {
                        // Clears this entity from every other client's alarm subscriptions under
                        // this configuration, whether or not the configuration covers the entity.
                        String clientIdByCache = clientEntry.getKey();
                        if (clientIdByCache.equals(ipClientId)) {
                            continue;
                        }
                        Map<String, Map<String, Set<String>>> configMap = clientEntry.getValue();
                        Map<String, Set<String>> entityPropertyEntry = configMap.get(forwardConfigId);
                        if (entityPropertyEntry != null && entityPropertyEntry.size() != 0) {
                            entityPropertyEntry.remove(entityId);
                        }
                    }

                    Map<String, Set<String>> entityId2Properties = configId2WorkingDataEntityProperties.get(forwardConfigId);
                    // Configurations that do not list this entity stop here, after the cleanup.
                    if (!entityId2Properties.containsKey(entityId)) {
                        continue;
                    }
                    //clientId2ConfigEntityIds<webSocket客户端id, <配置id、<实体id、实体属性标识列表>>>

                    WebSocketAlarmSubscribe.clientId2ConfigEntityIds
                            .computeIfAbsent(ipClientId, k -> new HashMap<>())
                            .computeIfAbsent(forwardConfigId, k -> new HashMap<>())
                            .put(entityId, entityId2Properties.get(entityId));

                    Map<String, Set<String>> EntityPropertyEntry = new HashMap<>();
                    EntityPropertyEntry.put(entityId, entityId2Properties.get(entityId));

                    //判断客户端是否存在，存在则直接推送，不存在则根据ip启动客户端
                    RecordSet netManager = rs.getMeta().get("net_manager");
                    String appName = DataServiceConstant.CURRENT_APP_NAME;
                    RecordSet channel = netManager.call("findClientChannel", appName, ipClientId);
                    if (!Objects.isNull(channel) && channel.any()) {
                        logger.info("转发服务-->WebSocket客户端【{}】即将发送报警订阅信息，实体属性信息列表：{}", ipClientId, JSON.toJSONString(EntityPropertyEntry));

                        Map<String, Object> args = new HashMap<>();
                        args.put("wsClientId", ipClientId);
                        args.put("group", forwardConfigId);
                        // Only the key set is sent, which is the single entity id, so the alarm
                        // subscription carries no property identifiers.
                        args.put("entityIds", EntityPropertyEntry.keySet());
                        task.call("realTimeTaskWithArgs", "iiot_forward_websocket_alarm_subscribe", "subscribe1", new HashMap<String, Object>() {
                            {
                                put("jobRank", 1);
                                put("failedRetry", true);
                                put("failedRetryCount", -1);
                            }
                        }, args);
                    } else {
                        //解析获取ip和端口
                        Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ipClientId);
                        if (resolevIpResult.getItem1()) {
                            String ipAddress = resolevIpResult.getItem2();
                            Integer portNumber = resolevIpResult.getItem3();
                            //提交任务
                            Map<String, Object> args = new HashMap<>();
                            args.put("flag", appName);
                            args.put("ip", ipAddress);
                            args.put("port", portNumber);
                            args.put("protocol_type", "ws");
                            args.put("route", "/ws");
                            args.put("clientId", ipClientId);
                            args.put("reconnectTime", 5000L);
                            args.put("thread_num", 5);
                            Map<String, String> callMap = rs.getMeta().get("iiot_forwardconfig").call("getDataserviceCallMap");
                            args.put("callBackMap", callMap);
                            logger.info("提交初始化ws客户端任务，ip：{},port:{}", ipClientId, portNumber);
                            // Same client start task as in the working-data pass. If both passes
                            // reach it for the same unconnected client, it is queued twice.
                            task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {
                                {
                                    put("jobRank", 1);
                                }
                            }, args);

                            logger.info("API转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, ipClientId);

                        }
                    }
                }
            }
        }
    }

}
