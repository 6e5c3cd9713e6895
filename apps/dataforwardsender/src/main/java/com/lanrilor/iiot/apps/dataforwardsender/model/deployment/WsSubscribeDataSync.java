/*
 * Applies websocket subscription change messages to the forward rule engine on the replicas they
 * target. analysisMessageFlag returns the second "|" segment as the handler name. Each handler
 * checks the exact segment count and passes the third segment, the websocket group, to
 * needHandleMessage. That check compares the group with the replica name Startup stored in
 * DataForwardSenderConstant. create, idPathSessionIdMapDelete and clearSessionCache expect four
 * segments, while alarm_create and alarm_delete expect five. Rejected messages are logged and
 * ignored.
 */
package com.lanrilor.iiot.apps.dataforwardsender.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataforwardsender.common.DataForwardSenderConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataservice_ws_subscribe_update_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "websocket订阅信息数据同步模型")
public class WsSubscribeDataSync extends BaseModel<WsSubscribeDataSync> {

    private static final Logger logger = LoggerFactory.getLogger(WsSubscribeDataSync.class);

    /**
     * Messages with fewer than three segments return null. Longer messages are routed regardless,
     * and the exact length is checked later in the handler.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 3) {
            return null;
        }
        // 第二段即需要调用的方法名
        return arrays[1];
    }

    /**
     * A message is handled when its group contains "websocket" or exactly equals this replica's
     * name. For example, in single mode the name is "server", so group "server" is handled and
     * group "node-2" is skipped. Both comparisons are case-sensitive.
     */
    private boolean needHandleMessage(String websocketGroup){
        boolean needHandle = true;
        // 分组含 websocket 或与当前副本名称一致时才需要处理
        if (!websocketGroup.contains("websocket") && !websocketGroup.equals(DataForwardSenderConstant.CURRENT_REPLICA_NAME)) {
            needHandle = false;
        }
        return needHandle;
    }

    /**
     * 新增
     *
     * @param rs      rs
     * @param message 消息
     */
    public void create(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // Because the message is split on every "|", any "|" inside the JSON payload adds segments
        // and causes the message to be rejected here.
        if (arrays.length != 4) {
            logger.error("iiot_dataservice_ws_subscribe_update_async-> create 参数异常，message:{}", message);
            return;
        }
        String websocketGroup = arrays[2];
        if(!needHandleMessage(websocketGroup)){
            logger.info("iiot_dataservice_ws_subscribe_update_async-> create 收到消息无需处理，message:{}", message);
            return;
        }
        String params = arrays[3];
        // The fourth segment must be a JSON array of objects, each parsed into a Map. Malformed
        // JSON makes fastjson throw, and nothing in this method catches the exception.
        List<Map> valuesList = JSON.parseArray(params, Map.class);
        rs.getMeta().get("iiot_forward_rule_engine").call("websocketConfigMapAdd", valuesList);
        logger.info("iiot_dataservice_ws_subscribe_update_async-> create，websocketGroup:[{}], arams:{}", websocketGroup, params);
    }

    /**
     * 删除单个数据
     * @param rs rs
     * @param message 信息
     */
    public void idPathSessionIdMapDelete(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if (arrays.length != 4) {
            logger.error("iiot_dataservice_ws_subscribe_update_async-> idPathSessionIdMapDelete 参数异常，message:{}", message);
            return;
        }
        String websocketGroup = arrays[2];
        if(!needHandleMessage(websocketGroup)){
            logger.info("iiot_dataservice_ws_subscribe_update_async-> idPathSessionIdMapDelete 收到消息无需处理，message:{}", message);
            return;
        }
        String params = arrays[3];
        // String.split drops trailing empty parts, so "e1,p1," yields two parts and is rejected
        // just like a missing field.
        String[] splits = params.split(",");
        if(splits.length!=3){
            logger.error("iiot_dataservice_ws_subscribe_update_async-> idPathSessionIdMapDelete 方法参数异常，params:{}",params);
            return;
        }
        String entityId = splits[0];
        String propertyId = splits[1];
        String sessionId = splits[2];
        rs.getMeta().get("iiot_forward_rule_engine").call("idPathSessionIdMapDelete", entityId, propertyId, sessionId);
        logger.info("iiot_dataservice_ws_subscribe_update_async-> idPathSessionIdMapDelete，websocketGroup:[{}], params:{}", websocketGroup, params);
    }

    /**
     * 清理整个session
     * @param rs rs
     * @param message 信息
     */
    public void clearSessionCache(RecordSet rs,String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 4) {
            logger.error("iiot_dataservice_ws_subscribe_update_async-> clearSessionCache 参数异常，message:{}", message);
            return;
        }
        String websocketGroup = arrays[2];
        if(!needHandleMessage(websocketGroup)){
            logger.info("iiot_dataservice_ws_subscribe_update_async-> clearSessionCache 收到消息无需处理，message:{}", message);
            return;
        }
        String params = arrays[3];
        // The whole fourth segment is used as the session id, with no further splitting or
        // validation.
        String sessionId = params;
        rs.getMeta().get("iiot_forward_rule_engine").call("clearSessionCache", sessionId);
        logger.info("iiot_dataservice_ws_subscribe_update_async-> clearSessionCache，websocketGroup:[{}], params:{}", websocketGroup, params);
    }

    /**
     * The fourth segment is forwarded unparsed as the alarm message, and the fifth as the session
     * id. Unlike the other handlers, a successful call is not logged.
     */
    public void alarm_create(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 5) {
            logger.error("iiot_dataservice_ws_subscribe_update_async-> alarm_create 参数异常，message:{}", message);
            return;
        }
        String websocketGroup = arrays[2];
        if(!needHandleMessage(websocketGroup)){
            logger.info("iiot_dataservice_ws_subscribe_update_async-> alarm_create 收到消息无需处理，message:{}", message);
            return;
        }
        String msg = arrays[3];
        String sessionId = arrays[4];
        rs.getMeta().get("iiot_forward_rule_engine").call("websocketAlarmConfigMapAdd", msg, sessionId);
    }

    /**
     * This mirrors alarm_create, with the same five-segment layout and group check, but removes
     * the alarm subscription instead of adding it.
     */
    public void alarm_delete(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 5) {
            logger.error("iiot_dataservice_ws_subscribe_update_async-> alarm_delete 参数异常，message:{}", message);
            return;
        }
        String websocketGroup = arrays[2];
        if(!needHandleMessage(websocketGroup)){
            logger.info("iiot_dataservice_ws_subscribe_update_async-> alarm_delete 收到消息无需处理，message:{}", message);
            return;
        }
        String msg = arrays[3];
        String sessionId = arrays[4];
        rs.getMeta().get("iiot_forward_rule_engine").call("websocketAlarmConfigMapDelete", msg, sessionId);
    }

}
