/*
 * Turns an entity dispatch message of the form flag|id,id,... into WebSocket subscription work.
 * addEntitySchedule asks the entity model which IP client owns each entity, then runs the
 * working-data step and then the alarm step for each entity that has an owner. Both steps read
 * forward configurations from the forward-config cache and move the entity in a static
 * client→config→entity→properties map (WebSocketSubscribe or WebSocketAlarmSubscribe) so that only
 * the owning client keeps it. Each step then either queues a subscribe task, when that client has
 * an open channel, or queues tasks to start a WebSocket client for it. Apart from the map updates,
 * all work is handed to the task scheduler model as real-time tasks rather than done inline.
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
 * Registers the class as a data model; every method takes the caller's RecordSet and uses
 * rs.getMeta().get(name) to reach the models it calls by name, such as the entity, forward-config,
 * scheduler and network models.
 */
@SDK.Model(name = "iiot_dataservice_entity_cache_update_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "实体调度模型")
public class EntityCacheAsync extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EntityCacheAsync.class);

    /**
     * Returns the part before the first pipe, or null when the message has fewer than two
     * segments; e.g. "add|e1,e2" gives "add", while "add|" gives null because String.split drops
     * trailing empty strings and leaves one segment.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            logger.error("实体缓存更新-->实体调度消息格式错误："+message);
            return null;
        }
        return arrays[0];
    }

    public void add(RecordSet rs, String message) {
    }

    public void del(RecordSet rs, String message) {
    }

    public void update(RecordSet rs, String message) {
    }

    /**
     * 处理实体调度消息，消息格式为 标记|实体ID列表(逗号分隔)，为每个实体生成工况与报警订阅任务
     */
    public void addEntitySchedule(RecordSet rs, String message) {
        // Indexing segment 1 assumes the message has at least two segments, the same condition
        // analysisMessageFlag checks; a message without a pipe makes this line throw
        // ArrayIndexOutOfBoundsException.
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        // StringUtils.split discards empty tokens and returns null for null input, so "e1,,e2"
        // yields [e1, e2], and an empty id segment reaches the isEmpty check below as null or an
        // empty array.
        String[] entityIds = StringUtils.split(entityIdStr, ",");
        //若实体ID信息为空，则无法继续进行下去
        if(ArrayUtils.isEmpty(entityIds)){
            return;
        }
        // 根据实体ID从实体缓存中获取当前调度的实体所属的IP地址（分布式部署下，实体在哪一个进程上部署）
        // 返回的结果格式为 IP地址--->实体ID列表
        Map<String, List<String>> ip2EntityIdsWorkingData = (Map<String, List<String>>) rs.getMeta()
                .get("iiot_thing_entity")
                .call("getIpAddressByIds", new Object[]{entityIds,"websocket"});
        // With no IP mapping for any requested entity there is nothing to route, so neither
        // subscription step runs.
        if (ip2EntityIdsWorkingData == null || ip2EntityIdsWorkingData.size() == 0) {
            return;
        }
        //组装成实体ID-->IP的映射
        Map<String, String> entity2Ip = new HashMap<>();
        // Inverts the IP-to-ids map so each entity can be looked up directly; if an id were listed
        // under two IPs, the one iterated last would win because put overwrites.
        for (Map.Entry<String, List<String>> entry : ip2EntityIdsWorkingData.entrySet()) {
            List<String> entityIdsByIp = entry.getValue();
            for (String entityId : entityIdsByIp) {
                entity2Ip.put(entityId, entry.getKey());
            }
        }
        String appName = DataServiceConstant.CURRENT_APP_NAME;
        // 转发服务进行逻辑处理
        for (String entityId : entityIds) {
            String ip = entity2Ip.get(entityId);
            // Entities without an owning IP are skipped; for the rest the working-data step always
            // runs before the alarm step, and each step does its own cache lookups.
            if (!StringUtils.isEmpty(ip)) {
                //生成当前实体的工况订阅任务
                entityScheduleWorkingData(rs, entityId, ip);
                //生成当前实体的报警订阅任务
                entityScheduleAlarm(rs, entityId, ip);
            }
        }
    }

    /**
     * 实体订阅调度--工况订阅
     */
    private void entityScheduleWorkingData(RecordSet rs, String entityId, String ipClientId) {
        // Selects forward configurations whose event mode is working_data and whose dispatcher is
        // direct or valuechange; the cache returns config id mapped to entity id mapped to the
        // subscribed property names.
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        Filter alarmFilter = Filter.equal("event_mode", "working_data");
        alarmFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
        // 根据配置进行实体的订阅
        //获取订阅配置ID--->订阅的实体ID与属性
        Map<String, Map<String, Set<String>>> configId2AlarmEntityProperties
                = (Map<String, Map<String, Set<String>>>) forwardConfigCacheRs
                .call("getConfigId2EntityProperty", new Object[]{alarmFilter});
        // No matching configuration means nothing to subscribe, so the method returns before
        // touching the shared client map.
        if (configId2AlarmEntityProperties == null || configId2AlarmEntityProperties.size() == 0) {
            return;
        }

        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (String forwardConfigId : configId2AlarmEntityProperties.keySet()) {
            // 根据客户端IP--->转发配置ID的缓存信息，将原来订阅该配置和实体ID的客户端IP的数据进行去除
            for (Map.Entry<String, Map<String, Map<String, Set<String>>>> clientEntry : WebSocketSubscribe.clientId2ConfigEntityIds.entrySet()) {
                String clientIdByCache = clientEntry.getKey();
                // The target client itself is skipped, so its existing entries stay and are then
                // overwritten with the current properties below.
                if (clientIdByCache.equals(ipClientId)) {
                    continue;
                }
                Map<String, Map<String, Set<String>>> configMap = clientEntry.getValue();
                Map<String, Set<String>> entityPropertyEntry = configMap.get(forwardConfigId);
                if (entityPropertyEntry == null || entityPropertyEntry.size() == 0) {
                    continue;
                }
                entityPropertyEntry.remove(entityId);
            }
            // Configs that do not cover the entity stop here, after the removal, so nothing is
            // registered or sent for them.
            Map<String, Set<String>> entityId2Properties = configId2AlarmEntityProperties.get(forwardConfigId);
            if (!entityId2Properties.containsKey(entityId)) {
                continue;
            }
            //指定clientIP下的指定配置ID下的实体ID
            WebSocketSubscribe.clientId2ConfigEntityIds.computeIfAbsent(ipClientId, k -> new HashMap<>())
                    .computeIfAbsent(forwardConfigId, k -> new HashMap<>())
                    .put(entityId, entityId2Properties.get(entityId));
            // Once the entity is recorded in the shared map under ipClientId and this config, a
            // single-entry map holds just its properties, so the subscribe task sends only this
            // entity rather than the client's whole config entry.
            Map<String, Set<String>> EntityPropertyEntry = new HashMap<>();
            EntityPropertyEntry.put(entityId, entityId2Properties.get(entityId));
            logger.info("转发服务-->WebSocket客户端【{}】即将发送工况订阅信息，实体属性信息列表：{}", ipClientId, JSON.toJSONString(EntityPropertyEntry));
            //查找当前客户端IP下是否存在ws客户端连接，若存在，进行实体工况订阅信息的发送
            RecordSet netManager = rs.getMeta().get("net_manager");
            String appName = DataServiceConstant.CURRENT_APP_NAME;
            // Asks the network model for this app's client channel with this id; a null result or
            // an empty record set counts as not connected and leads to the client start-up branch.
            RecordSet channel = (RecordSet) netManager.call("findClientChannel", new Object[]{appName, ipClientId});
            if (!Objects.isNull(channel) && channel.any()) {
                // 发送相应的订阅数据（工况）
                Map<String, Object> args = new HashMap<>();
                args.put("wsClientId", ipClientId);
                args.put("group", forwardConfigId);
                args.put("entityPropertyIds", EntityPropertyEntry);
                // The subscribe is queued on the scheduler with rank 1 and failed retry enabled,
                // passing the client id, the config id as group and the one-entity property map to
                // the WebSocket subscribe model.
                task.call("realTimeTaskWithArgs",
                        new Object[]{"iiot_forward_websocket_subscribe", "subscribe1", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                            put("failedRetry", true);
                            put("failedRetryCount", -1);
                        }}, args}
                );
            } else {
                // 客户端连接断开，需要进行重新的连接
                // 1、先计算IP地址与端口号信息
                Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ipClientId);
                // resolveIp splits the client id into a success flag, host and port; when the flag
                // is false no client is started, although the entity stays registered in the
                // shared map from above.
                if (resolevIpResult.getItem1()) {
                    String ipAddress = resolevIpResult.getItem2();
                    Integer portNumber = resolevIpResult.getItem3();
                    // 2、根据IP地址与端口号开启ws客户端
                    Map<String, Object> args = new HashMap<>();
                    args.put("flag", appName);
                    args.put("ip", ipAddress);
                    args.put("port", portNumber);
                    args.put("protocol_type", "ws");
                    args.put("route", "/ws");
                    args.put("clientId", ipClientId);
                    args.put("reconnectTime", 5000L);
                    args.put("thread_num", 5);
                    Map<String, String> callMap = (Map<String, String>) rs.getMeta()
                            .get("iiot_forwardconfig").call("getDataserviceCallMap");
                    args.put("callBackMap", callMap);
                    logger.info("提交初始化ws客户端任务，ip：{},port:{}", ipClientId, portNumber);
                    // Client start-up is queued through the scheduler with rank 1 on the network
                    // model rather than run here, and no subscribe task is queued in this branch.
                    task.call("realTimeTaskWithArgs",
                            new Object[]{"net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                                put("jobRank", 1);
                            }}, args}
                    );
                    logger.info("提交初始化ws客户端任务，ip：{},port:{}", ipClientId, portNumber);
                    task.call("realTimeTaskWithArgs",
                            new Object[]{"net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                                put("jobRank", 1);
                            }}, args}
                    );
                    logger.info("API转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, ipClientId);
                }
            }
        }
    }



    /**
     * 实体订阅调度--报警订阅
     */
    private void entityScheduleAlarm(RecordSet rs, String entityId, String ipClientId) {
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        // Same flow as the working-data step, but selects configurations with event mode alarm and
        // keeps ownership in WebSocketAlarmSubscribe's static map, which is separate from the
        // working-data map.
        Filter alarmFilter = Filter.equal("event_mode", "alarm");
        alarmFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
        // 根据配置进行实体的订阅
        //获取订阅配置ID--->订阅的实体ID与属性
        Map<String, Map<String, Set<String>>> configId2WorkingDataEntityProperties
                = (Map<String, Map<String, Set<String>>>) forwardConfigCacheRs
                .call("getConfigId2EntityProperty", new Object[]{alarmFilter});
        if (configId2WorkingDataEntityProperties == null || configId2WorkingDataEntityProperties.size() == 0) {
            return;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (String forwardConfigId : configId2WorkingDataEntityProperties.keySet()) {
            // 根据客户端IP--->转发配置ID的缓存信息，将原来订阅该配置和实体ID的客户端IP的数据进行去除
            for (Map.Entry<String, Map<String, Map<String, Set<String>>>> clientEntry : WebSocketAlarmSubscribe.clientId2ConfigEntityIds.entrySet()) {
                String clientIdByCache = clientEntry.getKey();
                if (clientIdByCache.equals(ipClientId)) {
                    continue;
                }
                Map<String, Map<String, Set<String>>> configMap = clientEntry.getValue();
                Map<String, Set<String>> entityPropertyEntry = configMap.get(forwardConfigId);
                if (entityPropertyEntry == null || entityPropertyEntry.size() == 0) {
                    continue;
                }
                entityPropertyEntry.remove(entityId);
            }
            Map<String, Set<String>> entityId2Properties = configId2WorkingDataEntityProperties.get(forwardConfigId);
            if (!entityId2Properties.containsKey(entityId)) {
                continue;
            }
            //指定clientIP下的指定配置ID下的实体ID
            WebSocketAlarmSubscribe.clientId2ConfigEntityIds.computeIfAbsent(ipClientId, k -> new HashMap<>())
                    .computeIfAbsent(forwardConfigId, k -> new HashMap<>())
                    .put(entityId, entityId2Properties.get(entityId));
            Map<String, Set<String>> EntityPropertyEntry = new HashMap<>();
            EntityPropertyEntry.put(entityId, entityId2Properties.get(entityId));
            //查找当前客户端IP下是否存在ws客户端连接，若存在，进行实体报警订阅信息的发送
            RecordSet netManager = rs.getMeta().get("net_manager");
            String appName = DataServiceConstant.CURRENT_APP_NAME;
            RecordSet channel = (RecordSet) netManager.call("findClientChannel", new Object[]{appName, ipClientId});
            // The connection check matches the working-data step: a non-null channel with at least
            // one record.
            if (!Objects.isNull(channel) && channel.any()) {
                // 发送报警订阅数据（报警）
                logger.info("转发服务-->WebSocket客户端【{}】即将发送报警订阅信息，实体属性信息列表：{}", ipClientId, JSON.toJSONString(EntityPropertyEntry));
                Map<String, Object> args = new HashMap<>();
                args.put("wsClientId", ipClientId);
                args.put("group", forwardConfigId);
                // Alarm subscriptions carry only entity ids, so the key set of the single-entry
                // map, holding just entityId, is sent instead of the property map.
                args.put("entityIds", EntityPropertyEntry.keySet());
                // Queued on the alarm subscribe model with the same rank and retry settings as the
                // working-data subscribe.
                task.call("realTimeTaskWithArgs",
                        new Object[]{"iiot_forward_websocket_alarm_subscribe", "subscribe1", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                            put("failedRetry", true);
                            put("failedRetryCount", -1);
                        }}, args}
                );
            } else {
                // 客户端连接断开，需要进行重新的连接
                // 1、先计算IP地址与端口号信息
                Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ipClientId);
                // On an unresolvable client id nothing is started; otherwise the same ws client
                // start arguments as in the working-data step are built and queued.
                if (resolevIpResult.getItem1()) {
                    String ipAddress = resolevIpResult.getItem2();
                    Integer portNumber = resolevIpResult.getItem3();
                    // 2、根据IP地址与端口号开启ws客户端
                    Map<String, Object> args = new HashMap<>();
                    args.put("flag", appName);
                    args.put("ip", ipAddress);
                    args.put("port", portNumber);
                    args.put("protocol_type", "ws");
                    args.put("route", "/ws");
                    args.put("clientId", ipClientId);
                    args.put("reconnectTime", 5000L);
                    args.put("thread_num", 5);
                    Map<String, String> callMap = (Map<String, String>) rs.getMeta()
                            .get("iiot_forwardconfig").call("getDataserviceCallMap");
                    args.put("callBackMap", callMap);
                    logger.info("提交初始化ws客户端任务，ip：{},port:{}", ipClientId, portNumber);
                    task.call("realTimeTaskWithArgs",
                            new Object[]{"net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                                put("jobRank", 1);
                            }}, args}
                    );
                    logger.info("提交初始化ws客户端任务，ip：{},port:{}", ipClientId, portNumber);
                    task.call("realTimeTaskWithArgs",
                            new Object[]{"net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                                put("jobRank", 1);
                            }}, args}
                    );
                    logger.info("API转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, ipClientId);
                }
            }
        }
    }
}
