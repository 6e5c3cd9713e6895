package com.lanrilor.iiot.apps.dataservice.model.ext;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mqtt客户端连接事件处理类
 */
@SDK.Model(name = "mqtt_client_handler", parent = "mqtt_client_handler", displayName = "mqtt客户端处理器",type = SDK.Model.ModelType.Data)
public class MqttClientHandler extends Model {

    private static final Logger logger = LoggerFactory.getLogger(MqttClientHandler.class);

    /**
     * forward_id,Handler_id 的缓存
     */
    private static Map<String, String> forwardIdMqttHandlerCache = new HashMap<>();

    /**
     * 转发客户端连接成功事件
     * @param record mqtt客户端实例
     * @param clientId 客户端id
     */
    public void onClientConnected(RecordSet record, String clientId){
        // The parent handler runs first, so its connect handling is done before this forwarding
        // logic.
        record.callSuper(MqttClientHandler.class, "onClientConnected", clientId);
        //转发协议
        String flag = record.getStr("flag");
        // Only clients whose flag contains the current app name are forwarding clients; others are
        // left to the parent handler.
        if (flag == null || !flag.contains(DataServiceConstant.CURRENT_APP_NAME)) {
            return ;
        }
        logger.info("转发服务-->mqtt客户端已连接:{}", clientId);
        // The forward id is the flag with the app name plus underscore removed; for app name "ds"
        // and flag "ds_12", forwardId is "12".
        String forwardId = record.getStr("flag").replace(DataServiceConstant.CURRENT_APP_NAME + "_", "");
        String[] ids = record.getIds();
        // The first selected record id is cached as this forward's handler id, overwriting any
        // earlier entry for the same forward id.
        String mqttHandlerId = ids[0];
        forwardIdMqttHandlerCache.put(forwardId, mqttHandlerId);
        // Only in debug configuration is the "debug_" text removed from the client id, so config
        // lookups match the non-debug id.
        if ("true".equals(ConfigUtils.get("isdebug")) && clientId.startsWith("debug_")) {
            clientId = clientId.replace("debug_", "");
        }

        record.getMeta().get("iiot_log_loki");
        Filter filter = Filter.equal("client_id", clientId);
        filter.and(Filter.equal("forward_id", forwardId));
        // Cache configs are matched on both client id and forward id, reading at most 100000 rows.
        RecordSet cacheConfigs = record.getMeta().get("iiot_forwardconfig_cache").find(filter, 100000, 0, null);
        if (!Objects. isNull(cacheConfigs)) {
            if (cacheConfigs.any()) {            
                Set<String> topics = new HashSet<>();
                record.getMeta().get("redis_utils");
                for (RecordSet cacheConfig : cacheConfigs) {
                    String rwModel = (String) cacheConfig.get("rw_model");
                    if ("subscribe".equals(rwModel)) {
                        String forward_config_id = cacheConfig.getStr("forward_config_id");
                        String custom_topic = (String) cacheConfig.get("custom_topic");
                        // Subscribe rows are collected by topic so each custom topic is handled
                        // once even if several configs share it.
                        if (topics.contains(custom_topic)) {
                            continue;
                        }
                        topics.add(custom_topic);
                    }else{
                        // Any non-subscribe row triggers draining of cached redis messages for its
                        // forward id, once per such row.
                        RecordSet iiot_forward_client = record.getMeta().get("iiot_forward_client");
                        
                        String forward_id = cacheConfig.getStr("forward_id");
                        iiot_forward_client.call("consumeRedisCacheMsg", "mqtt",forward_id);

                    }
                    
                }
            }
        }
        Boolean isConnectEvent=true;
        RecordSet iiot_forward_consumer_log = record.getMeta().get("iiot_mqtt_consumer");
        // Subscriptions for this forward are checked on every connect, whether or not cache
        // configs were found.
        iiot_forward_consumer_log.call("checkSubscribeByForwardId", forwardId,isConnectEvent);
    }

    /**
     * 转发客户端断开连接事件
     * @param record mqtt客户端实例
     * @param clientId 客户端id
     */
    public void onClientDisconnected(RecordSet record, String clientId){
        try {
            String flag = record.getStr("flag");
                // Disconnect handling runs asynchronously, so this event returns without waiting
                // for a reconnect.
                record.callAsync("disconnectProcess", clientId);
                logger.info("转发服务-->mqtt客户端已断开连接:{}", clientId);
        }catch (Exception e) {
            logger.error("转发服务-->mqtt客户端已断开连接失败:", e);
        }
        // The parent handler is called even when scheduling the async work threw.
        record.callSuper(MqttClientHandler.class, "onClientDisconnected", clientId);
    }

    public void disconnectProcess (RecordSet record, String clientId){
        String flag = record.getStr("flag");
        // Unlike the connect check, the flag here must start with the app name, not merely contain
        // it.
        if (flag == null || !flag.startsWith(DataServiceConstant.CURRENT_APP_NAME)) {
            return ;
        }

        String forwardId = record.getStr("flag").replace(DataServiceConstant.CURRENT_APP_NAME + "_", "");
        Filter filter = Filter.equal("forward_id", forwardId);
        filter.and(Filter.equal("rw_model", "subscribe"));
        RecordSet iiot_forwardconfig_cache = record.getMeta().get("iiot_forwardconfig_cache");
        // A reconnect is started only if the forward still has at least one subscribe-mode cache
        // config.
        List<Map<String, Object>> cacheConfigs = iiot_forwardconfig_cache.search(filter, Arrays.asList("forward_id"), null, null, null);
        if (CollectionUtils.isNotEmpty(cacheConfigs)) {
            logger.info("转发服务-->mqtt客户有同步配置, 转发协议:{}, 客户端id:{}, 5秒后进行重连", forwardId, clientId);
            RecordSet iiot_forward_client = record.getMeta().get("iiot_forward_client_mqtt");
            iiot_forward_client.call("startMqttClient", forwardId);
        }
    }

    /**
     * 转发接受数据事件
     * @param record
     * @param topic
     * @param payloadByte
     */
    public void onReceive(RecordSet record, String topic, byte[] payloadByte, Map<String, Object> extInfo) {
        record.callSuper(MqttClientHandler.class, "onReceive", topic, payloadByte, extInfo);
        try {
            RecordSet channel = record.call("getChannel");
            String clientId = channel.getStr("client_id");
            // A null flag makes this throw, and the exception is caught and logged below.
            String forwardId = record.getStr("flag").replace(DataServiceConstant.CURRENT_APP_NAME + "_", "");
            RecordSet mqttConsumerModel = record.getMeta().get("iiot_mqtt_consumer");
            mqttConsumerModel.call("onReceive", forwardId, clientId, topic, payloadByte, extInfo);
        }catch (Exception e) {
            // The payload is decoded with the platform default charset only for logging.
            logger.error("转发服务，mqtt消费者接受消息异常, topic:{}, 消息:{}", topic, new String(payloadByte), e);
        }
    }

    /**
     * Returns null for forward ids whose client has not connected since startup.
     */
    public static String getMqttClientHandlerId(String forwardId) {
        return forwardIdMqttHandlerCache.get(forwardId);
    }

}
