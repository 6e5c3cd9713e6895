/*
 * Manages RabbitMQ forward clients. A record of this model per forward id marks a started client,
 * and a matching rabbitmq_utils record holds the connection settings and channels. send reads the
 * config's is_cache flag and calls commonSend, which starts the client when its marker is missing
 * and publishes every message over every channel. A success is counted in the config cache; on
 * failure the message may be pushed into a capped, expiring Redis list. startRabbitMqClient copies
 * the forward's settings into rabbitmq_utils, connects and replays cached messages on success;
 * sendMessage resolves a forward by name and sends without caching.
 */
package com.lanrilor.iiot.apps.dataservice.model.client;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.message.CacheSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.RabbitMQSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.SendMsg;
import com.lanrilor.iiot.apps.dataservice.model.forward.RabbitMQForward;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forward_client_rabbitmq",parent = "iiot_forward_client",displayName = "Mqtt客户端",type = SDK.Model.ModelType.Data)

public class RabbitMQClient extends Model {

    /**
     * These properties are not stored; their defaults give the protocol key and display name.
     */
    static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("rabbitmq");
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("RabbitMQ");

    final private static Logger logger = LoggerFactory.getLogger(RabbitMQClient.class);

    public boolean send(RecordSet rs, Object msg){
        List<Map<String, Object>> mapList = rs.getMeta().get("iiot_forwardconfig_cache").search(
                Filter.equal("forward_config_id", ((RabbitMQSendMsg) msg).ForwardConfigId),
                Collections.singletonList("is_cache"),
                1,
                0,
                "");
        // When no cache row exists for the config, needCache stays false and a failed send is not
        // cached.
        boolean needCache = false;
        if (CollectionUtils.isNotEmpty(mapList)) {
            Map<String, Object> forwardConfigCacheMap = mapList.get(0);
            needCache = (boolean) forwardConfigCacheMap.get("is_cache");
        }
        return commonSend(rs, msg, needCache);
    }

    /**
     * Returns true when at least one publish succeeded; false means the message was cached or lost.
     */
    private boolean commonSend(RecordSet rs, Object msg, Boolean needCache) {
        RabbitMQSendMsg mqMsg = (RabbitMQSendMsg)msg;
        // A missing marker record means the client was not started, so it is started inline; the
        // start result is not checked, and publishing then uses whatever channels exist.
        RecordSet forwardClientRs = rs.find(Filter.equal("forward_id",mqMsg.ForwardId),1,0,"");
        if (Objects.isNull(forwardClientRs) || !forwardClientRs.any()) {
            this.startRabbitMqClient(rs, mqMsg.ForwardId);
        }
        try {
            RecordSet mqManager = rs.getMeta().get("rabbitmq_utils");
            RecordSet mqChannelRs = (RecordSet) mqManager.call("getRecordSetByChannelId", mqMsg.ForwardId);
            if (mqChannelRs != null && mqChannelRs.any()) {
                Boolean sendSuccess = false;
                // Every message is published on every channel, so 2 channels and 3 messages make 6
                // publish calls, and a single true result counts the whole send as a success.
                for (RecordSet session : mqChannelRs) {
                    for(String sendMsg : mqMsg.SendMessage) {
                        Boolean sendResult = (Boolean) session.call("publishMessage", mqMsg.Topic, sendMsg);
                        if (sendResult) {
                            sendSuccess = sendResult;
                        }
                    }

                }
                // 如果有一条消息发送成功，那就成功了
                if (sendSuccess) {
                    rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatSuccessTotal", mqMsg.ForwardConfigId);
                    return true;
                }
                // 需要缓存，把消息都写入redis缓存
                if (needCache) {
                    // The channel record set is passed only for its meta access; addRedisCacheMsg
                    // looks up the cache config by the message's ForwardConfigId.
                    this.addRedisCacheMsg(mqChannelRs, mqMsg);
                    return false;
                }
                // 不需要缓存，没有一条发送成功就返回失败
                return false;
            }
            // 不需要缓存，没有通道也返回失败
            if (!needCache) {
                return false;
            }
            // 需要缓存，把消息都写入redis缓存
            this.addRedisCacheMsg(rs, mqMsg);
            return false;
        } catch (Exception ex) {
            // Any exception during lookup or publishing ends in false, after caching the message
            // when needCache is set.
            if (needCache) {
                this.addRedisCacheMsg(rs, mqMsg);
            }
            return false;
        }
    }

    /**
     * Creates or updates the rabbitmq_utils record for this forward id, marks the client as
     * started, then connects; all errors are logged and swallowed. Returns whether it connected.
     */
    public Boolean startRabbitMqClient(RecordSet rs,String forwardId){
        try {
            {
                    RecordSet rabbitmqManager = rs.getMeta().get("rabbitmq_utils");
                    List<Map<String, Object>> search_result = rs.getMeta().get("iiot_forward_rabbitmq").search(
                            Filter.equal("id", forwardId),
                            Collections.singletonList("*"),
                            1,
                            0,
                            "");
                    // get(0) requires the forward row to exist; an empty result throws, and the
                    // catch turns that into false.
                    Map<String, Object> forward_map = search_result.get(0);
                    String ip = (String) forward_map.get("ip");
                    Integer port = (Integer) forward_map.get("port");
                    String account = (String) forward_map.get("account");
                    // Blank credentials are replaced with empty strings before they are written.
                    account = StringUtils.isNotBlank(account) ? account : "";
                    String password = (String) forward_map.get("password");
                    password = StringUtils.isNotBlank(password) ? password : "";
                    Long cache_time = (Long) forward_map.get("cache_time");
                    Integer reconnect_interval = (Integer) forward_map.get("reconnect_interval");
                    Integer net_recoverytime = (Integer) forward_map.get("net_recoverytime");
                    String virtual_host = (String) forward_map.get("virtual_host");
                    Integer heartbeat = (Integer) forward_map.get("heartbeat");
                    Integer request_overtime = (Integer) forward_map.get("request_overtime");

                    Boolean is_topology_recovery = (Boolean) forward_map.get("is_topology_recovery");
                    Boolean is_automatic_recovery = (Boolean) forward_map.get("is_automatic_recovery");

                    Integer max_request_passageway = (Integer) forward_map.get("max_request_passageway");
                    Integer max_request_frame = (Integer) forward_map.get("max_request_frame");

                    // The keys are rabbitmq_utils field names: the forward's ip becomes host,
                    // account becomes username, and channel_id ties the record to the forward id.
                    Map<String, Object> values = new HashMap<>();
                    values.put("host", ip);
                    values.put("port", port);
                    values.put("username", account);
                    values.put("password", password);
                    values.put("net_recoverytime", net_recoverytime);
                    values.put("virtual_host", virtual_host);
                    values.put("channel_id", forwardId);
                    values.put("heartbeat",heartbeat);
                    values.put("request_overtime", request_overtime);
                    values.put("is_topology_recovery", is_topology_recovery);
                    values.put("is_automatic_recovery", is_automatic_recovery);
                    values.put("max_request_passageway", max_request_passageway);
                    values.put("max_request_frame", max_request_frame);
                    List<Map<String, Object>> rabbitmqMapList = rabbitmqManager.search(Filter.equal("channel_id", forwardId), Collections.singletonList("id"), 1, 0, "");
                    RecordSet rabbitmqUtilsRs;
                    // On the first start, both the rabbitmq_utils record and this model's
                    // forward_id marker are created; later starts update the existing record's
                    // settings and create no new marker.
                    if (CollectionUtils.isEmpty(rabbitmqMapList)) {
                        rabbitmqUtilsRs = rabbitmqManager.create(values);
                        rs.create(new HashMap<String, Object>() {
                            {
                                put("forward_id", forwardId);
                            }
                        });
                    } else {
                        String id = (String) rabbitmqMapList.get(0).get("id");
                        rabbitmqUtilsRs = rabbitmqManager.browse(id);
                        rabbitmqUtilsRs.update(values);
                    }
                    // init makes the connection; only on success does the parent client model
                    // replay cached messages for protocol rabbitmq and this forward id.
                    boolean init_result = (boolean) rabbitmqUtilsRs.call("init");
                    if (init_result) {
                        rs.getMeta().get("iiot_forward_client").call("consumeRedisCacheMsg", "rabbitmq", forwardId);
                    }
                    return init_result;
            }

        } catch (Exception e) {
            logger.error("转发服务，开启rabbitmq客户端失败，协议id:{}",forwardId,e);
            return false;
        }
    }

    /**
     * Appends one JSON entry carrying an absolute expiry to a per-config Redis list, trims the
     * oldest entries beyond the configured cap and resets the list's TTL.
     */
    private void addRedisCacheMsg(RecordSet rs, SendMsg sendMsg) {
        if (StringUtils.isBlank(sendMsg.ForwardConfigId)) {
            return;
        }
        logger.debug("消息缓存进redis:{}", sendMsg);
        RecordSet cache_rs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", sendMsg.ForwardConfigId), 0, 0, "");
        if (cache_rs == null || !cache_rs.any() ) {
            return;
        }
        // is_cache is checked again here, so even a caller that asks for caching gets nothing
        // stored unless the config enables it.
        Boolean isCache = cache_rs.getBoolean("is_cache");
        if (isCache == null || !isCache){
            return;
        }
        Long cacheTime = cache_rs.getLong("cache_time");
        if (cacheTime == null) {
            return;
        }
        // cache_time 以分钟计，换算为秒
        Long cacheTimeSeconds = cacheTime*60;
        // Example: cache_time 5 gives 300 seconds, so the entry's expireTime is now plus 300000
        // ms.
        Long expireTime = System.currentTimeMillis() + cacheTimeSeconds*1000;
        CacheSendMsg cacheSendMsg = new CacheSendMsg(expireTime, sendMsg);
        String[] cacheMsgList = {JSON.toJSONString(cacheSendMsg)};
        RecordSet redis = rs.getMeta().get("redis_utils");
        String redisKey = String.format("iiot:data:dataservice:cache:%s", sendMsg.ForwardConfigId);
        // rpush returns the list length after the append.
        Long currCacheCount = (Long)redis.call("rpush", redisKey, cacheMsgList);
        Integer cacheCountConfig = ConfigUtils.getInt("iiot_dataservice.cache", 100000);
        // Example: with the default cap of 100000 and a length of 100003, the 3 oldest entries are
        // popped from the head and the newest are kept.
        if (currCacheCount > cacheCountConfig) {
            redis.call("lpop", redisKey, currCacheCount - cacheCountConfig);
        }
        // The TTL is reset on every push, so the list lives cacheTime minutes after the last
        // write, while each entry also carries its own expireTime.
        redis.call("expire", redisKey, cacheTimeSeconds);
    }

    /**
     * Closes and deletes the connection record, then removes up to 10000 marker records, so a
     * later send starts the client again.
     */
    public void exitClient(RecordSet rs,String forwardId){
        RecordSet rabbitmqManager = rs.getMeta().get("rabbitmq_utils");
        RecordSet mq = (RecordSet) rabbitmqManager.call("getRecordSetByChannelId", forwardId);
        if (mq != null && mq.any()) {
            mq.call("close");
            mq.delete();
            logger.info("rabbitMQ客户端退出成功, 协议id:{}", forwardId);
        }
        RecordSet forwardClientRs = rs.find(Filter.equal("forward_id",forwardId),10000,0,"");
        if (forwardClientRs != null && forwardClientRs.any()) {
            forwardClientRs.delete();
        }
    }
    public void sendMessage(RecordSet rs, String forwardName, String topic, String msg) {
        Map<String,Object> forwardData = null;
        // nameToForwardData is a shared static map; an unknown name is stored as null, so later
        // calls with that name skip the search and still throw.
        if (RabbitMQForward.nameToForwardData.containsKey(forwardName)) {
            forwardData = RabbitMQForward.nameToForwardData.get(forwardName);
        }else {
            Filter filter = Filter.equal("name",forwardName);
            List<Map<String,Object>> forwardList = rs.getMeta().get("iiot_forward_rabbitmq").
                    search(filter, Arrays.asList("name"), 1, 0, null);

            if (forwardList.size() ==0){
                RabbitMQForward.nameToForwardData.put(forwardName, null);
            }else {
                forwardData = forwardList.get(0);
                RabbitMQForward.nameToForwardData.put(forwardName,forwardData);
            }
        }
        if (forwardData == null) {
            throw new AppException("Rabbitmq转发协议名称:"+ forwardName + "不存在，请检查协议名称");
        }
        // ForwardConfigId is not set and caching is off, so a failed send is dropped and the
        // boolean result of commonSend is ignored.
        RabbitMQSendMsg rabbitMqMsg = new RabbitMQSendMsg();
        rabbitMqMsg.ForwardId = (String) forwardData.get("id");
        rabbitMqMsg.Topic = topic;
        List<String> messageList = new ArrayList<>();
        messageList.add(msg);
        rabbitMqMsg.SendMessage = messageList;
        this.commonSend(rs, rabbitMqMsg, false);
    }
}
