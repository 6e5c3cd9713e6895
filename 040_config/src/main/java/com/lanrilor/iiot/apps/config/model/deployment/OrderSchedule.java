/*
 * Splits a pipe-delimited message into entity id, gateway id, request id and an optional user id.
 * It then checks that the entity record exists and that the gateway has a live session. Only when
 * both hold does it hand the config-file send to the iiot_config_file_processor model.
 */
package com.lanrilor.iiot.apps.config.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 功能描述: 调用执行配置文件下发
 */
@SDK.Model(name = "iiot_edgeconfig_order_schedule", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "工程配置指令下发调度模型")
public class OrderSchedule extends Model {
    private static final Logger logger = LoggerFactory.getLogger(OrderSchedule.class);

    public void send(RecordSet rs, String message) {
        // The expected format is "entityId|gatewayId|requestId[|userId]", and a message with fewer
        // than three fields fails here with an index error. String.split drops trailing empty
        // fields, so "e1|g1|r1|" yields three elements and the user id stays "".
        String[] messageList = message.split("\\|");
        String entityId = messageList[0];
        String gatewayId = messageList[1];
        String optEntityIdRequestId = messageList[2];
        String optUserId = "";
        if (messageList.length >= 4) {
            optUserId = messageList[3];
        }
        // The literal text "null" in the request-id field is turned into a real null before it is
        // passed on.
        if ("null".equals(optEntityIdRequestId)) {
            optEntityIdRequestId = null;
        }
        List<String> properties = Arrays.asList("is_enable", "gateway", "networkmode");
        // Fetches at most one row by exact id, and only whether a row exists is used. A missing
        // entity aborts with an AppException.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", entityId), properties, 1, 0, null);
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException("找不到当前实体，请检查参数");
        }
        RecordSet sessions = (RecordSet)rs.getMeta().get("net_manager").call("findSessions",new Object[]{"netty_channel","iiot_access","1",gatewayId});
        // With no session for this gateway, the send is skipped after a log line and no error
        // reaches the caller.
        if(sessions == null||!sessions.any()){
            logger.info("设备关联的smdc未连接，无法下发工程文件");
            return;
        }
        rs.getMeta().get("iiot_config_file_processor").call("executeConfigSendSmdc",new Object[]{entityId,gatewayId,optEntityIdRequestId,optUserId});
    }
}
