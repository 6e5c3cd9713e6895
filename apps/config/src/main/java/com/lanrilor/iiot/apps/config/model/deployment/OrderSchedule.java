/*
 * Sends a project config to a device only when the device's gateway has a live session. send
 * parses the message and looks up the entity's gateway. It then asks net_manager for that
 * gateway's sessions. Only when at least one session exists does it pass the entity and optional
 * operating entity to the config file processor.
 */
package com.lanrilor.iiot.apps.config.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgeconfig_order_schedule", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "工程配置指令下发调度模型")
public class OrderSchedule extends Model {
    private static final Logger logger = LoggerFactory.getLogger(OrderSchedule.class);

    public void send(RecordSet rs, String message) {
        //message 消息格式：物实体ID|操作实体ID（可为"null"）

        String[] messageList = message.split("\\|");

        String entityId = messageList[0];
        String optEntityId = messageList[1];

        if ("null".equals(optEntityId)) {
            optEntityId = null;
        }

        List<String> properties = Arrays.asList("is_enable", "gateway", "networkmode");
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", entityId), properties, 1, 0, null);

        // An unknown entity id throws instead of being skipped, unlike a missing session below.
        if (entityList.size() == 0) {
            throw new MetaException("找不到当前实体，请检查参数");
        }

        Map<String, Object> entityItem = entityList.get(0);

        String gatewayId = null;

        // A directly connected entity acts as its own gateway; otherwise the gateway field may
        // arrive as a Map holding a value key, or as a plain id.
        if ("directConn".equals(entityItem.get("networkmode"))) {
            gatewayId = entityId;
        } else {
            Object gatewayData = entityItem.get("gateway");
            if (gatewayData == null) {
                gatewayId = null;
            } else if (gatewayData instanceof Map) {
                gatewayId = ((Map) gatewayData).get("value").toString();
            } else {
                gatewayId = gatewayData.toString();
            }
        }

        RecordSet sessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", gatewayId);

        // Without a session the send is skipped with only an info log, so the caller sees no
        // error.
        if (sessions == null || !sessions.any()) {
            logger.info("设备关联的smdc未连接，无法下发工程文件");
            return;
        }

        rs.getMeta().get("iiot_config_file_processor").call("executeConfigSendSmdc", entityId, optEntityId);
    }
}
