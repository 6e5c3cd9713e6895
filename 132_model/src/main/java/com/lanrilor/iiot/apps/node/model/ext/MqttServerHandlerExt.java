/*
 * Extends the MQTT server's new-client hook: after the parent handling runs, it maps the session
 * to a client id and checks a Redis hash for an edge order cached for that client. If one is
 * found, it looks up the device entity's mark, sends the order, and then deletes the cache entry.
 * Errors in delivery are logged and swallowed, and the business data-access connection is closed
 * at the end.
 */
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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className MqttServerHandlerExt
 * @Description mqtt服务具体实现
 */
@SDK.Model(name = "mqtt_server_handler", parent = "mqtt_server_handler",
        displayName = "mqtt服务端处理器", type = SDK.Model.ModelType.Data)
public class MqttServerHandlerExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(MqttServerHandlerExt.class);

    public void onNewClientAccepted(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
        //接口本身功能调用
        rs.callSuper(MqttServerHandlerExt.class, "onNewClientAccepted",
                new Object[]{sessionId, extendArgs}
        );

        //下发缓存的边缘指令
        try {
            // The sessionId is used as the netty_channel record id to reach the client_id.
            RecordSet nettyChannel = rs.getMeta().get("netty_channel").browse(sessionId);
            String clientId = nettyChannel.getStr("client_id");
            RecordSet redis = rs.getMeta().get("redis_utils");
            // A null or blank value means no order is waiting for this client.
            String orderString = (String) redis.call("hget", new Object[]{"iiot:order:edgelog", clientId});
            if (StringUtils.isNotBlank(orderString)) {
                // The client id is also used as the entity id; the query takes at most one row.
                RecordSet entityInfo = rs.getMeta().get("iiot_thing_entity")
                        .find(Filter.equal("id", clientId),1,0,"");
                String sn =entityInfo.getStr("mark");
                OrderMessage orderMessage = JSON.parseObject(orderString, OrderMessage.class);
                rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice",new Object[]{clientId,sn,orderMessage});
                // The delete runs only after the send returns, so a failed send leaves the order
                // cached for a later connection.
                redis.call("hdel", new Object[]{"iiot:order:edgelog", Arrays.asList(clientId)});
            }
        } catch (Exception ex) {
            // The exception is not rethrown, so the connection close below still runs.
            logger.error("边缘管理-->mqtt连接扩展:beforeClientDisconnect失败：" + ex.getMessage());
        }

        //关闭数据访问连接
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
