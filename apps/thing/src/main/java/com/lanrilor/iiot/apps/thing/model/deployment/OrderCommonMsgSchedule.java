/*
 * Sends a command message to the connected sessions serving a thing entity. getMsg packs entity
 * id, topic and payload into one pipe-delimited string, and send unpacks it. send then checks that
 * the entity exists and is enabled, resolves which id to look sessions up by, and publishes the
 * payload as UTF-8 bytes to every session net_manager returns for that id.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 指令下发模型
 */
@SDK.Model(name = "iiot_order_common_schedule", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data
        , displayName = "指令下发通用调度模型")
public class OrderCommonMsgSchedule extends Model {

    private static final Logger logger = LoggerFactory.getLogger(OrderCommonMsgSchedule.class);

    /**
     * Builds the format that send expects: "entityId|topic|msg".
     */
    public String getMsg(RecordSet rs, String entityId, String topic, String msg) {
        return entityId + '|' + topic + '|' + msg;
    }

    public void send(RecordSet rs, String message) {
        // None of the three parts may contain '|'. If msg is "a|b", only "a" is sent, because
        // msgList[2] ends at the next pipe.
        String[] msgList = message.split("\\|");
        String entityId = msgList[0];
        String topic = msgList[1];
        String msg = msgList[2];


        /* ----------------------------------------- 核验实体类是否启用 ----------------------------------------- */

        List<String> properties = Arrays.asList("is_enable", "gateway", "networkmode");
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(
                // 查询条件
                Filter.equal("id", entityId),
                // 属性列表
                properties,
                // 条数上限
                1,
                // 起始下标
                0,
                // 排序：OrderBy
                null
        );
        if (entityList.size() == 0) {
            throw new MetaException("找不到当前实体，请检查参数");
        }
        Map<String, Object> entityItem = entityList.get(0);
        // Only the exact string "1" counts as enabled.
        if (!"1".equals(entityItem.get("is_enable"))) {
            throw new MetaException("当前实体已停用，请先启用实体，再下发工程");
        }
        String gatewayId = null;
        // A directly connected entity is looked up by its own id. Otherwise the gateway field is
        // used, either the "value" entry of a map or the field's string form.
        if ("directConn".equals(entityItem.get("networkmode"))) {
            gatewayId = entityId;
        } else {
            Object gatewayData = entityItem.get("gateway");
            if (gatewayData == null) {
                gatewayId = null;
            } else {
                if (gatewayData instanceof Map) {
                    gatewayId = ((Map) gatewayData).get("value").toString();
                } else {
                    gatewayId = gatewayData.toString();
                }
            }
        }

        RecordSet sessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", gatewayId);
        // If there is no connected session, the method logs and returns without throwing, so the
        // caller cannot tell from this call that nothing was sent.
        if (sessions == null || !sessions.any()) {
            logger.info("设备关联的smdc未连接，无法通用指令");
            return;
        }
        // An exception from any publish ends the loop, so later sessions are not sent the message.
        // The exception is logged and not rethrown.
        try {
            for (RecordSet session : sessions) {
                session.call("publish", msg.getBytes(StandardCharsets.UTF_8), topic, 0, false);
            }
        } catch (Exception ex) {
            logger.error("发送指令异常", ex);
        }
    }
}
