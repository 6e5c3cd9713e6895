/*
 * Forwards messages produced by forwarding configs to outside services and counts successful
 * deliveries. send passes each JSON string in a SendMsg to the third-party client model's
 * callThirdApi under the message's API code. sendHttp posts each string over HTTP instead. Both
 * add to the per-config success counter kept statically in ApiForwardConfigCache. addRedisCacheMsg
 * stores a message in a Redis hash with an expiry time when that config has caching switched on,
 * and trims the hash to a configured maximum size.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.client;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataserviceapi.common.KeyLogUtils;
import com.lanrilor.iiot.apps.dataserviceapi.common.OkHttpUtil;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.CacheSendMsg;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.SendMsg;
import com.lanrilor.iiot.apps.dataserviceapi.model.main.ApiForwardConfigCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * api客户端
 */
@Model(name = "iiot_forward_api_client", displayName = "Api客户端", type = Model.ModelType.Data)
public class ApiClient extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(ApiClient.class);
    // 日志模型
    RecordSet RS_LOG;
    RecordSet RS_API_THIRD_CLIENT; // 提交平台

    /**
     * 发送消息
     *
     * @param rs      数据记录集
     * @param msg     发送消息
     * @return 是否成功
     */
    public boolean send(RecordSet rs, Object msg) {
        // Both record sets are resolved from the first call's metadata and kept on the instance,
        // so later calls reuse them.
        if(RS_LOG == null){
            RS_LOG = rs.getMeta().get("iiot_log_loki");
        }
        if(RS_API_THIRD_CLIENT == null){
            RS_API_THIRD_CLIENT = rs.getMeta().get("iiot_forward_api_third_client");
        }
        SendMsg apiSendMsg = (SendMsg) msg;
        String apiCode = apiSendMsg.ApiCode;
        // Without an API code there is no target to call, so the whole message is dropped,
        // reported through the reduced log, and false is returned.
        if(StringUtils.isBlank(apiCode)){
            logger.debug("转发配置:{},没有匹配的接口平台的服务编码，无法转发", apiSendMsg.ForwardConfigId);
            KeyLogUtils.infoReduction(RS_LOG,"转发配置:" + apiSendMsg.ForwardConfigId + ",没有匹配的接口平台的服务编码，无法转发");
            return false;
        }
        // 调用api服务
        for (String sendMessage : apiSendMsg.SendMessage) {
            // Each entry must be a JSON object, because its fields become the parameter map for
            // callThirdApi.
            Map<String, Object> paramsMap = JSON.parseObject(sendMessage, Map.class);
            Boolean success = (Boolean) RS_API_THIRD_CLIENT.call("callThirdApi", apiCode, paramsMap);
            // Only a true result is counted; failed calls leave the counters unchanged here.
            if (success){
                ApiForwardConfigCache.incrStatSuccessTotal(apiSendMsg.ForwardConfigId);
            }
        }
        return true;
    }


    public boolean sendHttp(RecordSet rs, Object msg) {
        Map<String, String> respMap = null;
        SendMsg apiSendMsg = (SendMsg) msg;

        for (String sendMessage : apiSendMsg.SendMessage) {
            // Each raw string is posted with a 60000 ms timeout, and the returned map carries
            // either an error entry or a success entry.
            respMap = OkHttpUtil.post("http://127.0.0.1:8999/test", sendMessage,  60000, "", "");
            String respBody = "";
            respBody = ObjectUtils.isNotEmpty(respMap.get("error")) ? respMap.get("error") : respMap.get("success");
            // Success is counted from the presence of the success key in the response map.
            if (respMap.containsKey("success"))
                ApiForwardConfigCache.incrStatSuccessTotal(apiSendMsg.ForwardConfigId);

        }
        return true;

    }
     // 预留 将当前消息放入缓存 以便重试
    private void addRedisCacheMsg(RecordSet rs, SendMsg sendMsg) {
        // A message without a config id has no hash key to be cached under.
        if (StringUtils.isBlank(sendMsg.ForwardConfigId)){
            return;
        }
        logger.info("本次api调用失败，消息缓存进redis:{}", sendMsg);
        // 读取配置
        RecordSet cache_rs = rs.getMeta().get("iiot_forwardconfig_api_cache").find(Filter.equal("forward_config_id",sendMsg.ForwardConfigId),0,0,"");
        if(cache_rs == null || !cache_rs.any()){
            return;
        }
        // 判断是否开启缓存机制
        Boolean isCache = cache_rs.getBoolean("is_cache");
        if(isCache == null || !isCache){
            logger.info("缓存未开启，跳过执行....");
            return;
        }
        Long cacheTime = cache_rs.getLong("cache_time");
        if(cacheTime == null ){
            logger.info("缓存时间没有值，跳过执行....");
            return;
        }
        // cache_time is taken as minutes. For example, 5 becomes 300 seconds, which gives an
        // expiry 300000 ms from now and the same 300-second TTL on the hash.
        Long cacheTimeSeconds = cacheTime * 60;
        // 放入redis
        Long expireTime = System.currentTimeMillis() + cacheTimeSeconds * 1000;
        CacheSendMsg cacheSendMsg = new CacheSendMsg(expireTime, sendMsg);
        String cacheSendMsgVal = JSON.toJSONString(cacheSendMsg);
        RecordSet redis = rs.getMeta().get("redis_utils");
        String redisKey = String.format("iiot:data:dataservice:hashCache:%s", sendMsg.ForwardConfigId);
        // Each message gets a newly generated id as its hash field, so identical messages are
        // stored as separate entries.
        String snowId = IdGenerator.nextId();
        redis.call("hset", redisKey, snowId,  cacheSendMsgVal);
        Long currCacheCount = redis.call("hlen", redisKey);
        // 判断是否大于最大缓存数量
        Integer cacheCountConfig = ConfigUtils.getInt("iiot_dataservice.cache",100000);
        // Trim example: with the default limit of 100000 and 100003 fields, the field ids are
        // sorted and the first 3 are deleted, leaving exactly the limit.
        if( currCacheCount > cacheCountConfig){
            // 如果当前缓存数量大于最大缓存数量
            List<String> fields = new ArrayList<>((Set<String>) redis.call("hkeys", redisKey));
            // 删除最早的几个字段 (the generated ids sort by creation time)
            Collections.sort(fields);
            redis.call("hdel", redisKey, fields.subList(0, fields.size() - cacheCountConfig));
        }
        // 设置过期时间
        redis.call("expire", redisKey, cacheTimeSeconds);
    }
}
