/*
 * Buffers outgoing byte messages in memory, keyed by forward id and then by forward config id, and
 * drains them on one worker per forward id. The worker sends each message through the rabbitmq or
 * mqtt client model, chosen by the config's cached type. putMessage fills the shared static map
 * and starts consume the first time a forward id appears. Other entry points resend data stored in
 * Redis: makeupSendData replays file-backed messages listed in a sorted set, and
 * consumeRedisCacheMsg drains cached per-config lists and skips expired entries.
 * checkRetentionTimeOfFile deletes old file flags during early-morning hours, and getQueueSize
 * reports how many messages are still buffered.
 */
package com.lanrilor.iiot.apps.dataservice.model.client;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.FileRedisUtil;
import com.lanrilor.iiot.apps.dataservice.common.message.ByteSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.CacheMqttSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.CacheRabbitMQSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.RabbitMQSendMsg;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * putMessage passes this registered model name to the task service so that the service runs
 * consume on this model.
 */
@SDK.Model(name = "iiot_forward_client", displayName = "转发客户端抽象模型", type = SDK.Model.ModelType.Data)
public class ClientAbstract extends Model {

    /**
     * Only forward_id is persisted and indexed. type_key is required and type_value is optional,
     * but neither is stored.
     */
    static Property forward_id = Property.String().isRequired().displayName("转发协议ID").isDbIndex();
    static Property type_key = Property.String().isStore(Bool.False).displayName("客户端类型key").isRequired();
    static Property type_value = Property.String().isStore(Bool.False).displayName("客户端类型名称");

    private static final Logger logger = LoggerFactory.getLogger(ClientAbstract.class);

    /**
     * 存放forwardId 对应每一个配置ID的消息队列
     */
    private static final Map<String, Map<String, LinkedBlockingQueue<ByteSendMsg>>> forward2ConfigMsg = new ConcurrentHashMap<>();

    /**
     * 将消息放入消息中转队列
     *
     * @param forwardId       转发协议ID
     * @param forwardConfigId 转发配置ID
     * @param sendMsg         发送的消息
     */
    public static void putMessage(String forwardId, String forwardConfigId, ByteSendMsg sendMsg) {
        // A candidate map is built on every call. putIfAbsent returns null only to the caller that
        // actually inserted it, so even under concurrent calls exactly one caller per forward id
        // sees created as true.
        Map<String, LinkedBlockingQueue<ByteSendMsg>> newConfigMap = new ConcurrentHashMap<>();
        Map<String, LinkedBlockingQueue<ByteSendMsg>> configMap = forward2ConfigMsg.putIfAbsent(forwardId, newConfigMap);
        boolean created = configMap == null;
        if (created) {
            configMap = newConfigMap;
        }
        // computeIfAbsent creates the queue for a config id atomically. The queue is unbounded, so
        // add does not block.
        configMap.computeIfAbsent(forwardConfigId, k -> new LinkedBlockingQueue<>()).add(sendMsg);
        // The worker is started only after the first message has been queued, and at most once per
        // forward id. Nothing in this class removes an outer entry, so a later call never starts a
        // second worker.
        if (created) {
            logger.info("转发服务-->协议ID：{} 即将开启消费线程", forwardId);
            DataServiceConstant.Rs.RS_TASK.call("realTimeTaskWithArgs",
                "iiot_forward_client", "consume", null, forwardId);
        }

    }

    /**
     * 消费转发消息队列，将数据发送至转发配置
     *
     * @param rs
     * @param forwardId 转发ID
     */
    public void consume(RecordSet rs, String forwardId) {
        // The loop never returns. Each pass takes at most one message from each config's queue, so
        // configs are served in turn rather than one queue being drained first.
        while (true) {
            try {
                Map<String, LinkedBlockingQueue<ByteSendMsg>> forwardConfigId2MsgMap = forward2ConfigMsg.get(forwardId);

                // When the config map is empty, the thread pauses 10 ms before it scans.
                if (MapUtils.isEmpty(forwardConfigId2MsgMap)) {
                    Thread.sleep(10);
                }

                // isSleep stays true only if every queue was empty during this pass. The thread
                // then backs off 10 ms instead of spinning.
                boolean isSleep = true;
                for (Map.Entry<String, LinkedBlockingQueue<ByteSendMsg>> entry : forwardConfigId2MsgMap.entrySet()) {
                    String forwardConfigId = entry.getKey();
                    LinkedBlockingQueue<ByteSendMsg> byteSendMsgQueue = entry.getValue();
                    if (CollectionUtils.isEmpty(byteSendMsgQueue)) {
                        continue;
                    }

                    isSleep = false;

                    // take blocks if the queue was emptied between the isEmpty check and this
                    // call.
                    ByteSendMsg byteSendMsg = byteSendMsgQueue.take();
                    // The boolean result is not used, and the message has already been removed
                    // from its queue.
                    sendByForwardId(rs, forwardId, forwardConfigId, byteSendMsg);
                }

                if (isSleep) {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // Catching every exception here keeps the worker loop running after a failed pass.
                logger.error("转发服务-->消费线程消费消息发生异常", e);
            }
        }
    }

    /**
     * 根据转发配置ID选择对应协议发送消息
     *
     * @param rs              Rs
     * @param forwardId       转发协议ID
     * @param forwardConfigId 转发配置ID
     * @param byteSendMsg     消息
     */
    private boolean sendByForwardId(RecordSet rs, String forwardId, String forwardConfigId, ByteSendMsg byteSendMsg) {

        try {

            // Only the first cache record matching the config id is read (limit 1, offset 0).
            RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal(
                "forward_config_id", forwardConfigId), 1, 0, "");
            String type = configCacheRs.getStr("type");

            if ("rabbitmq".equals(type)) {
                rs.getMeta().get("iiot_forward_client_rabbitmq").call("sendBytes",
                    forwardId, forwardConfigId, byteSendMsg);
            } else if ("mqtt".equals(type)) {
                rs.getMeta().get("iiot_forward_client_mqtt").call("sendBytes",
                    forwardId, forwardConfigId, byteSendMsg);
            }

            // true only means that no exception was thrown. A type other than rabbitmq or mqtt
            // sends nothing and still returns true.
            return true;
        } catch (Exception e) {
            logger.error("转发服务-->转发消息至客户端发生异常", e);
        }

        return false;
    }

    /**
     * 根据配置ID选择对应协议发送消息
     *
     * @param rs       Rs
     * @param configId 转发配置ID
     * @param message  发送消息
     * @return 是否发送成功
     */
    private boolean sendIfSessionExitByConfigId(RecordSet rs, String configId, byte[] message) {

        try {
            // Uses the same type lookup as sendByForwardId, but calls sendIfSessionExit with a raw
            // byte array instead of a queued message.
            RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal(
                "forward_config_id", configId), 1, 0, "");
            String type = configCacheRs.getStr("type");

            if ("rabbitmq".equals(type)) {
                rs.getMeta().get("iiot_forward_client_rabbitmq").call("sendIfSessionExit",
                    configId, message);
            } else if ("mqtt".equals(type)) {
                rs.getMeta().get("iiot_forward_client_mqtt").call("sendIfSessionExit",
                    configId, message);
            }

            return true;
        } catch (Exception e) {
            logger.error("转发服务-->转发客户端发送消息异常", e);
        }

        return false;
    }

    /**
     * 文件补偿机制
     *
     * @param rs
     */
    public void makeupSendData(RecordSet rs) {
        // The sorted-set key is scoped to the current replica name.
        String key = String.format("iiot:file:forward:%s", DataServiceConstant.CURRENT_REPLICA_NAME);
        boolean isSuccess;
        try {
            do {
                // Each iteration fetches one flag with zfirst. A blank result means there is
                // nothing left, and the run ends.
                String fileFlag = (String) DataServiceConstant.Rs.RS_REDIS.call("zfirst", key);
                if (StringUtils.isBlank(fileFlag)) {
                    isSuccess = false;
                } else {
                    // A flag has the form configId|fileName|fileKey. StringUtils.split merges
                    // adjacent separators, so "a||b" yields two parts and counts as malformed.
                    String[] fileFlagArray = StringUtils.split(fileFlag, "|");
                    if (fileFlagArray.length != 3) {
                        // A malformed flag is removed, but the run still stops here, so the next
                        // flag waits for the next call.
                        isSuccess = false;
                        logger.error("转发服务-->转发文件标识长度异常，删除标识{}", fileFlag);
                        DataServiceConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
                    } else {
                        String configId = fileFlagArray[0];
                        String fileName = fileFlagArray[1];
                        String fileKey = fileFlagArray[2];
                        byte[] buffer = FileRedisUtil.read(rs.getMeta(), DataServiceConstant.TEMP_DIR, fileName, fileKey);
                        if (null == buffer || buffer.length == 0) {
                            logger.warn("转发服务-->转发内容【{}】为空，删除标识缓存", fileFlag);
                            FileRedisUtil.remove(rs, DataServiceConstant.TEMP_DIR, configId, fileName, fileKey);
                            // Empty content counts as success, so the loop moves on to the next
                            // flag.
                            isSuccess = true;
                        } else {
                            // On failure the file and flag are kept and the loop stops, so the
                            // same flag is retried on the next call.
                            isSuccess = sendIfSessionExitByConfigId(rs, configId, buffer);
                            if (isSuccess) {
                                logger.info("转发服务-->转发文件【{}】转发成功", fileFlag);
                                FileRedisUtil.remove(rs, DataServiceConstant.TEMP_DIR, configId, fileName, fileKey);
                            } else {
                                logger.error("转发服务-->转发文件【{}】转发失败", fileFlag);
                            }
                        }
                    }
                }
            } while (isSuccess);
        } catch (Exception ex) {
            logger.error("转发服务-->转发文件自动转发发生异常：【{}】{}", key, ex.toString());
        }
    }

    /**
     * Always returns false here.
     */
    public boolean send(RecordSet rs, Object object) {
        return false;
    }


    /**
     * 消费redis自动缓存消息
     *
     * @param rs       RecordSet
     * @param forwardId 转发ID
     */
    public void consumeRedisCacheMsg(RecordSet rs, String clientType,String forwardId) {
        RecordSet rabbitmqClientRs = rs.getMeta().get("iiot_forward_client_rabbitmq");
        RecordSet mqttClientRs = rs.getMeta().get("iiot_forward_client_mqtt");
        // Loads up to 100000 cache configs for this forward id.
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_cache").find(
                Filter.equal("forward_id", forwardId), 100000, 0, null);
        if (configRs == null || !configRs.any()) return;

        RecordSet redis = rs.getMeta().get("redis_utils");

        for (RecordSet item : configRs) {
            // A config must match the type named by clientType when that type is rabbitmq, mqtt or
            // api. Any other clientType passes this filter, but the inner loop has no branch for
            // it, so popped entries are not sent.
            if (("rabbitmq".equals(clientType) && !"rabbitmq".equals(item.getStr("type"))) ||
                    ("mqtt".equals(clientType) && !"mqtt".equals(item.getStr("type"))) ||
                    ("api".equals(clientType) && !"api".equals(item.getStr("type")))) {
                continue;
            }
            // Configs with is_cache unset or false are skipped.
            if (item.getBoolean("is_cache") == null || !item.getBoolean("is_cache")) continue;
            // Repeats the forward_id check for rabbitmq and mqtt only. The query above already
            // filters on forward_id.
            if (("rabbitmq".equals(clientType) && !forwardId.equals(item.getStr("forward_id"))) || ("mqtt".equals(clientType) && !forwardId.equals(item.getStr("forward_id")))) {
                continue;
            }

            String configId = item.getStr("forward_config_id");
            String redisKey = String.format("iiot:data:dataservice:cache:%s", configId);

            Boolean hasNext = true;
            int maxBatch = 500;
            while (hasNext) {
                // lpop removes up to 500 entries before any of them is sent. An expired entry or a
                // failed send is therefore not put back.
                List<String> vals = (List<String>) redis.call("lpop", redisKey, maxBatch);
                if (vals == null || vals.size() == 0) {
                    break;
                }
                // One timestamp serves the whole batch. An entry is sent while now <= expireTime,
                // so an entry expiring at exactly this millisecond is still sent.
                Long now = System.currentTimeMillis();
                for (String val : vals) {
                    if ("rabbitmq".equals(clientType)) {
                        CacheRabbitMQSendMsg cache = JSON.parseObject(val, CacheRabbitMQSendMsg.class);
                        if (now <= cache.expireTime) {
                            RabbitMQSendMsg rabbitMQSendMsg = cache.sendMsg;
                            rabbitmqClientRs.call("send", rabbitMQSendMsg);
                        }
                    } else if ("mqtt".equals(clientType)) {
                        CacheMqttSendMsg cache = JSON.parseObject(val, CacheMqttSendMsg.class);
                        if (now <= cache.expireTime) {
                            mqttClientRs.call("send", cache.sendMsg);
                        }
                    } else if ("api".equals(clientType)) {
                        // Cached api entries are parsed with the same class as mqtt entries.
                        CacheMqttSendMsg cache = JSON.parseObject(val, CacheMqttSendMsg.class);
                        if (now <= cache.expireTime) {
                            rs.getMeta().get("iiot_forward_client_api").call("send", cache.sendMsg);
                        }
                    }
                }
                // A short batch means the list is drained. A batch of exactly 500 triggers one
                // more lpop, which returns empty and breaks.
                if (vals.size() < maxBatch) {
                    hasNext = false;
                }
            }
        }
    }

    /**
     * 凌晨1点至3点之间清理超过保留天数的转发文件
     *
     * @param rs RecordSet
     */
    public void checkRetentionTimeOfFile(RecordSet rs) {
        LocalTime now = LocalTime.now();
        LocalTime oneAM = LocalTime.of(1, 0);
        LocalTime threeAM = LocalTime.of(3, 0);
        // isBefore and isAfter are strict, so exactly 01:00 and 03:00 still run. 03:00:01 is after
        // 03:00 and returns.
        if (now.isBefore(oneAM) || now.isAfter(threeAM)) {
            return;
        }
        // Reads keep_file_day for up to 100000 forward records, with no filter.
        List<Map<String, Object>> umList = rs.getMeta().get("iiot_forward").search(null,
                Collections.singletonList("keep_file_day"), 100000, 0, null);
        if (umList == null || umList.size() == 0) {
            return;
        }
        for (Map<String, Object> um : umList) {
            String forwardId = um.get("id").toString();
            // A missing or unparsable value becomes 0, and that forward is skipped.
            int keepFileDays = MapUtils.getIntValue(um, "keep_file_day", 0);
            if (keepFileDays <= 0) {
                continue;
            }
            // This key uses the forward id, while makeupSendData builds its key from the replica
            // name.
            String key = String.format("iiot:file:forward:%s", forwardId);
            try {
                do {
                    // A range of 0 to 0 returns only the lowest-scored flag. The check below
                    // treats that score as a creation time in milliseconds.
                    List<Tuple<String, Double>> fileFlags = (List<Tuple<String, Double>>) DataServiceConstant.Rs.RS_REDIS.call(
                            "zrangeWithScores", key, 0, 0);
                    if (CollectionUtils.isEmpty(fileFlags)) {
                        break;
                    }
                    String fileFlag = fileFlags.get(0).getItem1();
                    String[] fileFlagArray = StringUtils.split(fileFlag, "|");
                    if (fileFlagArray.length != 3) {
                        logger.error("转发服务-->转发文件标识长度异常，删除标识{}", fileFlag);
                        DataServiceConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
                    } else {
                        double createTime = fileFlags.get(0).getItem2();
                        // The flag expires once score + days × 86400 × 1000 is no longer ahead of
                        // now. For example, 7 days adds 604,800000 ms. The first flag still within
                        // its retention ends the scan, because later flags have higher scores. The
                        // day-times-86400 product is int arithmetic and stays exact up to 24855
                        // days.
                        if (createTime + keepFileDays * 86400 * 1000L > System.currentTimeMillis()) {
                            break;
                        }

                        String fileName = fileFlagArray[1];
                        String fileKey = fileFlagArray[2];
                        // The forward id is passed where makeupSendData passes the config id.
                        FileRedisUtil.remove(rs, DataServiceConstant.TEMP_DIR, forwardId, fileName, fileKey);
                    }
                } while (true);
            } catch (Exception ex) {
                // An exception stops the scan for this forward only; the loop then moves on to the
                // next forward.
                logger.error("转发服务-->转发文件过期删除发生异常：【{}】{}", key, ex.toString());
            }
        }
    }

    @SDK.MethodService(description = "获取消息数量")
    public int getQueueSize(RecordSet rs) {
        // Sums the sizes of every buffered queue. Other threads may add or take messages during
        // iteration, so the total is only an approximate snapshot.
        Integer cacheSize = 0;
        Collection<Map<String, LinkedBlockingQueue<ByteSendMsg>>> list = forward2ConfigMsg.values();
        for (Map<String, LinkedBlockingQueue<ByteSendMsg>> map : list) {
            for (LinkedBlockingQueue<ByteSendMsg> linkedBlockingQueue:map.values()) {
                cacheSize += linkedBlockingQueue.size();
            }
        }
        return cacheSize;
    }
}
