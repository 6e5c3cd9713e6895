/*
 * Reacts to MQTT client connection events for clients whose model flag contains this app's name.
 * On connect it finds the client's forward configurations in the cache model. For each distinct
 * subscribe topic it registers a subscription, and for other configurations it drains
 * Redis-buffered messages. It records which handler record serves each forward config id in a
 * static map that other code reads through getMqttClientHandlerId. Received messages are passed on
 * to the MQTT consumer model.
 */
package com.lanrilor.iiot.apps.dataservice.model.ext;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "mqtt_client_handler",parent = "mqtt_client_handler",displayName = "mqtt客户端处理器",type = SDK.Model.ModelType.Data)
public class MqttClientHandler extends Model{
    
    private final static Logger logger = LoggerFactory.getLogger(MqttClientHandler.class);
    /**
     * Static, so it is shared by every handler record in the process. Maps forward_config_id to
     * the id of the handler record that last connected with that config; it is filled in
     * onClientConnected and never cleared here.
     */
    private static Map<String,String> forwardConfigIdMqttHandlerCache = new HashMap<>();

    /***
     * mqtt客户端已经连接了
     * @param rs
     * @param clientId
     */
    public void onClientConnected(RecordSet rs, String clientId) {
        // The parent handler runs first; the forwarding logic below only adds to it.
        rs.callSuper(MqttClientHandler.class,"onClientConnected",new Object[]{clientId});
        /**
         * 通过模型标记识别是否属于本应用
         */
        if (rs.getStr("flag")!= null && rs.getStr("flag").contains(DataServiceConstant.CURRENT_APP_NAME)) {
            logger.info("转发服务-->mqtt客户端已连接:{}", clientId);
            // The forward id is the flag with the "<app name>_" part removed; for example, a flag
            // of app name plus "_42" gives "42".
            String forwardId = rs.getStr("flag").replace(DataServiceConstant.CURRENT_APP_NAME + "_", "");
            // Only in debug mode are "debug_" prefixed client ids mapped back to the real client
            // id. replace removes every occurrence, so "debug_c1" becomes "c1".
            if ("true".equals(ConfigUtils.get("isdebug")) && clientId.startsWith("debug_")){
                clientId = clientId.replace("debug_","");
            }
            rs.getMeta().get("iiot_log_loki");
            // The lookup needs both the (possibly rewritten) client id and the forward id from the
            // flag to match.
            Filter filter = Filter.equal("client_id",clientId);
            filter.and(Filter.equal("forward_id",forwardId));
            String[] ids = rs.getIds();
            // The first id of the record set is taken as this handler's id; rs is expected to hold
            // at least one record.
            String mqttHandlerId = ids[0];
            RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_cache")
                    .find(filter,100000,0,null);
            // When the client has no cached configurations, nothing is subscribed and no buffered
            // data is consumed.
            if (Objects.isNull(configRs) || !configRs.any()){
                return;
            }
            Set<String> topics = new HashSet<>();
            rs.getMeta().get("redis_utils");
            for (RecordSet configItem : configRs) {
                String rwModel = (String) configItem.get("rw_model");
                if ("subscribe".equals(rwModel)){
                    String forwardConfigId = configItem.getStr("forward_config_id");
                    // The mapping is stored before the duplicate-topic check, so every subscribe
                    // config points at this handler even when its topic is shared.
                    forwardConfigIdMqttHandlerCache.put(forwardConfigId,mqttHandlerId);
                    String custom_topic = (String) configItem.get("custom_topic");
                    // Each distinct custom_topic is subscribed only once per connect. Two configs
                    // on topic "t/a" cause one addSubscribeWithLock call, using the first config's
                    // id.
                    if (topics.contains(custom_topic)){
                        continue;
                    }
                    rs.getMeta().get("iiot_forwardconfig_cache")
                            .call("addSubscribeWithLock",new Object[]{"mqtt",forwardId,forwardConfigId,clientId});
                    topics.add(custom_topic);
                }else {
                    //处理redis中缓存的数据
                    rs.getMeta().get("iiot_forward_client")
                            .call("consumeRedisCacheMsg",new Object[]{"mqtt",configItem.getStr("forward_id")});
                }
            }
        }
    }

    /**
     * mqtt断开连接
     * */
    public void onClientDisconnected(RecordSet rs, String clientId) {
        try {
            logger.info("转发服务-->mqtt客户端已断开连接:{}", clientId);

        }catch (Exception ex){
            logger.error("转发服务-->mqtt客户端已断开连接失败:{}",ex);
        }
        // The parent disconnect handling runs after the log, whether or not logging failed.
        rs.callSuper(MqttClientHandler.class,"onClientDisconnected",new Object[]{clientId});
    }


    /**
     * 接收onReceive
     * */
    public void onReceive(RecordSet rs, String topic, byte[] buffer) {
        // The parent receive logic runs before the message is handed on, and outside the try, so
        // its exceptions propagate.
        rs.callSuper(MqttClientHandler.class,"onReceive",new Object[]{topic,buffer});
        try {
            //检测到取订阅了信息
            RecordSet channel = (RecordSet)rs.call("getChannel",new Object[]{});
            // The client id comes from the current channel record, not from the topic.
            String clientId = channel.getStr("client_id");
            rs.getMeta().get("iiot_mqtt_consumer").call("onReceive",new Object[]{clientId,topic, buffer});
        }catch (Exception e){
            // Consumer failures are logged and swallowed. The payload is decoded with the platform
            // default charset only for the log line.
            logger.error("转发服务，mqtt消费者接受消息异常, topic:{}, 消息:{}",topic,new String(buffer),e);
        }
    }

    /**
     * Returns null when no connected handler has registered the given forward config id.
     */
    public static String getMqttClientHandlerId(String forwardConfigId){
        return forwardConfigIdMqttHandlerCache.get(forwardConfigId);
    }
}
