/*
 * Handles a pipe-delimited send order for one entity. It parses the ids, confirms the entity
 * exists, and forwards the order to the config file processor only when the gateway has a live
 * session.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * iiot_edgeconfig_order_schedule
 * 工程配置 平台下发任务调度
 */
@SDK.Model(name = "iiot_edgeconfig_order_schedule", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data,
        displayName = "工程配置指令下发调度模型")
public class OrderSchedule extends Model {

    private static final Logger logger = LoggerFactory.getLogger(OrderSchedule.class);


    public void send(RecordSet rs, String message) {
        // The format is entityId|gatewayId|requestId with an optional fourth userId. For example,
        // "E1|G1|null|U1" gives a null request id and user U1. Fewer than three parts throws an
        // index error. Split also drops trailing empty parts, so "E1|G1|R1|" leaves the user id
        // empty.
        String[] messageList = message.split("\\|");
        String entityId = messageList[0];
        String gatewayId = messageList[1];
        String optEntityIdRequestId = messageList[2];
        String optUserId = "";
        if (messageList.length >= 4) {
            optUserId = messageList[3];
        }
        if ("null".equals(optEntityIdRequestId)) {
            optEntityIdRequestId = null;
        }
        List<String> properties = Arrays.asList("is_enable", "gateway", "networkmode");
        // Fetches at most one matching row, only to prove that the entity exists.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", entityId), properties, 1, 0, null);
        if (entityList.size() == 0) {
            throw new AppException("找不到当前实体，请检查参数");
        }
        RecordSet sessions = ((RecordSet) rs.getMeta().get("net_manager").call("findSessions", new Object[]{"netty_channel", "iiot_access", "1", gatewayId}));
        // A null or empty session set only logs, and the order is dropped without an exception.
        if (sessions != null && sessions.any()) {
            rs.getMeta().get("iiot_config_file_processor").call("executeConfigSendSmdc", entityId, gatewayId, optEntityIdRequestId, optUserId);
        } else {
            logger.info("设备关联的smdc未连接，无法下发工程文件");
        }
    }
}
