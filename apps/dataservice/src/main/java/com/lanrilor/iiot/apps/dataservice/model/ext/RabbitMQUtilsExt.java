/*
 * Extends the RabbitMQ utility model. On connect it registers subscriptions for the connected
 * forward and drains Redis-buffered messages for it. On receive it hands decoded messages to the
 * RabbitMQ consumer model. A static map records which utils record serves each forward config id;
 * getRabbitMqUtilsId reads it.
 */
package com.lanrilor.iiot.apps.dataservice.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "rabbitmq_utils", parent = "rabbitmq_utils", type = SDK.Model.ModelType.Data, displayName = "RabbitMQ模型拓展", description = "RabbitMQ操作")
public class RabbitMQUtilsExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(RabbitMQUtilsExt.class);

    /**
     * Static and shared across records: maps forward_config_id to the id of the utils record whose
     * connection registered it. It is never cleared here.
     */
    private static Map<String,String> forwardConfigIdMqUtilsId = new HashMap<>();
    public void onClientConnected(RecordSet rs,String channelId){
        logger.info("rabbit协议客户端建立连接:{}",channelId);
        rs.callSuper(RabbitMQUtilsExt.class,"onClientConnected",channelId);
        // Subscription errors are caught inside dealSubscribe, so the Redis drain below still
        // runs.
        dealSubscribe(rs,channelId);
        try {
            // The channel id doubles as the forward id for the Redis cache lookup.
            rs.getMeta().get("iiot_forward_client").call("consumeRedisCacheMsg","rabbitmq",channelId);
        }catch (Exception e){
            logger.error("rabbitmq客户端处理缓存数据失败：" + e);
        }
    }

    /**
     * Treats channelId as the forward_id. For every cached subscribe config of that forward, it
     * records this record as the config's owner and registers the subscription with an empty
     * client id.
     */
    private void dealSubscribe(RecordSet rs,String channelId){
        try {
            Filter filter = Filter.equal("forward_id",channelId);
            filter.and(Filter.equal("rw_model","subscribe"));
            List<String> properties = Arrays.asList("forward_config_id","custom_topic");
            // Only the two needed properties are fetched, up to 1000000 rows.
            List<Map<String, Object>> iiotForwardConfigCache = rs.getMeta().get("iiot_forwardconfig_cache").search(filter,properties,1000000,0,null);
            if(iiotForwardConfigCache == null || iiotForwardConfigCache.size() == 0 ){
                return;
            }
            String[] ids = rs.getIds();
            // The first id of the record set identifies this utils record; rs is expected to be
            // non-empty.
            String id = ids[0];
            rs.getMeta().get("redis_utils");
            String forwardId = channelId;
            // Unlike the MQTT handler, there is no de-duplication by topic here, so every
            // subscribe config gets its own addSubscribeWithLock call.
            for(Map<String,Object> forwardConfigItem: iiotForwardConfigCache){
                //获取当前topic
                String topic = (String) forwardConfigItem.get("custom_topic");
                //获取配置id
                String forwardConfigId = (String) forwardConfigItem.get("forward_config_id");
                forwardConfigIdMqUtilsId.put(forwardConfigId,id);
                rs.getMeta().get("iiot_forwardconfig_cache")
                        .call("addSubscribeWithLock","rabbitmq",forwardId,forwardConfigId,"");
            }
        }catch (Exception e){
            logger.error("rabbitmq 建立连接事件异常",e);            
        }
    }

    public void onReceive(RecordSet rs, String bussId, String topic, byte[] buffer) {
        // The parent receive runs first. Exceptions from it or from the consumer are not caught in
        // this method.
        rs.callSuper(RabbitMQUtilsExt.class, "onReceive", bussId, topic, buffer);
        //检测到取订阅了信息
        String msg = new String(buffer);
        rs.getMeta().get("iiot_rabbitmq_consumer").call("onReceive",bussId,topic,msg);
    }

    public static String getRabbitMqUtilsId(String forwardConfigId){
        return forwardConfigIdMqUtilsId.get(forwardConfigId);
    }
}
