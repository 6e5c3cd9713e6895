/*
 * Starts the OPC UA forwarding service and keeps its subscriptions in place. startUp registers the
 * app with the monitor model and stores the deployment mode in a static field. It then schedules
 * the entity-update task and initialises enabled OPC UA servers and forward configs. Next it adds
 * message-queue consumers, schedules selfCheck every 60 seconds, and submits init as a real-time
 * task. init adds server nodes for working-data and alarm forward configs, then submits one
 * websocket client per device address. It fills the static maps
 * WebSocketSubscribe.clientId2EntityIds and WebSocketAlarmSubscribe.clientId2EntityIds under a
 * clientId built from the app name and the address.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataserviceopcua.common.DataServiceOpcuaConstant;
import com.lanrilor.iiot.apps.dataserviceopcua.common.IpHelper;
import com.lanrilor.iiot.apps.dataserviceopcua.model.main.WebSocketAlarmSubscribe;
import com.lanrilor.iiot.apps.dataserviceopcua.model.main.WebSocketSubscribe;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_dataservice_opcua_startup",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "OPCUA转发服务启动模型"
)
public class Startup extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Startup steps run in the order written: registration, deployment mode, the entity-update
     * task, servers, forward configs, consumers, the selfCheck cycle, and then init. init and
     * selfCheck are only handed to the task scheduler, so this method returns without waiting for
     * node setup or websocket clients.
     */
    @MethodService(name = "startUp",
            description = "OPCUA转发服务启动事件",
            auth = "startUp"
    )
    @SuppressWarnings("all")
    public void startUp(RecordSet rs) {
        // 初始化注册APP
        rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_dataservice_opcua");
        // The "执行成功" status is written right after registration, before any of the OPC UA steps
        // below have run.
        rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_dataservice_opcua", "执行成功", "");

        // Reads engine.run.mode with "SINGLE" as the default and keeps it in a static constant
        // field shared across the app.
        DataServiceOpcuaConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        logger.info("OPCUA转发服务-->当前部署方式：{}", DataServiceOpcuaConstant.DEPLOYMENT);


        String entityUpdateChannel = "iiot:queue:data:entity:all";
        RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
        // The channel name is the single entry of the argument list given to the async
        // entity-update model's init method; the options argument is null.
        taskRs.call("realTimeTaskWithArgs", "iiot_opcua_entity_update_async", "init", null, Collections.singletonList(entityUpdateChannel));

        // 初始化OPCUA服务器
        initOpcuaServer(rs);

        // 初始化转发配置
        initForwardConfig(rs);

        // 创建消息队列消费者
        rs.getMeta().get("iiot_dataservice_opcua_message_queue").call("addConsumer", 8);


        // 周期触发 selfCheck
        taskRs.call("cycle", "iiot_dataservice_opcua_startup.selfCheck", "iiot_dataservice_opcua_startup", "selfCheck", 60000, null);

        // 初始化节点、Websocket客户端连接、订阅
        taskRs.call("realTimeTask", "iiot_dataservice_opcua_startup", "init", new HashMap<String, Object>() {{
            // Options are built with an anonymous HashMap subclass; jobRank 1 is the only option
            // set.
            put("jobRank", 1);
        }});
    }

    /**
     * Node setup runs before websocket subscription. Both helpers retry themselves, so init
     * returns only after each finishes a pass without an exception, or after an interrupt ends the
     * retries with a RuntimeException.
     */
    public void init(RecordSet rs) {
        initOpcuaServerNodes(rs);
        initWebsocketClientAndSubscribe(rs);
    }

    /**
     * Delegates to the forward model's initOpcuaServer, restricted to records whose is_enable is
     * "1".
     */
    private void initOpcuaServer(RecordSet rs) {
        RecordSet forwardRs = rs.getMeta().get("iiot_forward_opcua");
        forwardRs.call("initOpcuaServer", Filter.equal("is_enable", "1"));
    }

    private void initForwardConfig(RecordSet rs) {
        RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
        Filter forwardConfigFilter = Filter.equal("is_enable", "1");
        // The search result is only checked for emptiness. When no enabled config is found,
        // initForwardConfig is not called at all.
        List<Map<String, Object>> forwardConfigList = forwardConfigRs.search(forwardConfigFilter, Collections.singletonList("*"), 1000, 0, "");
        if (CollectionUtils.isEmpty(forwardConfigList)) {
            return;
        }

        forwardConfigRs.call("initForwardConfig", forwardConfigFilter);
    }


    /**
     * Runs two independent passes. Working-data configs give forwardId to entityId to property
     * ids, which are passed to addNodesByEntityProperty. Alarm configs give forwardId to entity
     * ids, which are passed to addNodesByEventMode with "alarm". Each call is skipped when its map
     * is empty.
     */
    private void initOpcuaServerNodes(RecordSet rs) {
        try {
            RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");

            Filter forwardFilter = Filter.equal("is_enable", "1");
            // Both filters require is_enable "1"; this one also requires event_mode
            // "working_data", and the one below requires "alarm".
            Filter forwardConfigWorkingDataFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("event_mode", "working_data"));
            Map<String, Map<String, Set<String>>> forwardId2EntityProperty = (Map<String, Map<String, Set<String>>>) forwardConfigRs.call("getForwardId2EntityProperty", forwardFilter, forwardConfigWorkingDataFilter);
            if (MapUtils.isNotEmpty(forwardId2EntityProperty)) {
                // 添加节点
                forwardConfigRs.call("addNodesByEntityProperty", forwardId2EntityProperty);
            }

            Filter forwardConfigAlarmFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("event_mode", "alarm"));
            Map<String, Set<String>> forward2EntityIdsAlarm = (Map<String, Set<String>>) forwardConfigRs.call("getForwardId2EntityIds", forwardFilter, forwardConfigAlarmFilter);
            if (MapUtils.isNotEmpty(forward2EntityIdsAlarm)) {
                forwardConfigRs.call("addNodesByEventMode", forward2EntityIdsAlarm, "alarm");
            }
        } catch (Exception e) {
            // Any exception, including a failed cast or lookup, leads to a 10-second wait and a
            // full rerun of this method. There is no limit on attempts.
            logger.error("initOpcuaServerNodes初始化失败,需等待接入与建模APP正常启动,10秒后重试：", e);

            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }

            initOpcuaServerNodes(rs);
        }
    }

    /**
     * 1、初始化web客户端连接，订阅采集数据
     *
     * @param rs
     */
    @SuppressWarnings("all")
    private void initWebsocketClientAndSubscribe(RecordSet rs) {
        try {
            RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
            // 查询出所有启用的转发配置
            Filter forwardFilter = Filter.equal("is_enable", "1");
            Filter forwardConfigWorkingDataFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("event_mode", "working_data"));
            Map<String, Map<String, Set<String>>> forward2EntityProperties = (Map<String, Map<String, Set<String>>>) forwardConfigRs.call("getForwardId2EntityProperty", forwardFilter, forwardConfigWorkingDataFilter);

            Filter forwardConfigAlarmFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("event_mode", "alarm"));
            Map<String, Set<String>> forward2AlarmEntityIds = (Map<String, Set<String>>) forwardConfigRs.call("getForwardId2EntityIds", forwardFilter, forwardConfigAlarmFilter);

            // Returns only when both lookups give nothing. If just one is empty, the other part
            // still runs.
            if (MapUtils.isEmpty(forward2EntityProperties) && MapUtils.isEmpty(forward2AlarmEntityIds)) {
                return;

            }

            // 获取所有设备的ip地址
            Set<String> finalServerIps = new HashSet<>();
            Map<String, List<String>> ip2EntityIdsWorkingData = new HashMap<>();

            if (MapUtils.isNotEmpty(forward2EntityProperties)) {
                List<Set<String>> entityIdList = forward2EntityProperties.values().stream().map(Map::keySet).collect(Collectors.toList());
                // Flattens entity ids across all forwards into an insertion-ordered set, so an
                // entity used by several forwards is looked up once. For example, A {e1:[p1]} and
                // B {e1:[p2], e2:[p3]} give {e1, e2}.
                Set<String> allEntityIds = entityIdList.stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
                // The result maps each address to the entity ids reachable there. An empty result
                // is only logged, and the alarm part still runs.
                ip2EntityIdsWorkingData = (Map<String, List<String>>) rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", allEntityIds, "websocket");
                if (MapUtils.isEmpty(ip2EntityIdsWorkingData)) {
                    logger.info("OPCUA工况订阅失败，工况订阅失败，ip2EntityIds为空");
                } else {
                    Set<String> ipsByWorkingData = ip2EntityIdsWorkingData.keySet();
                    // finalServerIps is a HashSet, so an address serving both working-data and
                    // alarm entities gets one client.
                    finalServerIps.addAll(ipsByWorkingData);
                }
            }

            // 获取所有报警设备的ip地址
            Map<String, List<String>> ip2EntityIdsAlarm = null;
            if (forward2AlarmEntityIds != null && forward2AlarmEntityIds.size() > 0) {
                Set<String> allEntityIds = forward2AlarmEntityIds.values().stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
                // The wildcard applies only when "all" is the sole collected id. If "all" appears
                // next to other ids, every id, "all" included, goes through the per-id lookup
                // below.
                if (allEntityIds.size() == 1 && allEntityIds.contains("all")) {
                    // 如果实体选择为全部，通过接口获取所有的实体地址信息
                    Map<String, String> allServices = (Map<String, String>) rs.getMeta().get("iiot_thing_entity").call("getAllIpAddress", "websocket");
                    ip2EntityIdsAlarm = new HashMap<>();
                    List<String> allEntityIdsList = new ArrayList<>();
                    allEntityIdsList.addAll(allEntityIds);
                    if (allServices != null && allServices.size() > 0) {
                        for (String key : allServices.keySet()) {
                            String ip = allServices.get(key);
                            // Every address gets the same list instance, holding just "all". So
                            // alarm subscriptions for these clients store "all" rather than
                            // concrete ids. Keys that share an address collapse into one entry.
                            ip2EntityIdsAlarm.put(ip, allEntityIdsList);
                        }
                    }
                } else {
                    ip2EntityIdsAlarm = (Map<String, List<String>>) rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", allEntityIds, "websocket");
                }

                if (MapUtils.isEmpty(ip2EntityIdsAlarm)) {
                    logger.info("OPCUA报警订阅失败，ip2EntityIdsAlarm为空");
                } else {
                    Set<String> ipsByAlarm = ip2EntityIdsAlarm.keySet();
                    finalServerIps.addAll(ipsByAlarm);
                }
            }

            // Reached when neither lookup produced an address, for example when both address
            // queries returned empty maps.
            if (finalServerIps.size() == 0) {
                logger.error("OPCUA服务，没有需要订阅的报警和工况信息");
                return;
            }

            // 批量添加客户端连接
            String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (String ip : finalServerIps) {
                // resolveIp returns success, host and port. An address that fails to resolve gets
                // no client and no entries in either subscription map.
                Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                if (resolevIpResult.getItem1()) {
                    String ipAddress = resolevIpResult.getItem2();
                    Integer portNumber = resolevIpResult.getItem3();

                    logger.info("OPCUA服务-->开始建立websocket连接：" + ip);

                    // Built from the unresolved address string. The same key indexes both static
                    // subscription maps below.
                    String clientId = appName + "_" + ip;
                    Map<String, Object> args = new HashMap<>();
                    args.put("flag", appName);
                    args.put("ip", ipAddress);
                    args.put("port", portNumber);
                    args.put("protocol_type", "ws");
                    args.put("route", "/ws");
                    args.put("clientId", clientId);
                    // reconnectTime is boxed as a Long because of the l suffix, while port and
                    // thread_num are Integers.
                    args.put("reconnectTime", 5000l);
                    args.put("thread_num", 5);

                    // A fresh map routes receive, connect and disconnect events to the websocket
                    // processor model.
                    Map<String, String> callMap = getCallMap();
                    args.put("callBackMap", callMap);

                    logger.info("提交初始化ws客户端任务，ip：{},port:{}", ip, portNumber);
                    // The client start is only submitted to net_manager through the scheduler. The
                    // subscription maps below are filled without waiting for the connection.
                    task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }}, args);

                    // 工况部分
                    // 根据 转发配置相关的entity和property 设置相关的项
                    if (ip2EntityIdsWorkingData != null && ip2EntityIdsWorkingData.containsKey(ip)) {
                        Map<String, Set<String>> entity2Properties = new HashMap<>();
                        // The loop visits every entry but uses only the one whose key equals ip.
                        // Map keys are unique, so at most one entry matches.
                        Iterator<Map.Entry<String, List<String>>> iterator = ip2EntityIdsWorkingData.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, List<String>> entry = iterator.next();
                            String tIp = entry.getKey();
                            if (!tIp.equals(ip)) {
                                continue;
                            }
                            List<String> entityIds = entry.getValue();

                            Iterator<String> entityIdIterator = entityIds.iterator();

                            while (entityIdIterator.hasNext()) {
                                String entityId = entityIdIterator.next();
                                // 根据外层opcua的每个forMap去匹配属性信息
                                Set<String> properties = getUnionPropertyByEntityId(forward2EntityProperties, entityId);

                                entity2Properties.put(entityId, properties);
                            }
                        }

                        // put replaces whatever set of entities this clientId held before.
                        WebSocketSubscribe.clientId2EntityIds.put(clientId, entity2Properties);
                    }

                    // 报警部分
                    // 根据 转发配置相关的entity 设置相关的项
                    if (ip2EntityIdsAlarm != null && ip2EntityIdsAlarm.containsKey(ip)) {
                        List<String> entityIds = ip2EntityIdsAlarm.get(ip);
                        // Unlike working data, alarm ids are merged into the set already held for
                        // this clientId. The set is created on first use, and duplicate ids
                        // collapse.
                        if (!WebSocketAlarmSubscribe.clientId2EntityIds.containsKey(clientId)) {
                            WebSocketAlarmSubscribe.clientId2EntityIds.put(clientId, new HashSet<>());
                        }
                        WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId).addAll(entityIds);
                    }
                }
            }

        } catch (Exception e) {
            logger.error("initWebsocketClientAndSubscribe初始化失败,需等待接入与建模APP正常启动,10秒后重试：", e);
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            // Same 10-second retry as node setup. Clients submitted before the exception are
            // submitted again on the rerun.
            initWebsocketClientAndSubscribe(rs);
        }
    }


    /**
     * 根据entityId获取相应的OPCUA的实例的属性信息
     *
     * @param forward2EntityProperties
     * @param tEntityId
     * @return
     */
    @SuppressWarnings("all")
    private Set<String> getUnionPropertyByEntityId(Map<String, Map<String, Set<String>>> forward2EntityProperties, String tEntityId) {
        Set<String> properties = new HashSet<>();
        Iterator<Map<String, Set<String>>> iter = forward2EntityProperties.values().iterator();

        while (iter.hasNext()) {
            Map<String, Set<String>> item = iter.next();
            Set<Map.Entry<String, Set<String>>> entrySet = item.entrySet();

            Iterator<Map.Entry<String, Set<String>>> iterator = entrySet.iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Set<String>> entry = iterator.next();
                String entityId = entry.getKey();
                Set<String> propertyIds = entry.getValue();
                if (entityId.equals(tEntityId)) {
                    properties.addAll(propertyIds);
                }
            }
        }

        return properties;
    }

    private Map<String, String> getCallMap() {
        Map<String, String> callMap = new HashMap<>();
        callMap.put("receive_callback_model", "iiot_opcua_dataservice_websocket_processor");
        callMap.put("receive_callback_service", "onReceive");
        callMap.put("connected_callback_model", "iiot_opcua_dataservice_websocket_processor");
        callMap.put("connected_callback_service", "onClientConnected");
        callMap.put("disconnected_callback_model", "iiot_opcua_dataservice_websocket_processor");
        callMap.put("disconnected_callback_service", "onClientDisconnected");
        return callMap;
    }

    /**
     * Requests only the is_connected field with no filter. It calls selfChecking on each connected
     * record and logs results that are not empty.
     */
    public void selfCheck(RecordSet rs) {
        try {
            logger.info("selfCheck开始执行");
            RecordSet forwardOpcuaRs = rs.getMeta().get("iiot_forward_opcua");

            List<Map<String, Object>> mapList = forwardOpcuaRs.search(null, Collections.singletonList("is_connected"), 10, 0, "");
            if (CollectionUtils.isEmpty(mapList)) {
                logger.info("selfCheck没有找到启动的OPCUA服务");
                return;
            }

            for (Map<String, Object> map : mapList) {
                // 检查是否已连接

                Boolean isConnected = (Boolean) map.get("is_connected");

                // A disconnected server is skipped, so selfChecking runs only on servers that
                // report a connection.
                if (!isConnected) {
                    continue;
                }

                // 连接中，检查是否有异常
                String id = (String) map.get("id");

                // Browses the record by its id and calls selfChecking on that record. The result
                // map is serialised with fastjson for the log.
                Map<String, Object> selfCheckingResult = (Map<String, Object>) forwardOpcuaRs.browse(id).call("selfChecking");

                if (MapUtils.isNotEmpty(selfCheckingResult)) {
                    logger.info("---------------begin");
                    logger.info("协议{}检查结果：{}", id, JSON.toJSONString(selfCheckingResult));
                    logger.info("---------------end");
                }
            }

        } catch (Exception e) {
            // Any exception ends the current check and is logged, not rethrown.
            logger.error("selfCheck失败：", e);
        }
    }
}
