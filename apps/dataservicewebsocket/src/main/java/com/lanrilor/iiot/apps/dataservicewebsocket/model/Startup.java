/*
 * Brings up the websocket forwarding service. startUp caches shared model handles in static fields
 * and narrows rs to one fixed record. It then resolves the deployment mode and replica name and
 * starts the forward receiver. Next it asynchronously starts the websocket server and its path
 * callbacks, then polls the record's session id to report whether a server session came up. stop
 * later uses that same id to close the channel.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model;

import com.lanrilor.iiot.apps.dataservicewebsocket.common.AppUtil;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.DataServiceWebsocketConstant;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.DataServiceWebsocketConstant.Rs;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataservice_websocket_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "Websocket转发服务启动模型")
public class Startup extends BaseModel {

    /**
     * Session id of the websocket server channel. startUp polls it, and stopWebSocket uses it to
     * browse the channel to exit, so a blank value means no session.
     */
    @Property(displayName = "websocket服务端会话ID")
    private String websocket_server_session_id;

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    
    /**
     * 启动服务
     * @param rs
     */
    @MethodService(name = "startUp", description = "Websocket转发服务启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {

        // 初始化全局变量
        Rs.RS_CONFIG = rs.getMeta().get("iiot_system_configuration");
        // generateSystemConfiguration, the task registration and stopWebSocket all read these
        // static handles, so they are assigned before any of those steps.
        Rs.RS_CHANNEL = rs.getMeta().get("netty_channel");
        Rs.RS_SUBSCRIBE = rs.getMeta().get("iiot_dataservice_websocket_subscribe");
        Rs.RS_TAG = rs.getMeta().get("iiot_thing_entity_tagvalue");
        Rs.RS_FORWARDCONFIG_CACHE = rs.getMeta().get("iiot_forwardconfig_cache");
        Rs.RS_WEBSOCKET_SERVER_HANDLER = rs.getMeta().get("websocket_server_handler");
        Rs.RS_TASK = rs.getMeta().get("iiot_task_scheduler");

        // Narrows rs to the record with id dataservice_websocket, creating it when the model holds
        // no records, so later getStr reads that record's session id.
        if (rs.count(null) == 0) {
            rs = rs.create(new HashMap<String, Object>() {
                {
                    put("id", "dataservice_websocket");
                }
            });
        } else {
            rs = rs.browse("dataservice_websocket");
        }
        // The mode check is a case-insensitive substring test, so DISTRIBUTED or k8s-distributed
        // both count as distributed, while the default SINGLE does not.
        DataServiceWebsocketConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        logger.info("websocket转发服务-->当前部署方式：{}", DataServiceWebsocketConstant.DEPLOYMENT);
        DataServiceWebsocketConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();// 当前节点主机名
        if(!DataServiceWebsocketConstant.DEPLOYMENT.toLowerCase().contains("distributed")){// 非分布式部署时副本名固定为server
            DataServiceWebsocketConstant.CURRENT_REPLICA_NAME = "server";
        }
        // Order matters: generateSystemConfiguration reads DEPLOYMENT and CURRENT_REPLICA_NAME,
        // and in distributed mode it can throw before the receiver or server is started.
        generateSystemConfiguration(rs);
        initForwardReceiver(rs);
        // Server start and callback registration run asynchronously, so this method does not wait
        // on them; the loop below is the only check on whether a session appeared.
        rs.callAsync("initWebSocket");
        rs.callAsync("initWebSocketPathCallback");


        // Hands the scheduler the path-callback sync model, the name init and a one-element list
        // holding the queue key iiot:queue:data:ws_path_callback.
        Rs.RS_TASK.call("realTimeTaskWithArgs",
                "iiot_websocket_path_callback_datasync",
                "init",
                null,
                Collections.singletonList("iiot:queue:data:ws_path_callback")
        );

        //检查websocket会话是否建立
        boolean isInitSuccess = false;
        // Stepping by 2 gives ten iterations (i = 0, 2, …, 18), each sleeping 2 s, so the session
        // id is awaited for up to about 20 s. An interrupt aborts startup with a RuntimeException.
        for (int i = 0; i < 20; i+=2) {
            try {
                Thread.sleep(2000);
            }catch (InterruptedException e){
                throw new RuntimeException(e);
            }
            String websocket_server_session_id = rs.getStr("websocket_server_session_id");
            if (StringUtils.isNotBlank(websocket_server_session_id) ) {
                isInitSuccess = true;
                break;
            }
        }
        // A timeout only logs an error; startUp still returns normally.
        if(isInitSuccess){
            logger.info("Websocket转发服务-->初始化websocket通讯服务完成");
        }else{
            logger.error("Websocket转发服务-->初始化通讯服务失败，无法处理上报的数据");
        }
    }

    /**
     * Registers the websocket receiver type with the message processor model and its execute
     * method, then starts it through the same factory.
     */
    private void initForwardReceiver(RecordSet rs){
        rs.getMeta().get("iiot_dataforward_receiver_factory").call(
                "initReceiver", "websocket","iiot_dataservice_websocket_message_processor", "execute");

        startForwardReceiver(rs);
    }

    private void startForwardReceiver(RecordSet rs){
        rs.getMeta().get("iiot_dataforward_receiver_factory").call("startCurrentReceiver", "websocket");
    }

    /**
     * 停止服务
     * @param rs
     * @throws InterruptedException
     */
    public void stop(RecordSet rs) throws InterruptedException {
        logger.info("Websocket转发服务-->正在执行stop服务");
        rs = rs.browse("dataservice_websocket");

        this.stopWebSocket(rs);

        logger.info("Websocket转发服务-->执行stop服务完成");
    }

    /**
     * 初始化websocket服务
     * @param rs
     */
    public void initWebSocket(RecordSet rs){
        // Reads settings inside a fresh Meta bound to the thread context. The finally block closes
        // it and clears the context even if a lookup throws, so a failure leaves any values read
        // so far and the initial defaults for the rest.
        Meta meta = rs.getMeta().createNewMeta();
        String ip = "127.0.0.1";
        int port = 8888;
        String protocol_type = "", route = "";
        int threadNum = 2;
        try{
            BaseContextHandler.setMeta(meta);
            String portStr = (String) meta.get("iiot_system_configuration").call("getByKey","websocket_server.port");
            // The port is replaced only when the string parses as a number; a missing or
            // non-numeric value keeps 8888.
            if(NumberUtils.isCreatable(portStr)){
                port = NumberUtils.toInt(portStr);
            }
            protocol_type = (String) meta.get("iiot_system_configuration").call("getByKeyOrDefault","websocket_server.protocol_type","ws");
            // Any value other than exactly wss, including WSS or a blank value, falls back to ws.
            if(!Objects.equals(protocol_type,"wss")){
                protocol_type = "ws";
            }
            route = (String) meta.get("iiot_system_configuration").call("getByKeyOrDefault","websocket_server.route","/ws");
            // Normalises the route, so data becomes /data.
            if(!route.startsWith("/")){
                route = "/"+route;
            }
            String threadNumStr = (String) meta.get("iiot_system_configuration").call("getByKeyOrDefault","websocket_server.thread_num","2");
            if(NumberUtils.isCreatable(threadNumStr)){
                threadNum = NumberUtils.toInt(threadNumStr);
            }
        }catch (Exception e){
            logger.error("初始化websocket服务异常",e);
        }finally {
            if(meta != null){
                meta.close();
            }
            BaseContextHandler.remove();
        }

        // 设置websocket服务路由
        rs.getMeta().get("net_manager").call("setWebSocketServerRoute",route);

        rs.getMeta().get("net_manager").call("startWebSocketServer", DataServiceWebsocketConstant.CURRENT_APP_NAME, ip,port,protocol_type,route, threadNum);
    }

    /**
     * 初始化websocket服务路径回调
     * 为规则引擎节点的每个websocket路径注册回调
     * @param rs
     */
    public void initWebSocketPathCallback(RecordSet rs){
        // Each rule-engine websocket path gets a callback to wsReceive on iiot_ruleengine_node. A
        // failure is logged and not rethrown, so the caller never sees it.
        try{
            List<String> pathList = (List<String>) rs.getMeta().get("iiot_ruleengine_node")
                    .call("getWebSocketInPathList");
            if(CollectionUtils.isNotEmpty(pathList)){
                for(String path : pathList){
                    rs.getMeta().get("net_manager").call(
                            "addWebSocketRouteCallBack", path, "iiot_ruleengine_node", "wsReceive");
                }
            }
        }catch (Exception e){
            logger.error("初始化websocket服务路径回调异常",e);
        }
    }

    /**
     * 停止websocket服务
     * @param rs
     */
    public void stopWebSocket(RecordSet rs){
        // Does nothing when no session was recorded; otherwise it browses the channel with that id
        // and tells it to exit.
        String websocket_server_session_id = rs.getStr("websocket_server_session_id");
        if (StringUtils.isNotBlank(websocket_server_session_id) ) {
            Rs.RS_CHANNEL.browse(websocket_server_session_id).call("exit");
            logger.info("dataservice_websocket startup-->websocket_server会话退出完成");

        }
    }

    /**
     * In distributed mode, builds the key serviceName.replicaName.websocket, for example
     * svc.node1.websocket. It creates a configuration entry with value 30000 in category
     * iiot_dataservice_websocket only if that key has no value yet, so restarts do not add it
     * again.
     */
    private void generateSystemConfiguration(RecordSet rs) {
        if (DataServiceWebsocketConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            getReplicaNum(DataServiceWebsocketConstant.CURRENT_REPLICA_NAME);
            try {
                DataServiceWebsocketConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");// 当前服务名称
                logger.info("当前服务名称：{}", DataServiceWebsocketConstant.CURRENT_SERVICE_NAME);
                String websocketKey = DataServiceWebsocketConstant.CURRENT_SERVICE_NAME + "." + DataServiceWebsocketConstant.CURRENT_REPLICA_NAME+".websocket";
                String websocketUrl = (String)DataServiceWebsocketConstant.Rs.RS_CONFIG.call("getByKey", websocketKey);
                if(StringUtils.isBlank(websocketUrl)){
                    Rs.RS_CONFIG.create(new HashMap<String, Object>() {
                        {
                            put("category", "iiot_dataservice_websocket");
                            put("level", "20");
                            put("key", websocketKey);
                            put("value", "30000");
                            put("description", "副本" + DataServiceWebsocketConstant.CURRENT_REPLICA_NAME + "向外暴露的websocket地址，请根据实际情况配置");
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure, including the ApiProxy lookup, is rethrown as AppException, which
                // aborts startUp before the receiver and server start.
                throw new AppException("当前配置为分布式部署，请安装分布式适配应用apiadapt");
            }
        }
    }

    /**
     * Collects every digit of the name in order and left-pads a lone digit with 0. For example,
     * node3 gives 03, node12 gives 12, a1b2 gives 12, and a name without digits gives an empty
     * string.
     */
    private String getReplicaNum(String replicaName) {
        StringBuilder result = new StringBuilder();
        String regex = "\\d";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(replicaName);
        int count = 0;
        while (matcher.find()) {
            result.append(matcher.group());
            count++;
        }
        if (count == 1) {
            return result.insert(0, "0").toString();
        }
        return result.toString();
    }
}
