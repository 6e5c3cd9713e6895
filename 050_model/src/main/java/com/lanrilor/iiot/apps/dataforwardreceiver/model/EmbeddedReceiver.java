/*
 * Takes payloads forwarded for one protocol type and hands their data body to a handler model and
 * service stored on the receiver record. On initialize, every protocol except OPC UA registers
 * this record with the embedded forwarder. On start, OPC UA instead starts its websocket client
 * and subscription, and submits a replica-change task. receive parses the JSON payload, sets the
 * trace id, picks the data by its dataType tag and calls the handler.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.forward.bo.ForwardPayload;
import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.iiot.apps.dataforwardreceiver.utils.TraceUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_dataforward_embedded_receiver",
        parent = "iiot_dataforward_receiver",
        type = Model.ModelType.Data,
        displayName = "嵌入式接收器"
)
public class EmbeddedReceiver extends BaseModel<EmbeddedReceiver> {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedReceiver.class);

    /**
     * For non-OPC UA types, passes the protocol type, this model's name and the record id to the
     * forwarder's registerHandler. OPC UA gets no registration here, because its feed is set up in
     * doStart.
     */
    public void doInitialize(RecordSet rs) {
        String protocolType = rs.getStr("protocol_type");
        logger.info("EmbeddedReceiver--> {} doInitialize", protocolType);
        if (!ForwardEnums.ProtocolType.OPC_UA.getKey().equals(protocolType)) {
            rs.getMeta().get("iiot_dataforward_embedded_forwarder").call(
                    "registerHandler",
                    protocolType,
                    "iiot_dataforward_embedded_receiver",
                    rs.getId()
            );
        }
    }


    public void doStart(RecordSet rs) {
        String protocolType = rs.getStr("protocol_type");
        logger.info("EmbeddedReceiver--> {} doStart", protocolType);
        if (ForwardEnums.ProtocolType.OPC_UA.getKey().equals(protocolType)) {
            // 初始化OPCUA的websocket客户端并订阅
            rs.getMeta().get("iiot_dataservice_opcua_startup")
                    .call("initWebsocketClientAndSubscribe");
            // 提交副本变更的实时任务
            RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
            // This queue name is wrapped as a one-element list and passed with "init" to the async
            // replica-change model through realTimeTaskWithArgs.
            String channel = "iiot:queue:data:replica_start";
            taskRs.call(
                    "realTimeTaskWithArgs",
                    "iiot_replica_change_async", "init", null, Collections.singletonList(channel));

        }
    }

    /**
     * Only logs. No subscription or registration is undone here.
     */
    public void doStop(RecordSet rs) {
        logger.info("EmbeddedReceiver--> {} doStop", rs.get("protocol_type"));
    }

    /**
     * 核心数据处理逻辑（转发至注册的处理器）
     */
    public boolean receive(RecordSet rs, Object payload) {
        String protocolType = rs.getStr("protocol_type");
        String handlerModelName = rs.getStr("handler_model_name");
        String handlerServiceName = rs.getStr("handler_service_name");

        try {
            // The payload must be a JSON String. Any other object type throws a
            // ClassCastException, which the catch turns into false.
            ForwardPayload forwardPayload = JSONObject.parseObject((String) payload, ForwardPayload.class);


            Map<String, Object> data = null;  // 实际数据内容
            String traceId = forwardPayload.traceId;
            // The trace id is set before traceLog, so the log line below is written under this
            // payload's trace.
            TraceUtil.setTraceId(traceId);
            TraceUtil.traceLog(() -> String.format("EmbeddedReceiver--> [%s]-> receive payload: %s", protocolType, payload));

            Map<String, String> tags = forwardPayload.tags;
            // If the tags map is missing, this line throws, and the catch returns false.
            String dataType = tags.get("dataType");
            ForwardEnums.PayloadDataType payloadDataType = ForwardEnums.PayloadDataType.fromKey(dataType);
            // The three supported types all take the same data field. Any other type is only
            // logged and leaves data null, so the check below returns false.
            switch (payloadDataType) {
                case DATAREPORT:
                    data = forwardPayload.data;
                    break;
                case REPORTALARM:
                    data = forwardPayload.data;
                    break;
                case WEBSOCKET_WRITE:
                    data = forwardPayload.data;
                    break;
                default:
                    logger.error("EmbeddedReceiver--> 暂未支持的payload数据类型：{}", payload);
            }
            // Returns false for a missing or unsupported data body.
            if(Objects.isNull(data)){
                logger.error("EmbeddedReceiver--> {}-> receive 数据为空", protocolType);
                return false;
            }

            // 调用注册的处理器

            rs.getMeta().get(handlerModelName)
                    .call(handlerServiceName, data);

        } catch (Exception e) {
            logger.error("EmbeddedReceiver--> {}-> receive payload:{} 异常{}",
                    protocolType, payload, e.getMessage(), e);
            return false;
        }
        // Returns true only when the data was handed to the handler without an exception.
        return true;
    }


    private void consumeMessages() {
    }
}
