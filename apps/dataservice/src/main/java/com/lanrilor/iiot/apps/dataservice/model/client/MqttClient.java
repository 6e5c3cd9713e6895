/*
 * Keeps one MQTT client connection per forward protocol and publishes forwarding messages through
 * it, with records of this model marking which forward protocols already have a client started.
 * send, sendMessage and sendMessageByForwardId look the client up by forward_id and call
 * startMqttClient if it is missing. startMqttClient asks the net_manager model, through the task
 * scheduler, to connect, and polls for the session. Messages go out through the sessions' publish
 * call. When send finds no session, the message may be queued in a Redis list for that forward
 * config. exitClient closes the channel and removes the marker record.
 */
package com.lanrilor.iiot.apps.dataservice.model.client;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.enums.MqttVersionEnums;
import com.lanrilor.iiot.apps.dataservice.common.message.CacheSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.MQTTSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.SendMsg;
import com.lanrilor.iiot.apps.dataservice.model.forward.MqttForward;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forward_client_mqtt",parent ="iiot_forward_client", displayName = "Mqtt客户端", type = SDK.Model.ModelType.Data)
public class MqttClient extends Model {
    /**
     * Non-stored properties that give the protocol type key and display name to the parent forward
     * client model.
     */
    static  Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("mqtt");
    static  Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("MQTT");
    private static final Logger logger = LoggerFactory.getLogger(MqttClient.class);

    /**
     * Returns true only when at least one session was found and published to; otherwise the
     * message goes to addRedisCacheMsg and the result is false.
     */
    public  boolean send(RecordSet rs, Object msg) throws InterruptedException {
        MQTTSendMsg mqttMsg = (MQTTSendMsg)msg;
        //根据forward_model的id找到映射编号为forward_client的实体
        RecordSet forwardClientRs = rs.find(Filter.equal("forward_id",mqttMsg.ForwardId),1,0,"");
        // Set only when this call started the client, so only a new connection gets the extra
        // polling below; an existing client with no session fails after a single lookup.
        boolean createClient = false;
        if(Objects.isNull(forwardClientRs) || !forwardClientRs.any()){
            // startMqttClient takes the same monitor again, which Java allows because the lock is
            // reentrant; its polling for up to about 5 s happens while this lock is held.
            synchronized (this){
                logger.info("转发服务-->开启MQTT客户端连接："+mqttMsg.ForwardId);
                this.startMqttClient(rs,mqttMsg.ForwardId);
                createClient = true;
            }

        }

        // The flag must be built exactly as in startMqttClient, "<app name>_<forward id>", or the
        // session lookup misses the channel that was opened.
        String flag = DataServiceConstant.CURRENT_APP_NAME +"_"+mqttMsg.ForwardId;
        RecordSet sessions = (RecordSet)rs.getMeta().get("net_manager").call("findClientSession","netty_channel",flag,mqttMsg.ClientId);
        // 如果是新创建的则等待5s，获取channel
        if(createClient && (Objects.isNull(sessions) || !sessions.any())){
            // Polls at most 5 times, 1 s apart, so a new client adds up to about 5 s more after
            // the wait inside startMqttClient.
            for(int currentTime = 0; currentTime < 5; currentTime++){
                sessions = (RecordSet)rs.getMeta().get("net_manager").call("findClientSession","netty_channel",flag,mqttMsg.ClientId);
               if(Objects.nonNull(sessions) && sessions.any()){
                   break;
               }
               Thread.sleep(1000);
            }
        }
        if (sessions == null || !sessions.any()) {
            this.addRedisCacheMsg(rs, mqttMsg);
            String errMsg = "MQTT未找到client_id为【"+mqttMsg.ClientId+"】的会话连接信息";
            logger.warn(errMsg);
            return false;
        }
        sendMqttMsgBySessions(sessions, mqttMsg);
        return true;
    }

    /**
     * Publishes every message of the batch on every session, so 2 sessions and 3 messages make 6
     * publish calls; the success counter is incremented once per call, not once per message.
     */
    private void sendMqttMsgBySessions(RecordSet sessions, MQTTSendMsg mqttMsg) {
        if (sessions == null || !sessions.any()) {
            return;
        }
        for(RecordSet session : sessions){
            for (String sendMsg : mqttMsg.SendMessage) {
                session.call("publish", sendMsg.getBytes(StandardCharsets.UTF_8),mqttMsg.Topic, mqttMsg.PublishQosLevel, mqttMsg.Retain);
            }
        }
        // 累加转发成功的统计数据
        if (mqttMsg.ForwardConfigId != null) {
            RecordSet configCacheRs = sessions.getMeta().get("iiot_forwardconfig_cache");
            configCacheRs.call("incrStatSuccessTotal", mqttMsg.ForwardConfigId);
        }
    }

    /**
     * Queues a message that could not be sent, but only when it carries a forward config id and
     * that config's cache record has is_cache true and a cache_time.
     */
    private void addRedisCacheMsg(RecordSet rs, SendMsg sendMsg) {
        if (StringUtils.isBlank(sendMsg.ForwardConfigId)) {
            return;
        }
        logger.debug("消息缓存进redis:{}", sendMsg);
        RecordSet cache_rs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id",sendMsg.ForwardConfigId),0,0,"");
        if (cache_rs == null || !cache_rs.any()) {
            return;
        }
        Boolean isCache = cache_rs.getBoolean("is_cache");
        if (isCache != null && isCache) {
            Long cacheTime = cache_rs.getLong("cache_time");
            if(cacheTime == null){
                return;
            }
            // cache_time is read as minutes: for example 30 gives 1800 s, and the expiry stored
            // with the message is now plus 1,800,000 ms.
            Long cacheTimeSeconds = cacheTime * 60;
            // 计算本条消息在redis中的过期时间
            Long expireTime = System.currentTimeMillis() + cacheTimeSeconds * 1000;
            CacheSendMsg cacheSendMsg = new CacheSendMsg(expireTime, sendMsg);
            // rpush is given an array with one JSON-serialized CacheSendMsg, so each failed send
            // appends exactly one entry to the tail of the list.
            String[] cacheMsgList = new String[1];
            cacheMsgList[0] = JSON.toJSONString(cacheSendMsg);
            RecordSet redis = rs.getMeta().get("redis_utils");
            // 数据格式化
            String redisKey = String.format("iiot:data:dataservice:cache:%s", sendMsg.ForwardConfigId);
            // The rpush result is used as the list length after the push.
            Long currCacheCount = (Long) redis.call("rpush",redisKey,cacheMsgList);
            // 控制缓存消息的大小 默认 10w条
            Integer cacheCountConfig = ConfigUtils.getInt("iiot_dataservice.cache", 100000);
            // Trims from the head, so the oldest entries go first: with a limit of 100000 and a
            // length of 100005, lpop removes 5 and the newest 100000 stay.
            if (currCacheCount > cacheCountConfig) {
                // 如果 List 中的元素数量小于或等于 <count>，此命令将删除整个列表产生结果。
                redis.call("lpop",redisKey, (currCacheCount - cacheCountConfig));
            }
            // 更新过期时间
            redis.call("expire",redisKey,cacheTimeSeconds);
        }
    }

    /**
     * Returns without doing anything if a client record for the forward id already exists. On any
     * exception it deletes the record only if this call created it, so a record made by another
     * caller is kept.
     */
    public void startMqttClient(RecordSet rs,String forwardId) {
        boolean clientCreated = false;
        try {
            // The check and the record's write are one step under the lock that send takes: a
            // subscribe config's init and a rule's subscription may start the client at once, and
            // a second client with the same id would make the broker drop the first in turn.
            synchronized (this) {
                List<Map<String, Object>> checkExists = rs.search(Filter.equal("forward_id", forwardId),
                        Collections.singletonList("id"), 1, 0, "");
                if(!(Objects.isNull(checkExists) || checkExists.isEmpty())){
                    return;
                }
                rs.create(new HashMap<String,Object>(){
                    {
                        put("forward_id",forwardId);
                    }
                });
                clientCreated = true;
            }
            // Reads the full forward protocol row; if none exists, get(0) throws and the catch
            // below removes the record just created.
            List<Map<String,Object>> search_result = rs.getMeta().get("iiot_forward_mqtt").search(Filter.equal("id",forwardId),Arrays.asList("*"),1,0,"");
            Map<String,Object> forward_map = search_result.get(0);
            String ip = (String)forward_map.get("ip");
            // The port may be stored as text or as a number; any other type, null included, leaves
            // it at 0.
            Integer port = 0;
            if(forward_map.get("port") instanceof String){
                port = Integer.parseInt((String)forward_map.get("port"));
            }else if(forward_map.get("port") instanceof Integer){
                port = (Integer) forward_map.get("port");
            }
            String client_id = (String) forward_map.get("client_id");
            String account = StringUtils.isNotBlank((String) forward_map.get("account")) ? (String)forward_map.get("account") : "";
            String password = StringUtils.isNotBlank((String) forward_map.get("password")) ? (String)forward_map.get("password") : "";
            // These casts only succeed when the stored types are Long and Integer. A null
            // reconnect_interval makes longValue() throw further down, which also ends in the
            // catch and rollback.
            Long cache_time = (Long) forward_map.get("cache_time");
            Integer reconnect_interval = 0;
            if(forward_map.get("reconnect_interval") instanceof String){
                reconnect_interval = Integer.parseInt((String)forward_map.get("reconnect_interval"));
            }else{
                reconnect_interval = (Integer) forward_map.get("reconnect_interval");
            }
            // Debug mode adds the prefix before the replica suffix, so "gw01" becomes
            // "debug_gw01_<replica>". getFinalClientId builds the id in the same order, and
            // callers use it to find this client's session.
            if("true".equals(ConfigUtils.get("isdebug"))) {
                client_id = "debug_"+client_id;
            }
            if("distributed".equals(DataServiceConstant.DEPLOYMENT) || "docker-distributed".equals(DataServiceConstant.DEPLOYMENT)){
                client_id = client_id + "_" + DataServiceConstant.CURRENT_REPLICA_NAME;
            }
            //建立mqtt连接
            RecordSet netManager = rs.getMeta().get("net_manager");
            String flag = DataServiceConstant.CURRENT_APP_NAME +"_"+forwardId;

            Map<String, Object> args = new HashMap<>();
            args.put("flag", flag);
            args.put("ip", ip);
            args.put("port", port);
            args.put("protocol_type", "mqtt");
            args.put("clientId", client_id);
            args.put("userName", account);
            args.put("password", password);
            args.put("cacheTime", cache_time);
            args.put("reconnectTime", reconnect_interval.longValue());

            String mqttVersion = (String) forward_map.get("mqtt_version");
            // Only a version string equal to the MQTT5_0 enum value selects the MQTT 5 start task;
            // a blank or any other value uses startMqttClient1.
            if (StringUtils.isNotBlank(mqttVersion) && MqttVersionEnums.MQTT5_0.getVersion().equals(mqttVersion)) {
                rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs","net_manager","startMqtt5Client1",null,args);
            } else {
                rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs","net_manager","startMqttClient1",null,args);
            }
            // The connection is started asynchronously, so this polls up to 5 times, 1 s apart.
            // The method returns whether or not a session appeared, and a timeout does not remove
            // the record.
            for(int currentTime=0; currentTime < 5; currentTime++){
                RecordSet sessions = (RecordSet)netManager.call("findClientSession","netty_channel",flag,client_id);
                if(Objects.nonNull(sessions) && sessions.any()){
                    break;
                }
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            logger.error("转发服务-->mqtt客户端初始化失败"+e.getMessage());
            if (clientCreated) {
                RecordSet clientRs = rs.find(Filter.equal("forward_id",forwardId),1,0,"");
                if (!Objects.isNull(clientRs) && clientRs.any()) {
                    clientRs.delete();
                }
            }
        }
    }

    /**
     * 转发协议的mqtt客户端未启动时启动
     */
    public void startMqttClientIfNotStart(RecordSet rs, String forwardId) {
        startMqttClient(rs, forwardId);
    }

    /**
     * 客户端实际使用的客户端ID：调试模式加前缀 debug_，分布式部署加副本名称后缀
     */
    public String getFinalClientId(RecordSet rs, String clientId) {
        String finalClientId = clientId;
        if ("true".equals(ConfigUtils.get("isdebug"))) {
            finalClientId = "debug_" + finalClientId;
        }
        if (StringUtils.isBlank(DataServiceConstant.DEPLOYMENT)) {
            rs.getMeta().get("iiot_dataservice_startup").call("initData");
        }
        if ("distributed".equals(DataServiceConstant.DEPLOYMENT) || "docker-distributed".equals(DataServiceConstant.DEPLOYMENT)) {
            finalClientId = finalClientId + "_" + DataServiceConstant.CURRENT_REPLICA_NAME;
        }
        return finalClientId;
    }

    /**
     * Closes the channel if one is found and deletes the client record even when none is, so the
     * next send starts a fresh client.
     */
    public  void exitClient(RecordSet rs, String forwardId) {
        RecordSet forwardModelRs = rs.getMeta().get("iiot_forward_mqtt");
        List<Map<String, Object>> forwardMapList = forwardModelRs.search(Filter.equal("id",forwardId),Arrays.asList("client_id"), 1, 0, "");
        if ((Objects.isNull(forwardMapList) || forwardMapList.isEmpty())) {
            logger.error("转发服务-->找不到mqtt协议信息（{}）", forwardId);
            return;
        }
        Map<String, Object> forwardMap = forwardMapList.get(0);

        RecordSet netManager = rs.getMeta().get("net_manager");
        String client_id = (String) forwardMap.get("client_id");
        // The replica suffix is appended before the debug prefix here, which is the reverse of the
        // order in startMqttClient and getFinalClientId.
        if("distributed".equals(DataServiceConstant.DEPLOYMENT) || "docker-distributed".equals(DataServiceConstant.DEPLOYMENT)){
            client_id = client_id + "_" + DataServiceConstant.CURRENT_REPLICA_NAME;
        }
        if("true".equals(ConfigUtils.get("isdebug"))) {
            // 如果是开发调试时使用的客户端连接
            client_id = "debug_"+client_id;
        }
        // 通过协议flag和客户端id关闭对应的协议连接
        String flag = DataServiceConstant.CURRENT_APP_NAME + "_" + forwardId;
        RecordSet channel = (RecordSet) netManager.call("findClientChannel", flag,client_id);
        // 如果channel已经不存在则可能是客户端连接已经断开
        if (Objects.isNull(channel) || !channel.any()) {
            logger.warn("转发服务-->关闭客户端连接失败：未找到flag为{},client_id为{}的channel信息",flag,client_id);
        } else {
            channel.call("exit");
        }
        // 根据forward_model的id找到映射编号为forward_client的实体
        RecordSet clientRs = rs.find(Filter.equal("forward_id",forwardId),1,0,"");
        // 删除该实体
        if (!Objects.isNull(clientRs) && clientRs.any()) {
            clientRs.delete();
            logger.info("转发服务-->关闭客户端连接操作，删除协议ID为{}的客户端模型数据信息",forwardId);
        }
    }

    /**
     * 规则引擎mqtt-out节点：通过转发协议的客户端发布一条消息，客户端未启动时先启动
     */
    public boolean sendMessageByForwardId(RecordSet rs, String forwardId, String topic, String msg, Integer qos, Boolean retain) throws InterruptedException {
        // A forward id with no matching row makes get(0) throw; ForwardConfigId is not set on this
        // message, so a failed send is not cached or counted.
        List<Map<String, Object>> forwardList = rs.getMeta().get("iiot_forward_mqtt").search(Filter.equal("id", forwardId), Arrays.asList("client_id"), 1, 0, "");
        MQTTSendMsg mqttMsg = new MQTTSendMsg();
        mqttMsg.ClientId = getFinalClientId(rs, (String) forwardList.get(0).get("client_id"));
        mqttMsg.ForwardId = forwardId;
        mqttMsg.Topic = topic;
        mqttMsg.PublishQosLevel = qos;
        mqttMsg.Retain = retain;
        mqttMsg.SendMessage = new ArrayList<>(Collections.singletonList(msg));
        return send(rs, mqttMsg);
    }

    /**
     * Fails by throwing AppException when the forward name is unknown or no session is found;
     * nothing is cached, and it always publishes with QoS 0 and retain off.
     */
    public void sendMessage(RecordSet rs, String forwardName, String topic, String msg) {
        logger.debug("mqttClient sendMessage准备发送消息,{}", forwardName, msg);
        Map<String, Object> forwardData = null;
        // Results are kept in the shared MqttForward.nameToForwardData map. An unknown name is
        // stored with a null value, so containsKey is true on later calls and they throw without
        // querying again.
        if (MqttForward.nameToForwardData.containsKey(forwardName)) {
            forwardData = MqttForward.nameToForwardData.get(forwardName);
        } else {
            // 查询iiot协议中 名称为forwardName 的数据 面向 返回 client_id 数据
            Filter filter = Filter.equal("name", forwardName);
            RecordSet forwardModelRs = rs.getMeta().get("iiot_forward_mqtt");
            List<Map<String, Object>> forwardList = forwardModelRs.search(filter, Arrays.asList("name", "client_id","request_agreement"),1, 0, null);
            if (forwardList.size() == 0) {
                MqttForward.nameToForwardData.put(forwardName, null);
            } else {
                forwardData = forwardList.get(0);
                MqttForward.nameToForwardData.put(forwardName, forwardData);
            }
        }
        // 检查转发条目是否存在
        if (forwardData == null) {
            throw new AppException("转发协议名称:"+forwardName+"不存在，请检查协议名称");
        }

        MQTTSendMsg mqttMsg = new MQTTSendMsg();
        mqttMsg.ClientId = (String) forwardData.get("client_id");
        mqttMsg.ForwardId = (String) forwardData.get("id");
        mqttMsg.Topic = topic;
        mqttMsg.PublishQosLevel = 0;
        mqttMsg.Retain = false;
        List<String> messageList = new ArrayList<>();
        messageList.add(msg);
        mqttMsg.SendMessage = messageList;

        // Unlike send, this call does not lock or poll: it relies on the wait inside
        // startMqttClient and then does a single session lookup.
        RecordSet forwardClientRs = rs.find(Filter.equal("forward_id",mqttMsg.ForwardId),1,0, "");
        if(Objects.isNull(forwardClientRs) || !forwardClientRs.any()){
            this.startMqttClient(rs,mqttMsg.ForwardId);
        }

        // The lookup uses the prefixed and suffixed id, while mqttMsg.ClientId keeps the raw value
        // from the row.
        String client_id = (String) forwardData.get("client_id");
        if("true".equals(ConfigUtils.get("isdebug"))) {
            // 如果是开发调试时使用的客户端连接
            client_id = "debug_"+client_id;
        }
        if("distributed".equals(DataServiceConstant.DEPLOYMENT) || "docker-distributed".equals(DataServiceConstant.DEPLOYMENT)){
            client_id = client_id + "_" + DataServiceConstant.CURRENT_REPLICA_NAME;
        }
        String flag = DataServiceConstant.CURRENT_APP_NAME +"_"+mqttMsg.ForwardId;
        RecordSet sessions = (RecordSet)rs.getMeta().get("net_manager").call("findClientSession","netty_channel",flag,client_id);
        if (sessions == null || !sessions.any()) {
            throw new AppException("转发服务，mqttClient的sendMessage失败，找不到对应的channel连接信息， 客户端id:" + client_id);
        }
        sendMqttMsgBySessions(sessions, mqttMsg);
    }
}
