/*
 * Maps the configured forward mode to a receiver model name and drives that receiver's lifecycle.
 * initForwardMode sets the shared current mode and records the receiver model name for it.
 * initReceiver, startCurrentReceiver and stopCurrentReceiver then look up that name through the
 * current mode to create, start or stop the receiver record for one protocol type, so they depend
 * on initForwardMode having run for that mode. getReceiver resolves a name for any mode key
 * without touching the current mode.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.model;

import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 转发接收工厂模型类
 * 
 */
@Model(name = "iiot_dataforward_receiver_factory",
     type = Model.ModelType.Data,
     displayName = "接收工厂模型")
public class ReceiverFactory extends BaseModel<ReceiverFactory> {
    private static final Logger logger = LoggerFactory.getLogger(ReceiverFactory.class);

    /**
     * Holds one receiver model name per forward mode passed to initForwardMode; entries are added
     * or overwritten there and never removed, and the concurrent map lets other threads read them.
     */
    private final Map<ForwardEnums.ForwardMode, String> receiverMap = new ConcurrentHashMap<>();
    /**
     * Starts as EMBEDDED, but the map has no entry for it until initForwardMode runs, so earlier
     * lookups through this mode return null; volatile so a mode set on one thread is seen by
     * callers on others.
     */
    private volatile ForwardEnums.ForwardMode currentReceiverMode = ForwardEnums.ForwardMode.EMBEDDED;

    /**
     * 初始化转发接收者模式
     *
     * @param rs 数据集
     * @param forwardModeKey 转发模式键值
     */
    public void initForwardMode(RecordSet rs, String forwardModeKey) {
        // 根据配置设置当前转发模式
        currentReceiverMode = ForwardEnums.ForwardMode.fromKey(forwardModeKey);
        // Preset to the embedded receiver so that, for an enum value other than EMBEDDED or KAFKA,
        // the error is logged but the mode is still stored, mapped to the embedded receiver name.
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
                break;
        }
        // Replaces any earlier name for the same mode; names stored for other modes by earlier
        // calls remain.
        receiverMap.put(currentReceiverMode, receiver);

        logger.info("ReceiverFactory--> initForwardMode 初始化完成：{}", forwardModeKey);
    }

    /**
     * 初始化接收者
     *
     * @param rs 数据集
     * @param protocolType 协议类型
     */
    public void initReceiver(RecordSet rs, String protocolType, String callbackModel, String callbackService) {
        // Null when initForwardMode has not run for the current mode.
        String currentReceiver = receiverMap.get(currentReceiverMode);

        // Creates a new receiver record on each call, so calling twice for one protocol type
        // leaves two records, while start and stop act only on the first match found.
        RecordSet receiverRs = rs.getMeta().get(currentReceiver).create(new HashMap<String, Object>() {{
            put("protocol_type", protocolType);
            put("handler_model_name", callbackModel);
            put("handler_service_name", callbackService);
        }});

        // Set-up of the new record is left to the receiver model's own initialize service.
        receiverRs.call("initialize");
    }

    /**
     * 启动当前模式下指定协议类型的接收者
     *
     * @param rs 数据集
     * @param protocolType 协议类型
     */
    public void startCurrentReceiver(RecordSet rs, String protocolType) {
        String receiver = receiverMap.get(currentReceiverMode);

        // Looks up receiver records of the current receiver model whose protocol_type matches.
        RecordSet protocolTypeRs = rs.getMeta().get(receiver).find(Filter.equal("protocol_type", protocolType), 1, 0, null);

        // 根据当前转发模式启动对应的接收者
        switch (currentReceiverMode) {
            case EMBEDDED:
                // If initReceiver never created a record for this protocol type, nothing is
                // started and nothing is logged.
                if (protocolTypeRs.any()) {
                    protocolTypeRs.first().call("start");
                }
                break;
            case KAFKA:
                if (protocolTypeRs.any()) {
                    protocolTypeRs.first().call("start");
                }
                break;
            default:
                logger.error("ReceiverFactory-->startCurrentReceiver 未支持的转发模式：{}", currentReceiverMode);
                break;
        }
    }

    /**
     * 停止当前模式下指定协议类型的接收者
     *
     * @param rs 数据集
     * @param protocolType 协议类型
     */
    public void stopCurrentReceiver(RecordSet rs, String protocolType) {
        // Uses the same lookup as startCurrentReceiver, so it reaches the record that was started
        // for this protocol type.
        String receiver = receiverMap.get(currentReceiverMode);
        RecordSet protocolTypeRs = rs.getMeta().get(receiver).find(Filter.equal("protocol_type", protocolType), 1, 0, null);

        // 根据当前转发模式停止对应的接收者
        switch (currentReceiverMode) {
            case EMBEDDED:
                if (protocolTypeRs.any()) {
                    protocolTypeRs.first().call("stop");
                }
                break;
            case KAFKA:
                if (protocolTypeRs.any()) {
                    protocolTypeRs.first().call("stop");
                }
                break;
            default:
                logger.error("ReceiverFactory-->stopCurrentReceiver 未支持的转发模式：{}", currentReceiverMode);
                break;
        }
    }

    /**
     * 获取接收者
     * @param rs 数据集
     * @param forwardModeKey 转发模式键值
     * @return 对应模式的接收者模型名，未初始化时为null
     */
    public String getReceiver(RecordSet rs, String forwardModeKey) {
        // 根据键值解析转发模式
        ForwardEnums.ForwardMode forwardMode = ForwardEnums.ForwardMode.fromKey(forwardModeKey);

        // Independent of the current mode; returns null for any mode never passed to
        // initForwardMode.
        return receiverMap.get(forwardMode);
    }
}
