/*
 * Handles replica-change messages split on '|'. analysisMessageFlag returns the second field, the
 * replica service name, or null when the message has fewer than three fields. start logs the
 * message and triggers the websocket client set-up and subscription on the
 * iiot_dataservice_opcua_startup model.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 副本更新事件同步模型
 * 
 */
@Model(name = "iiot_replica_change_async",
     parent = "iiot_base_deployment",
     type = Model.ModelType.Data,
     displayName = "副本更新事件同步模型")
public class ReplicaChangeAsync extends BaseModel<ReplicaChangeAsync> {
    private static final Logger logger = LoggerFactory.getLogger(ReplicaChangeAsync.class);

    /**
     * 解析消息标志
     *
     * @param rs 数据集
     * @param message 消息内容
     * @return 解析后的消息flag
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // 解析消息
        String[] arrays = message.split("\\|");
        // 校验消息格式
        if (arrays.length < 3) {
            // For example "a|b" gives null, while "a|b|c" gives "b".
            return null;
        }

        // 返回副本服务名称
        return arrays[1];
    }

    /**
     * 启动服务
     *
     * @param rs 数据集
     * @param message 消息内容
     */
    public void start(RecordSet rs, String message) {
        // The message is only logged; its content does not affect the call below.
        logger.info("接收到副本启动事件消息：{}", message);
        // 初始化websocket客户端并订阅数据
        rs.getMeta().get("iiot_dataservice_opcua_startup").call("initWebsocketClientAndSubscribe");
    }

}
