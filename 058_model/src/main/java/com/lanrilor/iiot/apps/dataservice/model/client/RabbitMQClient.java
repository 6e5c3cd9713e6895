/*
 * Publishes messages to RabbitMQ channels keyed by a forward id, starting the channel on first use
 * and optionally caching failed messages in Redis. Records of this model hold a `forward_id` that
 * marks a client as started, and `commonSend` checks for it before looking up channels through
 * `rabbitmq_utils`. `startRabbitMqClient` builds a channel from the `iiot_forward_rabbitmq`
 * settings. After a successful `init` it replays cached messages and then writes the marker
 * record. `exitClient` undoes both, so the next send starts the client again.
 */
package com.lanrilor.iiot.apps.dataservice.model.client;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.message.CacheSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.RabbitMQSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.SendMsg;
import com.lanrilor.iiot.apps.dataservice.model.forward.RabbitMQForward;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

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

@SDK.Model(name = "iiot_forward_client_rabbitmq", displayName = "Mqtt客户端", parent = "iiot_forward_client", type = SDK.Model.ModelType.Data)
public class RabbitMQClient extends Model {

    /**
     * Not stored; only the default value carries the protocol key and display name for this client
     * type.
     */
    static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("rabbitmq");
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("RabbitMQ");
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQClient.class);

    /**
     * Sends without caching, so a failed publish is simply reported as false.
     */
    public boolean send(RecordSet rs, Object msg) {
        return commonSend(rs, msg, false);
    }

    private boolean commonSend(RecordSet rs, Object msg, Boolean needCache) {
        RabbitMQSendMsg mqMsg = (RabbitMQSendMsg) msg;
        // A marker record for this forward id exists only after a successful init, so a failed
        // start is tried again on the next send.
        RecordSet forwardClientRs = rs.find(Filter.equal("forward_id", mqMsg.ForwardId), 1, 0, "");
        if (Objects.isNull(forwardClientRs) || !forwardClientRs.any()) {
            // This call is outside the try block, so a failure while starting the client reaches
            // the caller instead of being logged.
            startRabbitMqClient(rs, mqMsg.ForwardId);
        }
        try {
            RecordSet mqManager = rs.getMeta().get("rabbitmq_utils");
            // Channels are found by the `channel_id` that `startRabbitMqClient` set to the forward
            // id.
            RecordSet mqChannelRs = mqManager.call("getRecordSetByChannelId", mqMsg.ForwardId);
            if (mqChannelRs != null && mqChannelRs.any()) {
                Boolean sendSuccess = false;
                // Every message is published on every channel record, and the send counts as
                // successful if any one publish returns true. For example, 2 channels and 3
                // messages make 6 publish calls, and a single true is enough.
                for (RecordSet session : mqChannelRs) {
                    for (String sendMsg : mqMsg.SendMessage) {
                        Boolean sendResult  = session.call("publishMessage",  mqMsg.Topic, sendMsg);
                        if (sendResult) {
                            sendSuccess = sendResult;
                        }
                    }
                }
                if (sendSuccess) {
                    // The success counter is keyed by `ForwardConfigId` and grows once per send,
                    // not once per message.
                    rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatSuccessTotal", mqMsg.ForwardConfigId);
                }
                if (needCache) {
                    if (sendSuccess) {
                        rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatSuccessTotal", mqMsg.ForwardConfigId);
                        return true;
                    } else {
                        addRedisCacheMsg(mqChannelRs, mqMsg);
                        return false;
                    }
                }
                // With needCache false, the result is true only if at least one publish succeeded.
                return sendSuccess;
            }
            // No channel record exists for this forward. Without caching this is reported as
            // failure.
            if (!needCache) {
                return false;
            }
            // Cached messages are replayed through `consumeRedisCacheMsg` once
            // `startRabbitMqClient` initialises a channel for this forward.
            addRedisCacheMsg(rs, mqMsg);
            return false;
        } catch (Exception ex) {
            // Only the exception message is logged. When caching is on, the message is still
            // queued for later.
            String errMsg = "转发服务，rabbitmq客户端发送消息失败：" + ex.getMessage();
            logger.error(errMsg);
            if (needCache) {
                addRedisCacheMsg(rs, mqMsg);
            }
            return false;
        }
    }
    public void startRabbitMqClient(RecordSet rs, String forwardId) {
        RecordSet rabbitmqManager = rs.getMeta().get("rabbitmq_utils");
        // Expects a forward record with this id. With no match, `get(0)` throws
        // `IndexOutOfBoundsException` to the caller.
        List<Map<String, Object>> search_result = rs.getMeta().get("iiot_forward_rabbitmq").search(Filter.equal("id", forwardId), Collections.singletonList("*"),
                1, 0, "");
        Map<String, Object> forward_map = search_result.get(0);
        String ip = (String) forward_map.get("ip");
        Integer port = (Integer) forward_map.get("port");
        String account = (String) forward_map.get("account");
        // Blank credentials become empty strings, so the username and password passed on are never
        // null.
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

        // The map keys are the properties of the `rabbitmq_utils` record that is created here.
        // `channel_id` is the link that `getRecordSetByChannelId` later searches on.
        Map<String, Object> values = new HashMap<>();
        values.put("host", ip);
        values.put("port", port);
        values.put("username", account);
        values.put("password", password);
        values.put("net_recoverytime", net_recoverytime);
        values.put("virtual_host", virtual_host);
        values.put("channel_id", forwardId);
        values.put("heartbeat", heartbeat);
        values.put("request_overtime", request_overtime);
        values.put("is_topology_recovery", is_topology_recovery);
        values.put("is_automatic_recovery", is_automatic_recovery);
        values.put("max_request_passageway", max_request_passageway);
        values.put("max_request_frame", max_request_frame);
        RecordSet createdRs = rabbitmqManager.create(values);
        boolean init_result = (boolean) createdRs.call("init");
        if (init_result) {
            // 连接成功之后消费该通道下缓存的未消费消息
            rs.getMeta().get("iiot_forward_client").call("consumeRedisCacheMsg", "rabbitmq", forwardId);
            rs.create(new HashMap<String, Object>() {{
                put("forward_id", forwardId);
            }});
        }
    }

    private void addRedisCacheMsg(RecordSet rs, SendMsg sendMsg) {
        // Without a config id there are no cache settings to look up, so the message is dropped.
        if (StringUtils.isBlank(sendMsg.ForwardConfigId)) {
            return;
        }
        logger.debug("消息缓存进redis:{}", sendMsg);
        // Nothing is cached when any of these is true: there is no cache config record, `is_cache`
        // is not true, or `cache_time` is null.
        RecordSet cache_rs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", sendMsg.ForwardConfigId), 0, 0, "");
        if (cache_rs == null || !cache_rs.any()) {
            return;
        }
        Boolean isCache = cache_rs.getBoolean("is_cache");
        if (isCache == null || !isCache) {
            return;
        }
        Long cacheTime = cache_rs.getLong("cache_time");
        if (cacheTime == null) {
            return;
        }
        // `cache_time` is in minutes. For example, 10 gives 600 seconds and an expiry of now +
        // 600000 ms, which is stored with the message.
        Long cacheTimeSeconds = cacheTime * 60;
        Long expireTime = System.currentTimeMillis() + (cacheTimeSeconds * 1000);
        CacheSendMsg cacheSendMsg = new CacheSendMsg(expireTime, sendMsg);
        // The message and its expiry are serialised to JSON with fastjson and appended to the tail
        // of the list.
        String[] cacheMsgList = {JSON.toJSONString(cacheSendMsg)};
        RecordSet redis = rs.getMeta().get("redis_utils");
        // There is one list per forward config id.
        String redisKey = String.format("iiot:data:dataservice:cache:%s", sendMsg.ForwardConfigId);
        Long currCacheCount = (Long) redis.call("rpush", redisKey, (Object[]) cacheMsgList);
        // The list is capped at the configured count, 100000 by default. If the push returns
        // 100005, the 5 oldest entries are popped from the head.
        Integer cacheCountConfig = ConfigUtils.getInt("iiot_dataservice.cache", 100000);
        if (currCacheCount > cacheCountConfig) {
            redis.call("lpop", redisKey, currCacheCount - cacheCountConfig);
        }
        // The key's lifetime is set again on every push, so the list lasts `cacheTimeSeconds`
        // after the latest cached message.
        redis.call("expire", redisKey, cacheTimeSeconds);
    }

    /**
     * The channel is closed before its record is deleted, then the forward_id records are
     * removed, so the next send starts the client again.
     */
    public void exitClient(RecordSet rs, String forwardId) {
        RecordSet rabbitmqManager = rs.getMeta().get("rabbitmq_utils");
        RecordSet mq = rabbitmqManager.call("getRecordSetByChannelId", forwardId);
        if (mq != null && mq.any()) {
            mq.call("close");
            mq.delete();
        }
        // Up to 10000 marker records for this forward id are removed.
        RecordSet forwardClientRs = rs.find(Filter.equal("forward_id", forwardId), 10000, 0, "");
        if (forwardClientRs != null && forwardClientRs.any()) {
            forwardClientRs.delete();
        }
    }

    public void sendMessage(RecordSet rs, String forwardName, String topic, String msg) {
        Map<String, Object> forwardData = null;
        // The name lookup is cached in a static map, and misses are stored as null. An unknown
        // name is therefore not searched again and throws on every later call.
        if (RabbitMQForward.nameToForwardData.containsKey(forwardName)) {
            forwardData = RabbitMQForward.nameToForwardData.get(forwardName);
        } else {
            Filter filter = Filter.equal("name", forwardName);
            List<Map<String, Object>> forwardList = rs.getMeta().get("iiot_forward_rabbitmq").search(filter, Arrays.asList("name"), 1, 0, null);
            if (forwardList.size() == 0) {
                RabbitMQForward.nameToForwardData.put(forwardName, null);
            } else {
                forwardData = forwardList.get(0);
                RabbitMQForward.nameToForwardData.put(forwardName, forwardData);
            }
        }
        if (forwardData == null) {
            throw new UserException("Rabbitmq转发协议名称:" + forwardName + "不存在，请检查协议名称");
        }
        RabbitMQSendMsg rabbitMqMsg = new RabbitMQSendMsg();
        rabbitMqMsg.ForwardId = (String) forwardData.get("id");
        rabbitMqMsg.Topic = topic;
        List<String> messageList = new ArrayList<>();
        messageList.add(msg);
        rabbitMqMsg.SendMessage = messageList;
        // The send result is ignored, so a failed publish is not reported to the caller.
        commonSend(rs, rabbitMqMsg, false);
    }

}
