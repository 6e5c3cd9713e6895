/*
 * Reacts to entity-change messages of the form "flag|id1,id2,..." in two ways: it refreshes entity
 * info already cached, or it pushes websocket subscriptions to the nodes that host the entities.
 * addEntitySchedule first maps each entity to its node address and then runs working-data
 * scheduling followed by alarm scheduling. Each of those steps reads the enabled forward configs
 * and drops the entity from other clients' subscription caches when no config needs it. It then
 * merges what the configs require into the static caches in WebSocketSubscribe or
 * WebSocketAlarmSubscribe, keyed by address. Finally it either queues a task to open a websocket
 * client or queues a subscribe task.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.scheduler;

import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.iiot.apps.dataserviceapi.common.ForwardCache;
import com.lanrilor.iiot.apps.dataserviceapi.common.IpHelper;
import com.lanrilor.iiot.apps.dataserviceapi.model.main.WebSocketAlarmSubscribe;
import com.lanrilor.iiot.apps.dataserviceapi.model.main.WebSocketSubscribe;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_api_entity_update_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "实体调度模型")
public class EntityScheduleAsync extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(EntityScheduleAsync.class);

    /**
     * 解析消息标识
     */
    public String analysisMessageFlag(RecordSet rs, String message) {

        String[] arrays = message.split("\\|");

        // The split takes a regex, so the pipe is escaped, and Java drops trailing empty fields.
        // "update|a,b" therefore returns "update", while "update|" gives a single field and
        // returns null after logging.
        if (arrays.length < 2) {
            logger.error("转发服务analysisMessageFlag-->实体调度消息格式错误：" + message);
            return null;
        }
        return arrays[0];
    }

    public void add(RecordSet rs, String message) {

    }

    public void del(RecordSet rs, String message) {

    }

    public void update(RecordSet rs, String message) {
        // This expects at least two "|"-separated fields. The second field is a comma-separated id
        // list, and each of its ids is used.
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        // StringUtils.split skips empty tokens and returns null for null input, so "flag|a,,b"
        // yields [a, b]; ArrayUtils.isEmpty covers both the null and the zero-length case.
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        for (String id : ids) {
        // Only ids already present in ForwardCache.entityInfoCache trigger addEntityInfoCache on
        // the transfer model; any other id in the list is passed over without a call.
        if (!ForwardCache.entityInfoCache.containsKey(id)) {
            continue;
        }
        rs.getMeta().get("iiot_messagetransfer_api").call("addEntityInfoCache", id);
        }
    }

    /**
     * 实体增加或修改后的调度操作
     */
    public void addEntitySchedule(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");

        String entityIdStr = arrays[1];
        String[] entityIds = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(entityIds)) {
            return;
        }
        // The entity model answers with node address -> entity ids for websocket-linked entities;
        // entities it finds no address for simply do not appear in any list.
        Map<String, List<String>> ip2EntityIdsWorkingData = (Map<String, List<String>>) rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", entityIds, "websocket");

        if (ip2EntityIdsWorkingData == null || ip2EntityIdsWorkingData.size() == 0) {
            return;
        }
        Map<String, String> entity2Ip = new HashMap<>();
        // The map is inverted to entity -> address so each entity can be looked up directly; if
        // one entity were listed under two addresses, the address iterated last would be kept.
        for (Map.Entry<String, List<String>> entry : ip2EntityIdsWorkingData.entrySet()) {
            List<String> entityIdsByIp = entry.getValue();

            for (String entityId : entityIdsByIp) {
                entity2Ip.put(entityId, entry.getKey());
            }
        }

        for (String entityId : entityIds) {
            String ip = entity2Ip.get(entityId);
            if (StringUtils.isEmpty(ip)) {
                continue;
            }
        }

        // Working data is scheduled before alarms, and both get the full id list from the message;
        // each of them skips ids that have no address in entity2Ip on its own.
        this.entityScheduleWorkingData(rs, Arrays.asList(entityIds), entity2Ip);
        this.entityScheduleAlarm(rs, Arrays.asList(entityIds), entity2Ip);
    }

    private void entityScheduleWorkingData(RecordSet rs, List<String> entityIds, Map<String, String> entity2Ip) {
        String appName = DataServiceAPIConstant.CURRENT_APP_NAME;
        RecordSet forwardConfigRs = rs.getMeta().get("iiot_dataservice_forwardconfig_api");
        Filter workingFilter = Filter.equal("event_mode", "working_data");
        // Together with is_enable = 1, only configs in working_data mode dispatched as direct or
        // valuechange are read; the result maps config id -> entity id -> property ids.
        workingFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
        //这个map 的接口id和下边多实体属性的搜索key对应
        Map<String, Map<String, Set<String>>> configId2WorkingDataEntityProperties = (Map<String, Map<String, Set<String>>>) forwardConfigRs.call("getForwardId2EntityProperty", Filter.equal("is_enable", "1"), workingFilter);
        if (configId2WorkingDataEntityProperties == null || configId2WorkingDataEntityProperties.size() == 0) {
            // With no matching config the method ends before any pruning or subscribing, so the
            // subscription cache is left exactly as it was.
            return;
        }

        RecordSet task = rs.getMeta().get("iiot_task_scheduler");

        for (String entityId : entityIds) {

            String ip = entity2Ip.get(entityId);
            if (StringUtils.isEmpty(ip)) {
                continue;
            }
            Set<String> notExistEntityClientIds = new HashSet<>();
            String clientId = ip;

            //查询缓存有没有已经订阅不用的实体
            for (Map.Entry<String, Map<String, Set<String>>> clientEntry : WebSocketSubscribe.clientId2EntityIds.entrySet()) {
                String clientIdByCache = clientEntry.getKey();
                if (clientIdByCache.equals(clientId)) {
                    continue;
                }
                Boolean exists = false;
                for (String forwardConfigId : configId2WorkingDataEntityProperties.keySet()) {
                    Map<String, Set<String>> entityPropertyEntry = configId2WorkingDataEntityProperties.get(forwardConfigId);
                    if (entityPropertyEntry == null || entityPropertyEntry.size() == 0) {
                        continue;
                    }
                    //遍历实体配置的
                    if (entityPropertyEntry.containsKey(entityId)) {
                        exists = true;
                        break;
                    }
                }
                //如果通过Id 没有找到对应的，说明已经不用的实体
                if (!exists) {
                    notExistEntityClientIds.add(clientIdByCache);
                }
            }

            if (notExistEntityClientIds.size() > 0) {
                for (String clientIdNotExistEntity : notExistEntityClientIds) {
                    WebSocketSubscribe.clientId2EntityIds.get(clientIdNotExistEntity).remove(entityId);
                }
            }

            RecordSet netManager = rs.getMeta().get("net_manager");

            // Starts empty, so an entity that no config references ends with an empty set and no
            // client is started or subscribed for it.
            Set<String> finalPropertiesByEntityId = new HashSet<>();
            //逻辑 不需要增量，直接全部订阅
            for (String forwardConfigId : configId2WorkingDataEntityProperties.keySet()) {
                //遍历配置和实体 这个是去订阅 直接使用接口配置的
                Map<String, Set<String>> entityId2Properties = configId2WorkingDataEntityProperties.get(forwardConfigId);
                if (!entityId2Properties.containsKey(entityId)) {
                    continue;
                }
                // Both levels are created on demand so the lookup below cannot return null; the
                // entity's property set is kept per client id, the node's address, as everywhere
                // else in the module (the client's reconnect replays it under that id).
                WebSocketSubscribe.clientId2EntityIds.computeIfAbsent(clientId, k -> new HashMap<String, Set<String>>()).computeIfAbsent(entityId, k -> new HashSet<String>());

                //获取最新的缓存，后边更新
                Set<String> propertiesByCache = WebSocketSubscribe.clientId2EntityIds.get(clientId).get(entityId);

                // "*" dominates the merge. Cached {t} plus config {p} gives {t, p}, but once
                // either the cache or a config holds "*" the set is replaced by {"*"}, and later
                // configs keep it that way because this check sees the cached "*".
                if (propertiesByCache.contains("*") || entityId2Properties.get(entityId).contains("*")) {
                    Set<String> finalProperties = new HashSet<>();
                    finalProperties.add("*");
                    WebSocketSubscribe.clientId2EntityIds.get(clientId).put(entityId, finalProperties);
                } else {
                    //以实体为标准，查配置
                    WebSocketSubscribe.clientId2EntityIds.get(clientId).get(entityId).addAll(entityId2Properties.get(entityId));
                }

                // This is the cache's own set after the last matching config, so it already holds
                // what every matching config contributed, not only the properties just added.
                finalPropertiesByEntityId = WebSocketSubscribe.clientId2EntityIds.get(clientId).get(entityId);
            }

            if (finalPropertiesByEntityId != null && finalPropertiesByEntityId.size() > 0) {
                // An existing channel is looked up by app name and node address; null or an empty
                // record set both count as no connection.
                RecordSet channel = (RecordSet) netManager.call("findClientChannel", appName, ip);
                if (Objects.isNull(channel) || !channel.any()) {
                    // The address string is parsed into success flag, host and port. On failure
                    // the entity is skipped, but the properties merged into the cache above stay
                    // recorded.
                    Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                    if (!resolevIpResult.getItem1()) {
                        continue;
                    }
                    String ipAddress = resolevIpResult.getItem2();
                    Integer portNumber = resolevIpResult.getItem3();
                    Map<String, Object> args = new HashMap<>();
                    args.put("flag", appName);
                    args.put("ip", ipAddress);
                    args.put("port", portNumber);
                    args.put("protocol_type", "ws");
                    args.put("route", "/ws");
                    // The ip string is the client id handed to the net manager. The subscribe
                    // task below uses the same value as wsClientId.
                    args.put("clientId", ip);
                    args.put("reconnectTime", 5000L);
                    args.put("thread_num", 5);
                    Map<String, String> callMap = (Map<String, String>) rs.getMeta().get("iiot_dataservice_forwardconfig_api").call("getApiWsCallMap");
                    args.put("callBackMap", callMap);
                    logger.info("提交初始化ws客户端任务，ip：{},port:{}", ip, portNumber);
                    // No subscribe message is sent in this branch; only the start-client task on
                    // net_manager is queued through the scheduler with jobRank 1.
                    task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }}, args);
                    logger.info("API转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, ip);
                } else {
                    // With a live channel, subscribe1 is queued for this single entity. It carries
                    // the same set object held in the cache, so the full merged property set is
                    // sent rather than a delta.
                    Map<String, Set<String>> entityPropertyIdsSub = new HashMap<>();
                    entityPropertyIdsSub.put(entityId, finalPropertiesByEntityId);
                    Map<String, Object> args = new HashMap<>();
                    args.put("wsClientId", ip);
                    args.put("entityPropertyIds", entityPropertyIdsSub);
                    task.call("realTimeTaskWithArgs", "iiot_forward_api_websocket_subscribe", "subscribe1", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }}, args);
                }
            }

        }
    }

    /**
     * Alarm counterpart of entityScheduleWorkingData. Alarms are subscribed per entity rather than
     * per property, the cache maps client id -> set of entity ids, and only an entity newly added
     * to its client's set leads to a start-client or subscribe task.
     */
    private void entityScheduleAlarm(RecordSet rs, List<String> entityIds, Map<String, String> entity2Ip) {
        RecordSet forwardConfigRs = rs.getMeta().get("iiot_dataservice_forwardconfig_api");
        // Same config query as for working data, but restricted to alarm mode; the returned
        // property sets are used here only to test whether an entity is listed.
        Filter workingFilter = Filter.equal("event_mode", "alarm");
        workingFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
        Map<String, Map<String, Set<String>>> configId2AlarmEntityProperties = (Map<String, Map<String, Set<String>>>) forwardConfigRs.call("getForwardId2EntityProperty", Filter.equal("is_enable", "1"), workingFilter);
        if (configId2AlarmEntityProperties == null || configId2AlarmEntityProperties.size() == 0) {
            return;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        String appName = DataServiceAPIConstant.CURRENT_APP_NAME;
        for (String entityId : entityIds) {
            String ip = entity2Ip.get(entityId);
            // isBlank also skips whitespace-only addresses, which the isEmpty check in the
            // working-data path would let through.
            if (StringUtils.isBlank(ip)) {
                continue;
            }
            Set<String> notExistEntityClientIds = new HashSet<>();
            String clientId = ip;

            //查询缓存有没有已经订阅不用的实体
            for (Map.Entry<String, Set<String>> clientEntry : WebSocketAlarmSubscribe.clientId2EntityIds.entrySet()) {
                String clientIdByCache = clientEntry.getKey();
                if (clientIdByCache.equals(clientId)) {
                    continue;
                }
                Boolean exists = false;
                // As in the working-data path, the result does not depend on the scanned client,
                // so the entity is pruned from every other client or from none.
                for (String forwardConfigId : configId2AlarmEntityProperties.keySet()) {
                    Map<String, Set<String>> entityPropertyEntry = configId2AlarmEntityProperties.get(forwardConfigId);
                    if (entityPropertyEntry == null || entityPropertyEntry.size() == 0) {
                        continue;
                    }
                    //遍历实体配置的
                    if (entityPropertyEntry.containsKey(entityId)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    notExistEntityClientIds.add(clientIdByCache);
                }
            }

            if (notExistEntityClientIds.size() > 0) {
                for (String clientIdNotExistEntity : notExistEntityClientIds) {
                    WebSocketAlarmSubscribe.clientId2EntityIds.get(clientIdNotExistEntity).remove(entityId);
                }
            }

            RecordSet netManager = rs.getMeta().get("net_manager");

            Set<String> finalEntityIdNew = new HashSet<>();
            for (String forwardConfigId : configId2AlarmEntityProperties.keySet()) {
                Map<String, Set<String>> entityId2Properties = configId2AlarmEntityProperties.get(forwardConfigId);
                if (!entityId2Properties.containsKey(entityId)) {
                    continue;
                }
                // The client's set is created on demand. After the first matching config adds the
                // entity, later configs hit the contains check, so finalEntityIdNew holds at most
                // this one entity; if it was already cached for this client, nothing is sent.
                WebSocketAlarmSubscribe.clientId2EntityIds.computeIfAbsent(clientId, k -> new HashSet<String>());
                if (WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId).contains(entityId)) {
                    continue;
                }
                //订阅全部
                WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId).add(entityId);
                finalEntityIdNew.add(entityId);
            }
            // finalEntityIdNew is never null here, so only its size decides whether a client is
            // started or a subscription queued.
            if (finalEntityIdNew != null && finalEntityIdNew.size() > 0) {
                RecordSet channel = (RecordSet) netManager.call("findClientChannel", appName, ip);
                if (Objects.isNull(channel) || !channel.any()) {
                    //todo 需要重接
                    Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                    // On a parse failure the entity is skipped for this message, while its id
                    // stays in the client's cached set added above.
                    if (!resolevIpResult.getItem1()) {
                        continue;
                    }
                    String ipAddress = resolevIpResult.getItem2();
                    Integer portNumber = resolevIpResult.getItem3();
                    Map<String, Object> args = new HashMap<>();
                    args.put("flag", appName);
                    args.put("ip", ipAddress);
                    args.put("port", portNumber);
                    args.put("protocol_type", "ws");
                    args.put("route", "/ws");
                    args.put("clientId", ip);
                    args.put("reconnectTime", 5000L);
                    args.put("thread_num", 5);
                    Map<String, String> callMap = (Map<String, String>) rs.getMeta().get("iiot_dataservice_forwardconfig_api").call("getApiWsCallMap");
                    args.put("callBackMap", callMap);
                    logger.info("提交初始化ws客户端任务，ip：{},port:{}", ip, portNumber);
                    task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }}, args);
                    logger.info("API转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, ip);
                } else {
                    // The subscribe task gets the client id and the list of entity ids newly added
                    // for that client in this pass.
                    Map<String, Object> args = new HashMap<>();
                    args.put("wsClientId", ip);
                    args.put("entityIds", new ArrayList<>(finalEntityIdNew));
                    task.call("realTimeTaskWithArgs", "iiot_forward_api_websocket_alarm_subscribe", "subscribe1", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }}, args);
                }
            }
        }
    }
}
