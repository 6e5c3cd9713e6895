/*
 * Brings up an OPC UA data-forwarding app on the platform's model framework. startUp registers the
 * app with the monitor and records the deployment mode. It then polls every 10 s until the
 * thing-property model returns a row, and afterwards starts the OPC UA servers, loads the enabled
 * forward configs, adds queue consumers and schedules selfCheck, init and initForwardRuleEngine.
 * init builds server nodes from working-data and alarm configs, then starts the opcua receiver.
 * initWebsocketClientAndSubscribe fills static subscription maps held by WebSocketSubscribe and
 * WebSocketAlarmSubscribe and submits one client task per resolved address.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataserviceopcua.common.CommonUtils;
import com.lanrilor.iiot.apps.dataserviceopcua.common.DataServiceOpcuaConstant;
import com.lanrilor.iiot.apps.dataserviceopcua.common.IpHelper;
import com.lanrilor.iiot.apps.dataserviceopcua.common.OpcuaConstant;
import com.lanrilor.iiot.apps.dataserviceopcua.model.main.WebSocketAlarmSubscribe;
import com.lanrilor.iiot.apps.dataserviceopcua.model.main.WebSocketSubscribe;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model under iiot_cache_model; the task scheduler reaches selfCheck, init
 * and initForwardRuleEngine by model name and method name, so renaming them breaks the scheduled
 * calls.
 */
@Model(
        name = "iiot_dataservice_opcua_startup",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "OPCUA转发服务启动模型"
)
public class Startup extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    @MethodService(
            name = "startUp",
            description = "OPCUA转发服务启动事件",
            auth = "startUp"
    )
    public void startUp(RecordSet rs) {
        // The monitor is told the app is initialised and its startup status is reported as
        // successful before any of the waiting or initialisation below runs.
        rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_dataservice_opcua");
        rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_dataservice_opcua", "执行成功", "");
        // Shared static mode flag, read from engine.run.mode and falling back to SINGLE when the
        // key is absent.
        DataServiceOpcuaConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        logger.info("OPCUA转发服务-->当前部署方式：{}", DataServiceOpcuaConstant.DEPLOYMENT);
        // Blocks startup with no retry cap until the probe succeeds. If the first probe fails,
        // fails again after one sleep and then succeeds, the loop body runs twice and the log
        // reports 2 checks.
        boolean existIIOT = existIIOTServerByThing(rs);
        int checkCount = 0;
        while(!existIIOT) {
            checkCount++;
            logger.warn("OPCUA转发服务--->IIOT 服务尚未启动 [第{}次检查]，等待 10 秒后重试...", checkCount);
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                logger.error("OPCUA转发服务--->等待 IIOT 服务启动时被中断 [已检查{}次]", checkCount, e);
                // The interrupt flag is restored for later code, and the break lets initialisation
                // continue even though the IIOT probe never succeeded.
                Thread.currentThread().interrupt();
                break;
            }
            existIIOT = existIIOTServerByThing(rs);
        }
        logger.info("OPCUA转发服务--->IIOT 服务已启动 [共检查{}次]，继续执行初始化流程", checkCount);
        RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
        // Servers are initialised before the forward configs that refer to them.
        initOpcuaServer(rs);
        initForwardConfig(rs);
        // Adds 8 consumers to the message queue that the opcua receiver feeds through
        // addMessageToQueue.
        rs.getMeta().get("iiot_dataservice_opcua_message_queue").call("addConsumer", 8);
        Map<String, Object> defaultParams = null;
        // selfCheck repeats every 60000 ms; the null parameter map is passed through to the
        // scheduler unchanged.
        taskRs.call("cycle", "iiot_dataservice_opcua_startup.selfCheck", "iiot_dataservice_opcua_startup", "selfCheck", 60000, defaultParams);
        // init runs once as a real-time job with jobRank 1, so node building and receiver start
        // happen off the startup thread.
        taskRs.call("realTimeTask", "iiot_dataservice_opcua_startup", "init", new HashMap<String, Object>() {
            {
                this.put("jobRank", 1);
            }
        });
        // 延迟 30 秒后将转发配置同步给规则引擎
        taskRs.call("delay", "iiot_dataservice_opcua_startup.initForwardRuleEngine", "iiot_dataservice_opcua_startup"
                , "initForwardRuleEngine", 30000, defaultParams);
    }

    /**
     * Reports IIOT as present when a one-row search for any non-null id returns a row. Any
     * exception, including one from the token call, is logged and counted as not present, so the
     * caller keeps waiting.
     */
    private boolean existIIOTServerByThing(RecordSet rs) {
        boolean exist = false;
        try{
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            List<Map<String, Object>> search = propertyRs.search(Filter.notEqualNull("id"), Arrays.asList("id"), 1, 0, null);
            CommonUtils.setToken(propertyRs);
            if(CollectionUtils.isNotEmpty(search)){exist = true;}
        }catch (Exception e){
            logger.error("OPCUA转发服务-> existIIOTServerByThing 异常", e);
        }
        return exist;
    }

    @MethodService
    public void init(RecordSet rs) {
        // Nodes are added before the receiver starts pushing forwarded messages into the queue.
        this.initOpcuaServerNodes(rs);
        this.initForwardReceiver(rs);
    }

    /**
     * Sends every cached OPC UA forward-config id to the rule engine as one Redis publish. For
     * example, ids a and b become the message iiot_forwardconfig_opcua|add|a,b. The 999999999
     * limit effectively fetches all rows. Failures are only logged and are not retried.
     */
    public void initForwardRuleEngine(RecordSet rs){
        try {
            RecordSet opcuaConfigCache = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
            List<Map<String, Object>> forwardConfigs = opcuaConfigCache.search(null, Arrays.asList("forward_config_id"), 999999999, 0, "");
            if(CollectionUtils.isEmpty(forwardConfigs)){
                logger.info("转发服务-->initForwardRuleEngine 没有需要初始化的转发配置缓存数据");
                return;
            }
            List<String> opcuaForwardConfigIds = forwardConfigs.stream().map(map -> MapUtils.getString(map, "forward_config_id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(opcuaForwardConfigIds)) {
                String forwardConfigIds = String.join(",",opcuaForwardConfigIds);
                RecordSet redis = rs.getMeta().get("redis_utils");
                String message = String.format("iiot_forwardconfig_opcua|add|%s", forwardConfigIds);
                redis.call("publish", "iiot:queue:data:forward:rule_engine", message);
            }
            logger.info("转发服务-->initForwardRuleEngine 初始化转发配置缓存数据[{}]", forwardConfigs);
        } catch (Exception ex) {
            logger.error("转发服务-->转发规则引擎初始化失败", ex);
        }

    }

    private void initForwardReceiver(RecordSet rs) {
        // Registers the opcua receiver so that incoming data is handed to addMessageToQueue on the
        // message-queue model; the receiver is started straight afterwards.
        rs.getMeta().get("iiot_dataforward_receiver_factory").call("initReceiver", "opcua", "iiot_dataservice_opcua_message_queue", "addMessageToQueue");
        this.startForwardReceiver(rs);
    }

    private void startForwardReceiver(RecordSet rs) {
        rs.getMeta().get("iiot_dataforward_receiver_factory").call("startCurrentReceiver", "opcua");
    }

    private void initOpcuaServer(RecordSet rs) {
        RecordSet forwardRs = rs.getMeta().get("iiot_forward_opcua");
        // Only servers whose is_enable equals "1" are started.
        forwardRs.call("initOpcuaServer", Filter.equal("is_enable", "1"));
    }

    private void initForwardConfig(RecordSet rs) {
        RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
        Filter forwardConfigFilter = Filter.equal("is_enable", "1");
        // The search, capped at 1000 rows, serves only as an emptiness check; the init call below
        // passes the same filter and does its own loading.
        List<Map<String, Object>> forwardConfigList = forwardConfigRs.search(forwardConfigFilter, Collections.singletonList("*"), 1000, 0, "");
        if (CollectionUtils.isEmpty(forwardConfigList)) {
           return;
        }
        forwardConfigRs.call("initForwardConfig", forwardConfigFilter);
    }

    @MethodService
    public void initOpcuaServerNodes(RecordSet rs) {
        try {
            RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
            Filter forwardFilter = Filter.equal("is_enable", "1");
            Filter forwardConfigWorkingDataFilter = Filter.AND(new Filter[]{Filter.equal("is_enable", "1"), Filter.equal("event_mode", "working_data")});
            // Map shape is forward config id to entity id to the set of property names, built from
            // enabled configs in working_data mode.
            Map<String, Map<String, Set<String>>> forwardId2EntityProperty = (Map)forwardConfigRs.call("getForwardId2EntityProperty", forwardFilter, forwardConfigWorkingDataFilter);
            if (MapUtils.isNotEmpty(forwardId2EntityProperty)) {
                forwardConfigRs.call("addNodesByEntityProperty", forwardId2EntityProperty);
            }

            Filter forwardConfigAlarmFilter = Filter.AND(new Filter[]{Filter.equal("is_enable", "1"), Filter.equal("event_mode", "alarm")});
            // Map shape is forward config id to the set of entity ids, built from enabled configs
            // in alarm mode.
            Map<String, Set<String>> forward2EntityIdsAlarm = (Map)forwardConfigRs.call("getForwardId2EntityIds", forwardFilter, forwardConfigAlarmFilter);
            if (MapUtils.isNotEmpty(forward2EntityIdsAlarm)) {
                forwardConfigRs.call("addNodesByEventMode", forward2EntityIdsAlarm, "alarm");
            }
        } catch (Exception e) {
            logger.error("initOpcuaServerNodes初始化失败,需等待接入与建模APP正常启动,10秒后重试：", e);
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            this.initOpcuaServerNodes(rs);
        }

    }


    /**
     * Marks websocket mode on before any check, so the flag stays true even when this method
     * returns early for lack of addresses or configs. On failure it retries after 10 s by calling
     * itself, like initOpcuaServerNodes.
     */
    public void initWebsocketClientAndSubscribe(RecordSet rs){
        try{
            //Websocket的初始化
            OpcuaConstant.USE_WEBSOCKET = true;
            List<String> AllWsAddress = (List) rs.getMeta().get("iiot_thing_entity").call("getAllWebsocketAddress");
            if(CollectionUtils.isEmpty(AllWsAddress)){
                logger.error("opcua数据转发initWebsocketClientAndSubscribe：getAllWebsocketAddress未找到任何实体的Websocket地址");
                return;
            }
            logger.info("OPCUA服务-->getAllWebsocketAddress需要建立Websocket连接的地址列表：{}", JSON.toJSONString(AllWsAddress, true));
            RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
            Filter forwardFilter = Filter.equal("is_enable", "1");
            Filter forwardConfigWorkingDataFilter = Filter.AND(new Filter[]{Filter.equal("is_enable", "1"), Filter.equal("event_mode", "working_data")});
            Map<String, Map<String, Set<String>>> forward2EntityProperties = (Map)forwardConfigRs.call("getForwardId2EntityProperty", forwardFilter, forwardConfigWorkingDataFilter);
            Filter forwardConfigAlarmFilter = Filter.AND(new Filter[]{Filter.equal("is_enable", "1"), Filter.equal("event_mode", "alarm")});
            Map<String, Set<String>> forward2AlarmEntityIds = (Map)forwardConfigRs.call("getForwardId2EntityIds", forwardFilter, forwardConfigAlarmFilter);
            // Stops only when both the working-data and the alarm maps are empty; if either has
            // content, clients are still created.
            if(MapUtils.isEmpty(forward2EntityProperties) && MapUtils.isEmpty(forward2AlarmEntityIds)){
                return;
            }

            String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for(String ip : AllWsAddress){
                // Item1 is the success flag, item2 the host and item3 the port; addresses that do
                // not resolve are skipped.
                Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                if(!resolevIpResult.getItem1()){continue;}
                String ipAddress = resolevIpResult.getItem2();
                Integer portNumber = resolevIpResult.getItem3();
                logger.info("OPCUA服务-->开始建立websocket连接：" + ip);
                // The client id joins the app name and the raw address string, e.g. app x and
                // address h:9000 give x_h:9000. The processor callbacks can use this id to look up
                // the subscription maps.
                String clientId = appName + "_" + ip;
                // A client counts as already connected only when the working-data map holds its
                // id.
                if(WebSocketSubscribe.clientId2EntityIds.containsKey(clientId)){
                    logger.warn("OPCUA服务-->Websocket客户端{}已存在订阅缓存，说明已建立连接，无需重复建立连接", clientId);
                    continue;
                }
                Map<String, Object> args = new HashMap<>();
                args.put("flag", appName);
                args.put("ip", ipAddress);
                args.put("port", portNumber);
                args.put("protocol_type", "ws");
                args.put("route", "/ws");
                args.put("clientId", clientId);
                args.put("reconnectTime", 5000L);
                args.put("thread_num", 5);
                Map<String, String> callMap = getCallMap();
                args.put("callBackMap", callMap);
                // The subscription cache is filled before the connection task is submitted, so it
                // is in place before the client task starts.
                InitWebsocketCache(forward2EntityProperties, clientId, forward2AlarmEntityIds);
                logger.info("提交初始化ws客户端任务，ip：{},port:{}", ip, portNumber);
                // The actual connection is made asynchronously by net_manager; the args ask for a
                // reconnect every 5000 ms and 5 threads.
                task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {
                    {
                        this.put("jobRank", 1);
                    }
                }, args);
            }
        }catch (Exception e){
            logger.error("initWebsocketClientAndSubscribe初始化失败,需等待接入与建模APP正常启动,10秒后重试：", e);
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            this.initWebsocketClientAndSubscribe(rs);
        }
    }

    /**
     * Merges the property sets of all forward configs per entity. For example, f1 {e1:{p1}} and f2
     * {e1:{p2}, e2:{p3}} give {e1:{p1,p2}, e2:{p3}}. The first set for each entity is copied, so
     * the source map's sets are not changed. The merged map replaces any earlier entry for this
     * client, while alarm entity ids are unioned into the client's existing set.
     */
    private static void InitWebsocketCache(Map<String, Map<String, Set<String>>> forward2EntityProperties, String clientId, Map<String, Set<String>> forward2AlarmEntityIds) {
        Collection<Map<String, Set<String>>> tempCollection = forward2EntityProperties.values();
        Map<String, Set<String>> entity2Properties = new HashMap<>();
        for(Map<String, Set<String>> map : tempCollection){
            for(Map.Entry<String, Set<String>> entry : map.entrySet()){
                String entityId = entry.getKey();
                Set<String> properties = entry.getValue();
                if(entity2Properties.containsKey(entityId)){
                    Set<String> existingProperties = entity2Properties.get(entityId);
                    existingProperties.addAll(properties);
                }else{
                    entity2Properties.put(entityId, new HashSet<>(properties));
                }
            }
        }
        if(MapUtils.isNotEmpty(entity2Properties)){
            WebSocketSubscribe.clientId2EntityIds.put(clientId, entity2Properties);
        }
        Collection<Set<String>> alarmEntitySets = forward2AlarmEntityIds.values();
        Set<String> alarmEntityIds = new HashSet<>();
        for(Set<String> entitySet : alarmEntitySets){alarmEntityIds.addAll(entitySet);}
        if(CollectionUtils.isNotEmpty(alarmEntityIds)){
            if(!WebSocketAlarmSubscribe.clientId2EntityIds.containsKey(clientId)){WebSocketAlarmSubscribe.clientId2EntityIds.put(clientId, new HashSet<>());}
            WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId).addAll(alarmEntityIds);
        }
    }

    /**
     * Routes the receive, connect and disconnect events of every client to onReceive,
     * onClientConnected and onClientDisconnected on the websocket processor model.
     */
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
     * Logs the selfChecking report of each connected OPC UA server, looking at no more than 10
     * server rows per run. Errors are logged and the next scheduled run tries again.
     */
    public void selfCheck(RecordSet rs){
        try{
            logger.info("selfCheck开始执行");
            RecordSet forwardOpcuaRs = rs.getMeta().get("iiot_forward_opcua");
            List<Map<String, Object>> mapList = forwardOpcuaRs.search(null, Arrays.asList("is_connected", "name"), 10, 0, "");
            if(CollectionUtils.isEmpty(mapList)){
                logger.info("selfCheck没有找到启动的OPCUA服务");
                return;
            }

            for(Map<String, Object> map : mapList){
                // A null is_connected makes the unboxing throw; the outer catch logs it and this
                // run ends.
                Boolean isConnected = (Boolean)map.get("is_connected");
                if(!isConnected){
                    continue;
                }
                String id = (String)map.get("id");
                String name = (String)map.get("name");
                Map<String, Object> selfCheckingResult = (Map)forwardOpcuaRs.browse(id).call("selfChecking");
                // Servers that return an empty or null report produce no log lines.
                if(MapUtils.isNotEmpty(selfCheckingResult)){
                    logger.info("---------------begin");
                    logger.info("协议【{}】-{}检查结果：{}", name, id, JSON.toJSONString(selfCheckingResult, true));
                    logger.info("---------------end");
                }
            }
        }catch (Exception e){
            logger.error("selfCheck失败：", e);
        }
    }

    /**
     * Returns the local host name without its domain part, e.g. node1.plant.local gives node1. The
     * endIndex > 0 test keeps a name that starts with a dot unchanged, and the name UnknownHost is
     * returned when the local host cannot be resolved.
     */
    public static String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }
            return hostName;
        } catch (UnknownHostException e) {
            return "UnknownHost";
        }
    }

}
