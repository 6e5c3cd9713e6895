/*
 * Defines the abstract forward-client data model and drains cached outgoing messages from Redis
 * for one forward protocol. consumeRedisCacheMsg loads the cache configs for the given forward_id
 * and keeps those whose type equals protocolType and whose is_cache is true. It then pops each
 * kept config's Redis list in batches of up to 500 and hands every unexpired message to the
 * matching client model's send call. The base send only returns false; client models registered
 * under this one, such as the API client, supply their own send.
 */
package com.lanrilor.iiot.apps.dataservice.model.client;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.message.CacheMqttSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.CacheRabbitMQSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.RabbitMQSendMsg;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forward_client", displayName = "转发客户端抽象模型", type = SDK.Model.ModelType.Data)
public class ClientAbstract extends Model {
    /**
     * forward_id is required and indexed; type_key and type_value are declared with isStore False,
     * so they are not persisted.
     */
    static Property forward_id = ((StringProperty) ((StringProperty) Property.String().isRequired()).displayName("转发协议ID")).isDbIndex();
    static Property type_key = ((StringProperty) ((StringProperty) Property.String().isStore(Bool.False)).displayName("客户端类型key")).isRequired();
    static Property type_value = ((StringProperty) Property.String().isStore(Bool.False)).displayName("客户端类型名称");

    private static final Logger logger = LoggerFactory.getLogger(ClientAbstract.class);

    /**
     * 发送消息
     */
    public boolean send(RecordSet rs, Object msg){
        //这里需要实现，根据不同的客户端实现发送不同的消息

        return false;
    }
    /**
     * 消费redis缓存消息
     */
    public void consumeRedisCacheMsg(RecordSet rs, String protocolType, String forwardId) {
        // The RabbitMQ and MQTT client models are resolved once per call and reused for every
        // message of the matching protocol.
        RecordSet rabbitmqClientRs = rs.getMeta().get("iiot_forward_client_rabbitmq");
        RecordSet mqttClientRs = rs.getMeta().get("iiot_forward_client_mqtt");

        //查询该转发协议下的转发配置
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_id", forwardId), 100000, 0, null);
        // No configs for this forward_id means there is nothing to drain.
        if(configRs == null || !configRs.any()){
            return;
        }

        RecordSet redis = rs.getMeta().get("redis_utils");

        for (RecordSet configItem: configRs) {
            // Only configs whose type equals protocolType are drained.
            if ("rabbitmq".equals(protocolType) && !"rabbitmq".equals(configItem.getStr("type"))){
                continue;
            }else if ("mqtt".equals(protocolType) && !"mqtt".equals(configItem.getStr("type"))){
                continue;
            }else if ("api".equals(protocolType) && !"api".equals(configItem.getStr("type"))){
                continue;
            }
            //判断当前配置是否开启缓存
            if(configItem.getBoolean("is_cache") == null || !configItem.getBoolean("is_cache")){
                continue;
            }

            if ("rabbitmq".equals(protocolType) && !forwardId.equals(configItem.getStr("forward_id"))){
                continue;
            }else if ("mqtt".equals(protocolType) && !forwardId.equals(configItem.getStr("forward_id"))){
                continue;
            }

            String configId = configItem.getStr("forward_config_id");
            // Each config has its own list; for example, config id abc gives the key
            // iiot:data:dataservice:cache:abc.
            String redisKey = String.format("iiot:data:dataservice:cache:%s", configId);

            Boolean hasNext = true;
            // LPOP with a count removes up to 500 entries at once, so messages leave Redis before
            // they are sent; an expired message is not put back here.
            List<String> cacheMsgs = (List<String>) redis.call("lpop", redisKey, 500);
            while (hasNext && cacheMsgs != null && cacheMsgs.size() != 0) {
                // One timestamp is taken per batch: a message counts as expired if its expireTime
                // in milliseconds is earlier than the moment its batch started sending.
                Long now = System.currentTimeMillis();

                for (String msg: cacheMsgs) {
                    if ("rabbitmq".equals(protocolType)) {
                        CacheRabbitMQSendMsg cacheRabbitMqMsg = JSON.parseObject(msg, CacheRabbitMQSendMsg.class);
                        if (now > cacheRabbitMqMsg.expireTime) {
                            //超过过期时间，无法发送
                            continue;
                        }
                        RabbitMQSendMsg mqMsg = cacheRabbitMqMsg.sendMsg;
                        rabbitmqClientRs.call("send", mqMsg);
                    } else if ("mqtt".equals(protocolType)) {
                        CacheMqttSendMsg cacheMqttMsg = JSON.parseObject(msg, CacheMqttSendMsg.class);
                        if (now > cacheMqttMsg.expireTime) {
                            //超过过期时间，无法发送
                            continue;
                        }
                        mqttClientRs.call("send", cacheMqttMsg.sendMsg);
                    } else if ("api".equals(protocolType)){
                        CacheMqttSendMsg cacheMqttMsg = JSON.parseObject(msg, CacheMqttSendMsg.class);
                        if (now > cacheMqttMsg.expireTime) {
                            //超过过期时间，无法发送
                            continue;
                        }
                        //调用API
                        rs.getMeta().get("iiot_forward_client_api").call("send", cacheMqttMsg.sendMsg);
                    }

                }
                // A full batch means more may remain, so another pop follows; a shorter batch
                // means the list is drained. With 1200 entries the pops return 500, 500 and 200,
                // and the loop stops after the third; with exactly 500 the second pop returns
                // empty and hasNext becomes false.
                if (cacheMsgs.size() >= 500) {
                    cacheMsgs = (List<String>) redis.call("lpop", redisKey, 500);

                    if(cacheMsgs == null || cacheMsgs.size() == 0) {
                        hasNext = false;
                    }
                }else{
                    hasNext = false;
                }
            }

        }
    }

}
