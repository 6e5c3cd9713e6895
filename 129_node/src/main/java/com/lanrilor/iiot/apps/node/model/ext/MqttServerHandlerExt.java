package com.lanrilor.iiot.apps.node.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.node.common.message.OrderMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  @Description Mqtt服务端处理器扩展模型
 */
@SDK.Model(
    name = "mqtt_server_handler",
    parent = "mqtt_server_handler",
    displayName = "mqtt服务端处理器",
    type = SDK.Model.ModelType.Data
)
public class MqttServerHandlerExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(MqttServerHandlerExt.class);

    /**
     * This set is per instance and unsynchronized. A client id is held only while its ping is
     * being handled, so a reconnected client is checked again.
     */
    private final Set<String> connectClientIds = new HashSet<>();

    public void onPing(RecordSet rs, String clientId) {
        rs.callSuper(MqttServerHandlerExt.class, "onPing", new Object[]{clientId});
        // The id is marked before the lookup and released after it, so a failed send is retried on later pings.
        if(connectClientIds.contains(clientId)) {
            return;
        }
        connectClientIds.add(clientId);
        try {
            RecordSet redis = rs.getMeta().get("redis_utils", new String[0]);
            String orderString = (String)redis.call("hget", new Object[]{"iiot:order:edgelog", clientId});
            // A log order cached in redis for an offline device is sent on its next ping, then
            // the hash field is removed. If the send throws, the cached order stays.
            if(StringUtils.isNotBlank(orderString)) {
                // This assumes the MQTT client id equals the entity id.
                RecordSet entityInfo = rs.getMeta().get("iiot_thing_entity", new String[0]).find(Filter.equal("id", clientId), 1, 0, "");
                String sn = entityInfo.getStr("mark");
                OrderMessage orderMessage = JSON.parseObject(orderString, OrderMessage.class);
                // 下发缓存的日志配置指令，随后删除缓存
                rs.getMeta().get("iiot_thing_order", new String[0]).call("sendOrderToDevice", new Object[]{
                        clientId,
                        sn,
                        orderMessage
                });
                redis.call("hdel", new Object[]{"iiot:order:edgelog", Arrays.asList(clientId)});
            }
        } catch (Exception ex) {
            logger.error("边缘管理-->mqtt连接扩展:onPing失败：" + ex.getMessage());
        }
        connectClientIds.remove(clientId);
        // Unlike the schedule model, this runs on both success and failure, and also after
        // callSuper.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
