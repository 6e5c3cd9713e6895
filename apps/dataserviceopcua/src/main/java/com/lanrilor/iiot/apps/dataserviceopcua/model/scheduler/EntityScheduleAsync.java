/*
 * Handles entity scheduling messages of the form flag|entityIds|properties. For the given entities
 * it finds the websocket agent address of each one and merges the properties wanted by
 * working-data and alarm forwarding configs into the shared static caches in WebSocketSubscribe
 * and WebSocketAlarmSubscribe. It then either sends a subscription over an existing client channel
 * or schedules a new websocket client. addEntitySchedule drives the flow, running the working-data
 * path before the alarm path with the same entity list and address map.
 * WebsocketProcessor.onClientConnected replays these caches by client id, so a newly started
 * client gets its subscriptions on connect rather than here.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.scheduler;

import com.lanrilor.iiot.apps.dataserviceopcua.common.DataServiceOpcuaConstant;
import com.lanrilor.iiot.apps.dataserviceopcua.common.IpHelper;
import com.lanrilor.iiot.apps.dataserviceopcua.model.main.WebSocketAlarmSubscribe;
import com.lanrilor.iiot.apps.dataserviceopcua.model.main.WebSocketSubscribe;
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

@Model(name = "iiot_opcua_entity_update_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "实体调度模型")
public class EntityScheduleAsync extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(EntityScheduleAsync.class);

    /**
     * Returns the segment before the first pipe, so "add|e1|p1,p2" gives "add"; a message with
     * fewer than two segments, such as "add", is logged and yields null.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        //格式：标志|实体ID|属性ID,属性ID,属性ID       或:  标志|实体ID
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            logger.error("转发服务analysisMessageFlag-->实体调度消息格式错误："+message);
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
     * Expects at least two pipe-separated segments, the second holding comma-separated entity ids,
     * so "add|e1,e2" gives [e1, e2]. An empty second segment splits to an empty array, which ends
     * the call before any lookup.
     */
    public void addEntitySchedule(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        //订阅实体配置
        String[] entityIds = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(entityIds)) {
            return;
        }
        //查询该实体在的ip
        RecordSet thingEntityRs = rs.getMeta().get("iiot_thing_entity");
        //获得那些在线设备拥有该实体
        Map<String, List<String>> ip2EntityIdsWorkingData = (Map<String, List<String>>) thingEntityRs.call("getIpAddressByIds", entityIds,"websocket");
        if (ip2EntityIdsWorkingData == null || ip2EntityIdsWorkingData.size() == 0) {
            return;
        }
        // Inverts the result into entity id to address; an entity listed under two addresses keeps
        // whichever address is iterated last.
        Map<String, String> entity2Ip = new HashMap<>();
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
        //获取工况数据下的实体
        entityScheduleWorkingData(rs, Arrays.asList(entityIds), entity2Ip);
        //获取告警下的实体
        entityScheduleAlarm(rs, Arrays.asList(entityIds), entity2Ip);
    }

    /**
     * For each entity with a known address, this removes the entity from other cached clients when
     * no working-data config lists it. It then merges the property sets of every config that does
     * list it into the cache of client id appName_address, and finally subscribes over an existing
     * channel or starts a client.
     */
    private void entityScheduleWorkingData(RecordSet rs, List<String> entityIds, Map<String, String> entity2Ip) {
        RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
        // The lookup receives both the plain event-mode filter and this narrowed filter, which
        // also requires dispatcher_config to be direct or valuechange; the result maps config id
        // to entity id to property ids.
        Filter workingFilter = Filter.equal("event_mode", "working_data");
        workingFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
        //获取转发配置信息
        Map<String, Map<String, Set<String>>> configId2WorkingDataEntityProperties = (Map<String, Map<String, Set<String>>>) forwardConfigRs.call("getForwardId2EntityProperty",
                Filter.equal("event_mode", "working_data"), workingFilter);
        if (configId2WorkingDataEntityProperties == null || configId2WorkingDataEntityProperties.size() == 0) {
            return;
        }
        String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
        //发送websocket订阅信息
        RecordSet netManager = rs.getMeta().get("net_manager");
        for (String entityId : entityIds) {
            String ip = entity2Ip.get(entityId);
            if (StringUtils.isEmpty(ip)) {
                continue;
            }
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            //判断缓存中的实体是否还在订阅列表中
            Set<String> notExistEntityClientIds = new HashSet<>();
            //生成clientId
            String clientId = DataServiceOpcuaConstant.CURRENT_APP_NAME + "_" + ip;
            for (Map.Entry<String, Map<String, Set<String>>> clientEntry : WebSocketSubscribe.clientId2EntityIds.entrySet()) {
                //如果clientId相同，则不需要检测是否存在
                String clientIdByCache = clientEntry.getKey();
                if (clientIdByCache.equals(clientId)) {
                    continue;
                }
                // The check does not depend on the cached client. When no config lists the entity,
                // it is removed from every other client's map; when one does, nothing is removed.
                Boolean exists = false;
                for (String forwardConfigId : configId2WorkingDataEntityProperties.keySet()) {
                    Map<String, Set<String>> entityPropertyEntry = configId2WorkingDataEntityProperties.get(forwardConfigId);
                    if (entityPropertyEntry == null || entityPropertyEntry.size() == 0) {
                        continue;
                    }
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
                    //删除对应实体不存在的属性
                    WebSocketSubscribe.clientId2EntityIds.get(clientIdNotExistEntity).remove(entityId);
                }
            }
            //最终属性取所有属性的并集
            Set<String> finalPropertiesByEntityId = new HashSet<>();
            for (String forwardConfigId : configId2WorkingDataEntityProperties.keySet()) {
                //生成为缓存
                Map<String, Set<String>> entityId2Properties = configId2WorkingDataEntityProperties.get(forwardConfigId);
                //如果不包含当前当前实体，直接跳过，处理下一个配置
                if (!entityId2Properties.containsKey(entityId)) {
                    continue;
                }
                // Client and entity entries are created only once a config lists the entity, so an
                // entity that no config covers adds nothing to the cache.
                WebSocketSubscribe.clientId2EntityIds.computeIfAbsent(clientId, k -> new HashMap<>()).computeIfAbsent(entityId, k -> new HashSet<>());
                //获取当前缓存的属性
                Set<String> propertiesByCache = WebSocketSubscribe.clientId2EntityIds.get(clientId).get(entityId);
                //若存在模型属性只有一个*，则属性合并之后也只有一个*
                if (propertiesByCache.contains("*") || entityId2Properties.get(entityId).contains("*")) {
                    // Reached when either side holds *: the set collapses to just *, so cached {a}
                    // with config {*} gives {*}. Because the cache then holds *, every later
                    // config leaves it that way.
                    Set<String> finalProperties = new HashSet<>();
                    finalProperties.add("*");
                    WebSocketSubscribe.clientId2EntityIds.get(clientId).put(entityId, finalProperties);
                }
                //合并属性，并集
                else {
                    // Otherwise this is a plain union, so cached {a, b} with config {c} gives {a,
                    // b, c}.
                    WebSocketSubscribe.clientId2EntityIds.get(clientId).get(entityId).addAll(entityId2Properties.get(entityId));
                }
                // Points at the live cached set, so it reflects every merge made so far for this
                // entity.
                finalPropertiesByEntityId = WebSocketSubscribe.clientId2EntityIds.get(clientId).get(entityId);
            }
            // When no config covered the entity the loop moves on here, so the channel lookup and
            // subscribe below run only for covered entities.
            if (finalPropertiesByEntityId == null || finalPropertiesByEntityId.size() == 0) {
                continue;
            }
            //预留机制：首先检查实体所在的ip是否存在client连接通道，若存在，直接发送订阅消息，不存在则检查ip是否可用，若可用则新建client连接，若不可用则跳过
            RecordSet channel = (RecordSet) netManager.call("findClientChannel", appName, clientId);
            if (Objects.isNull(channel) || !channel.any()) {
                //获取ip和端口
                Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                if (resolevIpResult.getItem1()) {
                    String ipAddress = resolevIpResult.getItem2();
                    Integer portNumber = resolevIpResult.getItem3();
                    Map<String, Object> args = new HashMap<>();
                    args.put("flag", appName);
                    args.put("ip", ipAddress);
                    args.put("port", portNumber);
                    args.put("protocol_type", "ws");
                    args.put("route", "/ws");
                    args.put("clientId", clientId);
                    // Sets a reconnect interval of 5000 ms and 5 threads; the callbacks come from
                    // the forwarding config model.
                    args.put("reconnectTime", 5000L);
                    args.put("thread_num", 5);
                    //获取回调函数
                    Map<String, String> callMap = (Map<String, String>) rs.getMeta().get("iiot_forwardconfig_opcua").call("getOpcuaWsCallMap");
                    args.put("callBackMap", callMap);
                    task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {
                        {
                            put("jobRank", 1);
                        }
                    }, args);
                    logger.info("opcua转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, clientId);
                    try {
                        // Blocks this call for five seconds after scheduling the client, which
                        // delays the remaining entities. No subscription is sent here; the cached
                        // entry waits for onClientConnected.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                continue;
            }
            Map<String, Object> args = new HashMap<>();
            // The subscription task gets the bare address as wsClientId and the client's whole
            // cached entity map, not only this entity.
            args.put("wsClientId", ip);
            args.put("entityPropertyIds", WebSocketSubscribe.clientId2EntityIds.get(clientId));
            task.call("realTimeTaskWithArgs", "iiot_forward_opcua_websocket_subscribe", "subscribe1", new HashMap<String, Object>() {
                {
                    put("jobRank", 1);
                }
            }, args);
        }
    }

    /**
     * Alarm counterpart of the working-data path. Here the cache holds only entity ids per client,
     * and a subscription is sent only for entities newly added to it, so an entity already cached
     * for the client triggers nothing.
     */
    private void entityScheduleAlarm(RecordSet rs, List<String> entityIds, Map<String, String> entity2Ip) {
        RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
        Filter workingFilter = Filter.equal("event_mode", "alarm");
        workingFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
        //获取转发配置信息
        Map<String, Map<String, Set<String>>> configId2AlarmEntityProperties = (Map<String, Map<String, Set<String>>>) forwardConfigRs.call("getForwardId2EntityProperty",
                Filter.equal("event_mode", "alarm"), workingFilter);
        // Returns when the map is null or empty, so the body below runs only when alarm configs
        // exist.
        if (configId2AlarmEntityProperties == null || configId2AlarmEntityProperties.size() == 0) {
            return;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
        //发送websocket订阅信息
        RecordSet netManager = rs.getMeta().get("net_manager");
        for (String entityId : entityIds) {
            String ip = entity2Ip.get(entityId);
            // Alarm client ids join the app name and the address with a hyphen, unlike the
            // underscore in the working-data path, so the two caches use different keys for the
            // same address.
            String clientId = String.format("%s-%s", DataServiceOpcuaConstant.CURRENT_APP_NAME, ip);
            //判断缓存中的实体是否还在订阅列表中
            Set<String> notExistEntityClientIds = new HashSet<>();
            for (Map.Entry<String, Set<String>> clientEntry : WebSocketAlarmSubscribe.clientId2EntityIds.entrySet()) {
                //如果clientId相同，则不需要检测是否存在
                String clientIdByCache = clientEntry.getKey();
                if (clientIdByCache.equals(clientId)) {
                    continue;
                }
                Boolean exists = false;
                for (String forwardConfigId : configId2AlarmEntityProperties.keySet()) {
                    Map<String, Set<String>> entityPropertyEntry = configId2AlarmEntityProperties.get(forwardConfigId);
                    if (entityPropertyEntry == null || entityPropertyEntry.size() == 0) {
                        continue;
                    }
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
                    //删除对应实体不存在的属性
                    WebSocketAlarmSubscribe.clientId2EntityIds.get(clientIdNotExistEntity).remove(entityId);
                }
            }
            Set<String> finalEntityIdNew = new HashSet<>();
            for (String forwardConfigId : configId2AlarmEntityProperties.keySet()) {
                //生成为缓存
                Map<String, Set<String>> entityId2Properties = configId2AlarmEntityProperties.get(forwardConfigId);
                //如果不包含当前当前实体，直接跳过，处理下一个配置
                if (!entityId2Properties.containsKey(entityId)) {
                    continue;
                }
                // The client entry is created only when some config lists the entity. Each entity
                // is added at most once per client, so an id repeated in the input produces a
                // single subscription.
                WebSocketAlarmSubscribe.clientId2EntityIds.computeIfAbsent(clientId, k -> new HashSet<>());
                if (!WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId).contains(entityId)) {
                    WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId).add(entityId);
                    finalEntityIdNew.add(entityId);
                }
            }
            // finalEntityIdNew is never null; with no new entity the loop moves on before the
            // subscribe below.
            if (finalEntityIdNew == null || finalEntityIdNew.size() == 0) {
                continue;
            }
            //预留机制：首先检查实体所在的ip是否存在client连接通道，若存在，直接发送订阅消息，不存在则检查ip是否可用，若可用则新建client连接，若不可用则跳过
            RecordSet channel = (RecordSet) netManager.call("findClientChannel", appName, ip);
            if (Objects.isNull(channel) || !channel.any()) {
                //获取ip和端口
                Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                // An unresolved address skips the entity but leaves it in the alarm cache, so a
                // later schedule for the same entity sends nothing.
                if(!resolevIpResult.getItem1()){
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
                //获取回调函数
                Map<String, String> callMap = (Map<String, String>) rs.getMeta().get("iiot_forwardconfig_opcua").call("getOpcuaWsCallMap");
                args.put("callBackMap", callMap);
                task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {
                    {
                        put("jobRank", 1);
                    }
                }, args);
                logger.info("opcua转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, ip);
                // Unlike the working-data path, there is no wait after scheduling the client.
                continue;
            }
            Map<String, Object> args = new HashMap<>();
            args.put("wsClientId", ip);
            // Only newly added entity ids are sent; since each pass handles one entity, this list
            // holds at most that entity.
            args.put("entityIds", new ArrayList(finalEntityIdNew));
            task.call("realTimeTaskWithArgs", "iiot_forward_opcua_websocket_alarm_subscribe", "subscribe1", new HashMap<String, Object>() {
                {
                    put("jobRank", 1);
                }
            }, args);
        }
    }

}
