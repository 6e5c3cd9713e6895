/*
 * Child model of the base receiver that supplies the hooks its lifecycle calls by name, plus a
 * receive entry point. For protocols other than OPC UA, initialization registers the record with
 * the embedded forwarder model, passing this model's name and the record id; for OPC UA, start
 * instead launches the websocket client and subscription and schedules a real-time task on the
 * replica-start channel. receive parses a JSON payload, sets the trace id, picks the data map by
 * the payload's dataType tag and passes it to the handler model and service named on the record.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.forward.bo.ForwardPayload;
import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.iiot.apps.dataforwardreceiver.common.DataForwardReceiverConstant;
import com.lanrilor.iiot.apps.dataforwardreceiver.utils.TraceUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataforward_embedded_receiver",
        parent = "iiot_dataforward_receiver",
        type = Model.ModelType.Data,
        displayName = "嵌入式接收器"
)
public class EmbeddedReceiver extends BaseModel<EmbeddedReceiver> {
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedReceiver.class);


    public void doInitialize(RecordSet rs){
        String protocolType = rs.getStr("protocol_type");
        logger.info("EmbeddedReceiver--> {} doInitialize", protocolType);


        // Registration hands the forwarder the protocol, this model's name and the record id; OPC
        // UA skips it and is set up in doStart instead.
        if (!ForwardEnums.ProtocolType.OPC_UA.getKey().equals(protocolType)){
            rs.getMeta().get("iiot_dataforward_embedded_forwarder")
                    .call("registerHandler",protocolType,"iiot_dataforward_embedded_receiver",rs.getId());
        }
    }

    public void doStart(RecordSet rs){
        String protocolType = rs.getStr("protocol_type");
        logger.info("EmbeddedReceiver--> {} doStart", protocolType);

        // Start does nothing beyond logging for protocols other than OPC UA.
        if (ForwardEnums.ProtocolType.OPC_UA.getKey().equals(protocolType)){

            //初始化opc ua
            rs.getMeta().get("iiot_dataservice_opcua_startup")
                    .call("initWebsocketClientAndSubscribe");

            //添加配置信息变更副本启动异步任务回调
            RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
            String channel = DataForwardReceiverConstant.RedisKey.REPLICA_START_CHANNEN;
            // Arguments passed through: task model iiot_replica_change_async, method init, a null
            // argument and a one-element list holding the channel key.
            taskRs.call("realTimeTaskWithArgs","iiot_replica_change_async","init", null, Collections.singletonList(channel));

        }

    }

    public void doStop(RecordSet rs) {
        logger.info("EmbeddedReceiver--> {} doStop", rs.get("protocol_type"));
    }

    private void consumeMessages() {

    }

    /**
     * The payload must be a JSON string of a ForwardPayload; anything else fails in the cast or
     * parse, is logged and returns false.
     */
    public boolean receive(RecordSet rs, Object payload) {
        String protocolType = rs.getStr("protocol_type");
        String handlerModelName = rs.getStr("handler_model_name");
        String handlerServiceName = rs.getStr("handler_service_name");
        try {
            ForwardPayload forwardPayload = JSONObject.parseObject((String)payload,ForwardPayload.class);
            Map<String,Object> data = null;
            String traceId = forwardPayload.traceId;
            TraceUtil.setTraceId(traceId);
            TraceUtil.traceLog(() -> String.format("EmbeddedReceiver--> [%s]-> receive payload: %s", protocolType, payload));
            Map<String,String> tags = forwardPayload.tags;
            // A payload with no tags throws NullPointerException here, which the catch below turns
            // into a false result.
            String dataType = tags.get("dataType");
            // If fromKey returns null for an unknown dataType, switching on it throws
            // NullPointerException, which is also caught below.
            ForwardEnums.PayloadDataType payloadDataType = ForwardEnums.PayloadDataType.fromKey(dataType);
            switch (payloadDataType){
                case DATAREPORT:
                    data = forwardPayload.data;
                    break;
                case REPORTALARM:
                    data = forwardPayload.data;
                    break;
                case WEBSOCKET_WRITE:
                    data = forwardPayload.data;
                default:
                    logger.error("EmbeddedReceiver--> 暂未支持的payload数据类型：{}",payload);
                    break;
            }
            if (Objects.isNull(data)) {
                logger.error("EmbeddedReceiver--> {}-> receive 数据为空",protocolType);
            }

            // The handler model and service come from this record's fields, so each receiver
            // record routes to its own callback; an exception from the handler also yields false.
            rs.getMeta().get(handlerModelName).call(handlerServiceName, data);

        }catch (Exception e){
            logger.error("EmbeddedReceiver--> {}-> receive payload:{} 异常{}",protocolType, payload,e.getMessage(),e);
            return false;
        }
        return true;

    }

}
