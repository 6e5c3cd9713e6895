/*
 * Starts the API forwarding service and connects it to live data. startUp stores shared record-set
 * handles in DataServiceAPIConstant statics. It then sets up meta, the forward queue's thread
 * pool, the deployment mode and the replica name, reports status to the monitors, loads the
 * enabled forward configs and registers scheduler tasks; one of those tasks calls init on this
 * model. init turns the enabled working-data and alarm forward configs into a set of WebSocket
 * server addresses and starts one client per address through net_manager. For each client it
 * records which entities and properties to subscribe, in the static maps of WebSocketSubscribe and
 * WebSocketAlarmSubscribe.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model;

import com.lanrilor.iiot.apps.dataserviceapi.common.AppUtil;
import com.lanrilor.iiot.apps.dataserviceapi.common.CommonUtils;
import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.iiot.apps.dataserviceapi.common.IpHelper;
import com.lanrilor.iiot.apps.dataserviceapi.common.KeyLogUtils;
import com.lanrilor.iiot.apps.dataserviceapi.model.main.WebSocketAlarmSubscribe;
import com.lanrilor.iiot.apps.dataserviceapi.model.main.WebSocketSubscribe;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataservice_api_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "API转发服务启动模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Order matters here. The RS_* handles are assigned first because the catch block below logs
     * through RS_LOG. The monitor init call is outside every try, so if it fails, startUp ends
     * before anything else runs. The meta and thread-pool steps each have their own try, so a
     * failure in either is logged and startup goes on.
     */
    @MethodService(name = "startUp", description = "api转发服务启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        // 初始化所需要的rs
        DataServiceAPIConstant.RS_LOG = rs.getMeta().get("iiot_log_loki");
        DataServiceAPIConstant.RS_API_THIRD_CLIENT = rs.getMeta().get("iiot_forward_api_third_client");
        DataServiceAPIConstant.RS_API_CONFIG_CACHE = rs.getMeta().get("iiot_forwardconfig_api_cache");
        DataServiceAPIConstant.RS_API_PROCESSOR = rs.getMeta().get("iiot_api_datareport_processor");
        DataServiceAPIConstant.RS_ALARM_PROCESSOR = rs.getMeta().get("iiot_api_alarm_datareport_processor");
        rs.getMeta().get("iiot_dataservice_api_monitor").call("init");


        // 初始化meta
        try {
            CommonUtils.setMetaIfNull();
        } catch (Exception e) {
            logger.error("初始化meta异常", e);
        }
        // 初始化线程池
        try {
            rs.getMeta().get("iiot_api_forward_queue").call("initThreadPool");
        } catch (Exception e) {
            logger.error("初始化线程池异常", e);
        }
        try {
            // Falls back to SINGLE when engine.run.mode is not configured.
            DataServiceAPIConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            logger.info("API转发服务-->当前部署方式：{}", DataServiceAPIConstant.DEPLOYMENT);

            //给自己的机器上（即本引擎）起个名字
            DataServiceAPIConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // The host name is kept only when the mode contains distributed, ignoring case. For
            // example, SINGLE gives server, while Distributed keeps the host name.
            if(!DataServiceAPIConstant.DEPLOYMENT.toLowerCase().contains("distributed")){
                DataServiceAPIConstant.CURRENT_REPLICA_NAME = "server";
            }
            logger.info("API转发服务-->当前服务副本名称：{}", DataServiceAPIConstant.CURRENT_REPLICA_NAME);
            //记录启动情况
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_dataservice_api");
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus","iiot_dataservice_api","执行成功","");

            // 获取部署方式
            DataServiceAPIConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            logger.info("API转发服务-->当前部署方式：{}", DataServiceAPIConstant.DEPLOYMENT);

            // 初始化转发配置
            initForwardConfig(rs);
            // 定时任务
            RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
            // Registers a cyclic scheduler task under the id
            // iiot_api_dataservice_scheduler.forwardByCycle, which targets that model's
            // forwardByCycle and passes 1000 and no extra arguments.
            taskRs.call("cycle", "iiot_api_dataservice_scheduler.forwardByCycle",
                    "iiot_api_dataservice_scheduler", "forwardByCycle", 1000, null);


            //实时任务
            taskRs.call("realTimeTask", "iiot_dataservice_api_startup", "init", new HashMap<String, Object>() {
                {
                    // This real-time task, run with jobRank 1, calls init on this model, so the
                    // WebSocket setup and its retry loop run inside that task rather than directly
                    // in startUp.
                    put("jobRank", 1);
                }
            });

            //实时初始化第三方接口异步更新队列
            String channel = "iiot:queue:data:entity:all";
            // Starts iiot_api_entity_update_async.init as a real-time task whose only argument is
            // the channel name iiot:queue:data:entity:all.
            taskRs.call("realTimeTaskWithArgs", "iiot_api_entity_update_async", "init", null,Collections.singletonList(channel));

            //记录启动情况
            rs.getMeta().get("iiot_dataservice_api_monitor").call("updateStartupStatus", "执行成功", "");
        } catch (Exception e) {
            // Any failure from the deployment step onward is logged both locally and through
            // RS_LOG, and the startup status is still reported. An exception from that report is
            // caught and only logged.
            logger.error("API转发服务，启动事件异常：",e);
            KeyLogUtils.error(DataServiceAPIConstant.RS_LOG,"API转发服务-->启动事件异常："+e);
            try {
                rs.getMeta().get("iiot_dataservice_api_monitor").call("updateStartupStatus", "执行成功", "");
            } catch (Exception e1) {
                logger.error("API转发服务监控-->记录失败事件异常：",e1);
            }
        }
    }

    /**
     * Runs when the real-time task registered in startUp fires, and hands off to the WebSocket
     * setup.
     */
    public void init(RecordSet rs){
        initWebsocketClientAndSubscribe(rs);
    }

    /**
     * Asks the forward-config model to load only the configs whose is_enable equals 1.
     */
    private void initForwardConfig(RecordSet rs) {
        RecordSet forwardConfigRs = rs.getMeta().get("iiot_dataservice_forwardconfig_api");
        Filter forwardConfigFilter = Filter.equal("is_enable", "1");
        forwardConfigRs.call("initForwardConfig", forwardConfigFilter);
    }

    /**
     * Builds the subscription plan and starts the clients. Any exception inside, including one
     * from the remote calls, makes it sleep 10 seconds and call itself again, with no retry limit.
     * It therefore returns only after a full pass or an early return. An interruption during the
     * sleep is rethrown as a RuntimeException.
     */
    private void initWebsocketClientAndSubscribe(RecordSet rs) {
        try {
            // 初始化工况数据websocket客户端和订阅
            RecordSet forwardConfigRs = rs.getMeta().get("iiot_dataservice_forwardconfig_api");
            // forwardFilter selects the enabled configs, and the second filter narrows them to
            // working_data events dispatched as direct or valuechange. The result is read as
            // forward id, then entity id, then property ids.
            Filter forwardFilter = Filter.equal("is_enable", "1");
            //是否启用
            Filter forwardConfigWorkingDataFilter = Filter.AND(Filter.equal("is_enable", "1"),
                    Filter.equal("event_mode", "working_data"),
                    Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
    //正常数据
            Map<String, Map<String, Set<String>>> forward2EntityProperties=
                    (Map<String, Map<String, Set<String>>>)forwardConfigRs.call("getForwardId2EntityProperty", forwardFilter, forwardConfigWorkingDataFilter);
    //报警信息
    Filter forwardConfigAlarmFilter = Filter.AND(Filter.equal("is_enable", "1"),
            Filter.equal("event_mode", "alarm"),
            Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));

            // Alarm configs use the same filters with event_mode set to alarm, and the result is
            // read as forward id mapped to a set of entity ids.
            Map<String, Set<String>> forward2AlarmEntityIds =
                    (Map<String, Set<String>>)forwardConfigRs.call("getForwardId2EntityIds", forwardFilter, forwardConfigAlarmFilter);

            // Nothing is set up when neither lookup returns entries; MapUtils.isEmpty treats null
            // as empty.
            if(MapUtils.isEmpty(forward2EntityProperties) && MapUtils.isEmpty(forward2AlarmEntityIds)){
                return;
            }
            // Union of server addresses from both sources; one client start is attempted for each
            // entry.
            Set<String> finalServerIps = new HashSet<>();


            //添加正常数据中的ip地址和实体id的关系
            Map<String, List<String>> ip2EntityIdsWorkingData = new HashMap<>();
            if(MapUtils.isNotEmpty(forward2EntityProperties)){
                // Gathers every entity id across all forward configs. The LinkedHashSet drops
                // duplicates and keeps first-seen order, so {f1:{e1,e2}, f2:{e2,e3}} gives
                // [e1,e2,e3].
                List<Set<String>> entityIdList = forward2EntityProperties.values().stream().map(Map::keySet).collect(Collectors.toList());         //获取注册配置中的所有entityId
                Set<String> allEntityIds = entityIdList.stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));  //合并去重

                // Maps entity ids to WebSocket server addresses, giving each address with the
                // entity ids served there. A null or empty result only logs, and working data then
                // adds no address.
                ip2EntityIdsWorkingData = (Map<String, List<String>>) rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", allEntityIds, "websocket");
                if(MapUtils.isEmpty(ip2EntityIdsWorkingData)){
                    logger.info("API工况订阅失败，工况订阅失败，ip2EntityIds为空");
                } else {
                    Set<String> ipsByWorkingData = ip2EntityIdsWorkingData.keySet();

                    finalServerIps.addAll(ipsByWorkingData);
                }
            }


            //添加报警信息中的ip地址和实体id的关系
    Map<String, List<String>> ip2EntityIdsAlarm = null;
    if(forward2AlarmEntityIds!=null && forward2AlarmEntityIds.size()>0){
        Set<String> allEntityIds = forward2AlarmEntityIds.values().stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));  //合并去重
        // 只配置了"all"时，订阅所有websocket服务
        if(allEntityIds.size()==1 && allEntityIds.contains("all")){
            Map<String,String> allServices = (Map<String, String>) rs.getMeta().get("iiot_thing_entity").call("getAllIpAddress","websocket");
            ip2EntityIdsAlarm = new HashMap<>();
            List<String> allEntityIdsList = new ArrayList<>();
            allEntityIdsList.addAll(allEntityIds);
            // If no services come back, the map stays empty and the branch below logs the alarm
            // subscription failure.
            if(allServices!=null && allServices.size()>0){
                for(String key:allServices.keySet()){
                    String ip = allServices.get(key);
                    ip2EntityIdsAlarm.put(ip,allEntityIdsList);
                }
            }
        } else {
            ip2EntityIdsAlarm = (Map<String, List<String>>) rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", allEntityIds, "websocket");
        }

        if(MapUtils.isEmpty(ip2EntityIdsAlarm)){
            logger.info("API报警订阅失败，ip2EntityIdsAlarm为空");
        } else {
            Set<String> ipsByAlarm = ip2EntityIdsAlarm.keySet();

            finalServerIps.addAll(ipsByAlarm);
        }
}


            //如果发现这两个都是空的，就不初始化
            if(finalServerIps.size()==0){
                logger.error("API转发服务，没有需要订阅的报警和工况信息");
                return;
            }

            String appName = DataServiceAPIConstant.CURRENT_APP_NAME;

            // 1.连接主服务端
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");

            for(String ip:finalServerIps){
                // Addresses that resolveIp rejects (item1 false) are skipped without logging, so
                // no client starts for them and neither subscription map gets an entry. For
                // accepted ones, item2 and item3 are the host and port passed on.
                Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                if (resolevIpResult.getItem1()) {
                    String ipAddress = resolevIpResult.getItem2();
                    Integer portNumber = resolevIpResult.getItem3();

                    logger.info("api转发服务-->开始建立websocket连接："+ip);
                    Map<String, Object> args = new HashMap<>();
                    args.put("flag", appName);
                    args.put("ip", ipAddress);
                    args.put("port", portNumber);
                    args.put("protocol_type", "ws");
                    args.put("route", "/ws");
                    // clientId is the unresolved address string. It is the same key used for both
                    // subscription maps below, so the three must stay in step.
                    args.put("clientId", ip);
                    args.put("reconnectTime", 5000L);
                    args.put("thread_num", 5);
                    //里面已经包含了处理监听逻辑
                    Map<String, String> callMap = getCallMap();
                    args.put("callBackMap", callMap);
                    logger.info("提交初始化ws客户端任务，ip：{},port:{}", ip,portNumber);
                    // Each client is started as its own real-time task on
                    // net_manager.startWebSocketClient2Agg with jobRank 1. The subscription maps
                    // for it are filled only after this submission.
                    task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>(){
                        {
                            put("jobRank", 1);
                        }
                    }, args);
                    //存放到map中，用于真正emit的时候进行转换
                    if(ip2EntityIdsWorkingData!=null && ip2EntityIdsWorkingData.containsKey(ip)){
                        Map<String, Set<String>> entity2Properties = new HashMap<>();
                        for(Map.Entry<String,List<String>> entry : ip2EntityIdsWorkingData.entrySet()){
                            String tIp = entry.getKey();
                            if(!tIp.equals(ip)){
                                continue;
                            }
                            List<String> entityIds = entry.getValue();
                            for(String entityId : entityIds){
                                Set<String> properties = getUnionPropertyByEntityId(forward2EntityProperties,entityId);
                                entity2Properties.put(entityId,properties);
                            }
                        }

                        //按照clientId，把需要订阅的entityId和property放进去，初始化订阅
                        WebSocketSubscribe.clientId2EntityIds.put(ip, entity2Properties);
                    }


                    // Alarm entity ids go into a per-client set that is created on first use, so
                    // repeated runs merge with earlier ids instead of replacing them.
                    if(ip2EntityIdsAlarm!=null && ip2EntityIdsAlarm.containsKey(ip)){
                        List<String> entityIds = ip2EntityIdsAlarm.get(ip);
                        if(!WebSocketAlarmSubscribe.clientId2EntityIds.containsKey(ip)){
                            WebSocketAlarmSubscribe.clientId2EntityIds.put(ip, new HashSet<>());
                        }
                        WebSocketAlarmSubscribe.clientId2EntityIds.get(ip).addAll(entityIds);
                    }
                }
            }
        } catch (Exception e) {
            //失败后等待10秒重试
            logger.error("initWebsocketClientAndSubscribe初始化失败,需等待接入与建模APP正常启动,10秒后重试：",e);
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            initWebsocketClientAndSubscribe(rs);
        }


    }

    //回调配置，用于处理监听到消息的回调
    private Map<String, String> getCallMap() {
        // A new map is built on each call. The receive, connect and disconnect callbacks all name
        // the same processor model, each with its own service method.
        Map<String, String> callMap = new HashMap<>();
        callMap.put("receive_callback_model","iiot_api_dataservice_websocket_processor");    //接受消息的时候，直接调用onReceive
        callMap.put("receive_callback_service","onReceive");
        callMap.put("connected_callback_model","iiot_api_dataservice_websocket_processor");
        callMap.put("connected_callback_service","onClientConnected");
        callMap.put("disconnected_callback_model","iiot_api_dataservice_websocket_processor");
        callMap.put("disconnected_callback_service","onClientDisconnected");
        return callMap;
    }

    //使用forward2EntityProperties和tEntityId，获取所有转发配置下该实体的属性并集，用来确定订阅的属性
    private Set<String> getUnionPropertyByEntityId(Map<String, Map<String, Set<String>>> forward2EntityProperties, String tEntityId) {
        // Scans every forward config's entity map and merges the property sets of the matching
        // entries. For example, f1:{e1:{p1,p2}} and f2:{e1:{p2,p3}} give {p1,p2,p3} for e1, and an
        // id found nowhere gives an empty set.
        Set<String> properties = new HashSet<>();
        //先找forward，再查询内部的实体
        for(Map<String,Set<String>> item: forward2EntityProperties.values()){
            for(Map.Entry<String,Set<String>> entry: item.entrySet()){
                String entityId = entry.getKey();
                Set<String> propertyIds = entry.getValue();
                if(entityId.equals(tEntityId)){
                    properties.addAll(propertyIds);
                }
            }
        }
        return properties;
    }
}
