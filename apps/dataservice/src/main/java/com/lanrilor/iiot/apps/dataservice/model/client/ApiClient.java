/*
 * Posts a forward message to the HTTP endpoint set in its forward config and, when the post fails,
 * parks the message in a Redis hash. send reads url, timeout, success field and code, and the
 * retry settings from the iiot_forwardconfig_cache model. It then posts the first element of
 * SendMessage through OkHttpUtil, with or without retries. On success it counts the success on the
 * config; otherwise it calls addRedisCacheMsg. That method stores the message with an expiry stamp
 * under a generated id, trims the hash to a configured size and refreshes the key's TTL.
 */
package com.lanrilor.iiot.apps.dataservice.model.client;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.OkHttpUtil;
import com.lanrilor.iiot.apps.dataservice.common.message.CacheSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.SendMsg;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forward_client_api", parent = "iiot_forward_client", displayName = "Api客户端", type = SDK.Model.ModelType.Data)
public class ApiClient extends Model {
    /**
     * Not stored; the defaults identify this client as type key api with the name API.
     */
    static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("api");
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("API");

    private static final Logger logger = LoggerFactory.getLogger(ApiClient.class);

    public boolean send(RecordSet rs, Object msg) {
        SendMsg apiSendMsg = (SendMsg) msg;
        // The config row is looked up by ForwardConfigId, and its fields drive every step below.
        RecordSet cacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", apiSendMsg.ForwardConfigId), 0, 0, "");
        Boolean isRetry = cacheRs.getBoolean("is_retry");
        int retryTimes = cacheRs.getInt("retry_times");
        int delay = cacheRs.getInt("delay");
        String successField = cacheRs.get("success_field").toString();
        String successCode = cacheRs.get("success_code").toString();
        // time_out goes through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException.
        int timeOut = Integer.parseInt(cacheRs.get("time_out").toString());
        String url = cacheRs.get("url").toString();
        cacheRs.get("mode").toString();
        // Only the first element of SendMessage is posted as the body, converted with
        // String.valueOf.
        String params = String.valueOf(apiSendMsg.SendMessage.get(0));
        Map<String, String> respMap = null;
        // Boolean.TRUE.equals treats a null is_retry as no retry.
        if (Boolean.TRUE.equals(isRetry)) {
            respMap = OkHttpUtil.postByRetry(url, params, timeOut, successField, successCode, retryTimes, delay);
        } else {
            respMap = OkHttpUtil.post(url, params, timeOut, successField, successCode);
        }
        // The logged body is the error text when it is present and non-empty, and otherwise the
        // success entry.
        String respBody = ObjectUtils.isNotEmpty(respMap.get("error")) ? respMap.get("error") : respMap.get("success");

        // Success is decided by whether the success key is present, not by the logged body.
        if (respMap.containsKey("success")) {
            logger.info("API调用接口成功,url:【{}】, 请求参数:【{}】, 响应结果:【{}】", url, params, respBody);
            //统计次数
            rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatSuccessTotal", apiSendMsg.ForwardConfigId);
            return true;
        }
        logger.info("API调用接口失败,url:【{}】, 请求参数:【{}】, 响应结果:【{}】", url, params, respBody);

        // Only the failure path caches, and only when the config allows it.
        addRedisCacheMsg(rs, apiSendMsg);

        return false;
    }

    /**
     * 数据加入缓存队列
     *
     * @Param sendMsg
     */
    private void addRedisCacheMsg(RecordSet rs, SendMsg sendMsg) {
        //配置id为空，数据无法缓存
        if (StringUtils.isBlank(sendMsg.ForwardConfigId)) {
            return;
        }
        logger.info("本次api调用失败，消息缓存进redis:{}", sendMsg);

        RecordSet cacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", sendMsg.ForwardConfigId), 0, 0, "");
        // A missing config row leaves no cache settings to read.
        if (cacheRs == null || !cacheRs.any()) {
            return;
        }
        //判断是否开启缓存
        Boolean isCache = cacheRs.getBoolean("is_cache");
        if (isCache == null || !isCache) {
            logger.info("缓存未开启，跳过执行....");
            return;
        }

        //获取缓存信息
        Long cacheTime = cacheRs.getLong("cache_time");
        if (cacheTime == null) {
            logger.info("缓存时间没有值，跳过执行....");
            return;
        }

        // cache_time is in minutes: 30 gives 1800 seconds here and an expireTime 1,800,000 ms
        // ahead. The same seconds value becomes the key's TTL.
        Long cacheTimeSeconds = cacheTime * 60L;
        Long expireTime = System.currentTimeMillis() + cacheTimeSeconds * 1000L;

        //生成数据
        CacheSendMsg cacheSendMsg = new CacheSendMsg(expireTime, sendMsg);
        //序列化
        String cacheSendMsgVal = JSON.toJSONString(cacheSendMsg);

        RecordSet redis = rs.getMeta().get("redis_utils");
        String redisKey = String.format("iiot:data:dataservice:hashCache:%s", sendMsg.ForwardConfigId);
        // Each cached message gets its own generated hash field, so repeated failures of the same
        // message add separate entries.
        String snowId = IdGenerator.nextId();
        //推送到数据队列
        redis.call("hset", redisKey, snowId, cacheSendMsgVal);
        Long currCacheCount = (Long) redis.call("hlen", redisKey);
        // The cap comes from iiot_dataservice.cache and defaults to 100000 entries.
        Integer cacheCountConfig = ConfigUtils.getInt("iiot_dataservice.cache", 100000);
        // Over the cap the oldest fields are removed; the generated ids sort by creation time.
        if (currCacheCount > cacheCountConfig) {
            List<String> fields = new ArrayList<>((Set<String>) redis.call("hkeys", redisKey));
            Collections.sort(fields);
            // Deletes the surplus from the front of the sorted list: at 100003 entries with a cap
            // of 100000, the first three fields are removed.
            redis.call("hdel", redisKey, fields.subList(0, fields.size() - cacheCountConfig));
        }

        // EXPIRE applies to the whole hash and is reset on every add, so the key lives cache_time
        // minutes after the latest failure.
        redis.call("expire", redisKey, cacheTimeSeconds);
    }

    /**
     * No-op: the API client holds no connection, so there is nothing to close for forwardId.
     */
    public void exitClient(RecordSet rs, String forwardId) {
        logger.info("api转发协议不需要关闭客户端，跳过执行...");
    }
}
