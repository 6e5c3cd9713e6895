/*
 * Keeps the receiver model for the active forward mode and creates, starts and stops receiver
 * records through it. initForwardMode must run first: it sets the current mode and stores that
 * mode's receiver model name in receiverMap. initReceiver creates a record of that model for a
 * protocol type with its callback model and service, then initializes it. The start and stop
 * methods look up a record by protocol type and call start or stop on the first match. getReceiver
 * reads the map for any mode key.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.model;

import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.orm.Ignore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_dataforward_receiver_factory",
        type = Model.ModelType.Data,
        displayName = "接收工厂模型"
)
public class ReceiverFactory extends BaseModel<ReceiverFactory> {
    /**
     * 接收方法工厂 模型内配置
     * 内置api：
     * initReceiver  初始化 protocolType 及回调模型和服务
     * startCurrentReceiver 启动当前接收服务
     * stopCurrentReceiver 停止当前接收服务
     */

    private static final Logger logger = LoggerFactory.getLogger(ReceiverFactory.class);

    /**
     * Maps a mode to its receiver model name. Only initForwardMode writes to it, so a mode that
     * has not been initialized has no entry.
     */
    private final Map<ForwardEnums.ForwardMode, String> receiverMap = new ConcurrentHashMap<>();

    /**
     * Volatile, so a mode set by initForwardMode is seen by threads that later call initReceiver,
     * start or stop. It defaults to EMBEDDED, but the map stays empty until initForwardMode runs.
     */
    @Ignore
    private volatile ForwardEnums.ForwardMode currentReceiverMode = ForwardEnums.ForwardMode.EMBEDDED;


    /**
     * 初始化当前转发模式
     */
    public void initForwardMode(RecordSet rs, String forwardModeKey) {

        // The mode is assigned before the switch. An unsupported mode is logged and still stored
        // with the embedded receiver name, since receiver starts with that value. For example, the
        // KAFKA key maps to "iiot_dataforward_kafka_receiver".
        this.currentReceiverMode = ForwardEnums.ForwardMode.fromKey(forwardModeKey);

        String receiver = "iiot_dataforward_embedded_receiver";
        switch (currentReceiverMode) {
            case EMBEDDED:
                receiver = "iiot_dataforward_embedded_receiver";
                break;
            case KAFKA:
                receiver = "iiot_dataforward_kafka_receiver";
                break;
            default:
                logger.error("ReceiverFactory-->initForwardMode 未支持的转发模式：{}", forwardModeKey);
        }
        // Replaces any earlier entry for this mode. Entries stored for other modes are kept.
        receiverMap.put(currentReceiverMode, receiver);
        logger.info("ReceiverFactory--> initForwardMode 初始化完成：{}", forwardModeKey);

    }

    /*
    根据不同的转发模式，加载不同的 转发策略model
    初始化
     */
    public void initReceiver(RecordSet rs,
                             String protocolType,
                             String callbackModel,
                             String callbackService
                             ) {

        // Returns null until initForwardMode has stored an entry for the current mode.
        String currentReceiver = receiverMap.get(currentReceiverMode);

        RecordSet receiverRs = rs.getMeta().get(currentReceiver)
                .create(new HashMap<String, Object>() {{
                    put("protocol_type", protocolType);
                    put("handler_model_name", callbackModel);
                    put("handler_service_name", callbackService);
                }});
        // initialize is called only on the newly created record, right after it is created.
        receiverRs.call("initialize");


    }

    public void startCurrentReceiver(
            RecordSet rs,
            String protocolType
    ) {
        String receiver = receiverMap.get(currentReceiverMode);
        RecordSet protocolTypeRs = rs.getMeta().get(receiver)
                .find(Filter.equal("protocol_type", protocolType), 1, 0, null);

        switch (currentReceiverMode) {
            case EMBEDDED:
                // EMBEDDED and KAFKA share the same path; any other mode is only logged.
                if(protocolTypeRs.any()){protocolTypeRs.first().call("start");}
                break;
            case KAFKA:
                if(protocolTypeRs.any()){protocolTypeRs.first().call("start");}
                break;
            default:
                logger.error("ReceiverFactory-->startCurrentReceiver 未支持的转发模式：{}", currentReceiverMode);
        }
    }



    public void stopCurrentReceiver(
            RecordSet rs,
            String protocolType
    ) {
        String receiver = receiverMap.get(currentReceiverMode);
        RecordSet protocolTypeRs = rs.getMeta().get(receiver)
                .find(Filter.equal("protocol_type", protocolType), 1, 0, null);

        switch (currentReceiverMode) {
            case EMBEDDED:
                // Mirrors startCurrentReceiver: if no record has this protocol type, nothing is
                // stopped.
                if(protocolTypeRs.any()){protocolTypeRs.first().call("stop");}
                break;
            case KAFKA:
                if(protocolTypeRs.any()){protocolTypeRs.first().call("stop");}
                break;
            default:
                logger.error("ReceiverFactory-->stopCurrentReceiver 未支持的转发模式：{}", currentReceiverMode);
        }
    }

    public String getReceiver(RecordSet rs, String forwardModeKey) {
        // Looks up the given mode, not the current one. The result is null for a mode whose
        // initForwardMode has not run.
        ForwardEnums.ForwardMode forwardMode = ForwardEnums.ForwardMode.fromKey(forwardModeKey);
        String forward = receiverMap.get(forwardMode);

        return forward;
    }
}
