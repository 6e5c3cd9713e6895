/*
 * Handles MQTT server events by routing each received payload on its first bytes to either a JSON
 * or a binary path. On both paths a processor model name is looked up in MessageProcessorCache and
 * handed the message. JSON types with no registered processor fall back to a fixed table of
 * built-in processor models. Data reports on both paths go synchronously through RS_DATAREPORT,
 * while other processors are invoked with callAsync. Server start and stop set and empty the
 * session id on the startup record, and client connect and disconnect events are passed to device
 * ping and offline processors.
 */
package com.lanrilor.iiot.apps.access.model.ext;

import com.lanrilor.iiot.apps.access.common.AccessConstant;
import com.lanrilor.iiot.apps.access.common.ByteArrayToString;
import com.lanrilor.iiot.apps.access.common.CRC16;
import com.lanrilor.iiot.apps.access.common.message.MessageHelper;
import com.lanrilor.iiot.apps.access.model.MessageProcessorCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建MQTT服务时所使用的处理器
 */
@SDK.Model(name = "mqtt_server_handler", parent = "mqtt_server_handler", displayName = "mqtt服务端处理器", type = SDK.Model.ModelType.Data)
public class MqttServerHandler extends Model {
    private static final Logger logger = LoggerFactory.getLogger(MqttServerHandler.class);

    /**
     * 接收到客户端发来的消息
     */
    public void onReceive(RecordSet rs, String topic, byte[] buffer) {
        // The first byte picks the wire format: '{' means a JSON text message, 'G' followed by 'S'
        // means a binary frame, and anything else is logged as a bad header. The buffer must hold
        // at least one byte.
        if (buffer[0] == '{') {
            String message = new String(buffer, StandardCharsets.UTF_8);
            // The type is extracted by plain string search rather than JSON parsing; for
            // {"type":"OrderAck"} it yields OrderAck.
            String type = MessageHelper.getMessageType(message);
            if (StringUtils.isBlank(type)) {
                logger.info("【接入服务-->协议格式错误】{}", message);
            } else {
                // A registered processor takes priority over the built-in table below; JSON routes
                // are keyed by the String type name under the Json format.
                String processorModel = MessageProcessorCache.getProcessor("Json", type);
                if (StringUtils.isNotBlank(processorModel)) {
                    // Even with a registered processor, DataReport bypasses it and runs
                    // synchronously through RS_DATAREPORT, so the registered name only matters for
                    // other types.
                    if ("DataReport".equals(type)) {
                        try {
                            AccessConstant.Rs.RS_DATAREPORT.call("execute", message);
                            logger.debug("接入服务-->处理消息完成:{}", message);
                        } catch (Exception ex) {
                            logger.error("接入服务-->处理消息发生异常：消息{}，异常：", message, ex);
                        }
                    } else {
                        try {
                            // Exceptions from the call are logged and swallowed, so one failing
                            // message does not propagate out of onReceive.
                            rs.getMeta().get(processorModel).callAsync("execute", message);
                            logger.debug("接入服务-->处理消息完成:{}", message);
                        } catch (Exception ex) {
                            logger.error("接入服务-->处理消息发生异常：消息{}，异常：", message, ex);
                        }
                    }
                } else {
                    // Fallback when nothing is registered: DataReport is handled inline and
                    // returns early, known acknowledgement types map to fixed processor model
                    // names, and any other type is logged and dropped.
                    switch (type) {
                        case "DataReport":
                            try {
                                AccessConstant.Rs.RS_DATAREPORT.call("execute", message);
                                logger.debug("接入服务-->处理消息完成:{}", message);
                            } catch (Exception ex) {
                                logger.error("接入服务-->处理消息发生异常：消息{}，异常：", message, ex);
                            }
                            return;
                        case "OrderAck":
                            processorModel = "iiot_orderack_processor";
                            break;
                        case "EdgeProjectAck":
                            processorModel = "iiot_edgeprojectack_processor";
                            break;
                        case "EdgeFirmwareAck":
                            processorModel = "iiot_edgefirmwareack_processor";
                            break;
                        case "EdgeConfigAck":
                            processorModel = "iiot_config_ack_processor";
                            break;
                        case "EdgeConfigAddress":
                            processorModel = "iiot_config_address_processor";
                            break;
                        case "PullProjectAck":
                            processorModel = "iiot_edgepullprojectack_processor";
                            break;
                        case "DriveUpgradeAck":
                            processorModel = "iiot_edgedriveack_processor";
                            break;
                        default:
                            logger.error("不支持的类型");
                            return;
                    }
                    try {
                        rs.getMeta().get(processorModel).callAsync("execute", message);
                        logger.debug("接入服务-->处理消息完成:{}", message);
                    } catch (Exception ex) {
                        logger.error("接入服务-->处理消息发生异常：消息{}，异常：", message, ex);
                    }
                }
            }
        } else if (buffer[0] == 'G' && buffer[1] == 'S') {
            // Frames shorter than 11 bytes are rejected before the CRC check and the type read at
            // index 6 can run on them.
            if (buffer.length < 11) {
                logger.warn("【接入服务-->协议格式错误】{}", ByteArrayToString.bytesToHex(buffer));
                return;
            }
            // The last two bytes must hold the CRC of all preceding bytes, high byte first.
            if (!CRC16.checkCRC16(buffer)) {
                logger.warn("【接入服务-->协议格式错误，CRC校验失败】{}", ByteArrayToString.bytesToHex(buffer));
                return;
            }
            // The type byte is sign-extended, so values 0x80 to 0xFF become negative. It is boxed
            // to Integer for the lookup, so binary processors must be registered with Integer keys
            // to match.
            int type = buffer[6];
            String processorModel = MessageProcessorCache.getProcessor("Binary", type);
            // The session record returned by getChannel supplies the session id and client id that
            // are passed to the binary processor along with the topic and the raw frame.
            RecordSet sessionRecordSet = (RecordSet) rs.call("getChannel");
            String sessionId = sessionRecordSet.getId();
            String clientId = sessionRecordSet.getStr("client_id");
            // Type 1 frames go synchronously through RS_DATAREPORT whatever Binary processor is
            // registered for that type.
            if (type == 1) {
                try {
                    AccessConstant.Rs.RS_DATAREPORT.call("executeBuffer", sessionId, topic, clientId, buffer);
                    logger.debug("接入服务-->处理消息完成:{}", ByteArrayToString.bytesToHex(buffer));
                } catch (Exception ex) {
                    logger.error("接入服务-->处理消息发生异常：消息{}，异常：", ByteArrayToString.bytesToHex(buffer), ex);
                }
            } else {
                try {
                    rs.getMeta().get(processorModel).callAsync("executeBuffer", sessionId, topic, clientId, buffer);
                    logger.debug("接入服务-->处理消息完成:{}", ByteArrayToString.bytesToHex(buffer));
                } catch (Exception ex) {
                    logger.error("接入服务-->处理消息发生异常：消息{}，异常：", ByteArrayToString.bytesToHex(buffer), ex);
                }
            }
        } else {
            logger.error("接入服务-->处理消息发生异常：消息{}，异常：消息头错误", ByteArrayToString.bytesToHex(buffer));
        }
    }

    /**
     * mqtt服务启动时触发
     */
    public void onServerStart(RecordSet rs, String sessionId) {
        // The session id is stored on the record returned by find(null, 1, 0, null); onServerStop
        // empties the same field, and the logged port comes from the netty_channel record for this
        // session.
        RecordSet st = rs.getMeta().get("iiot_access_startup").find(null, 1, 0, null);
        st.set("mqtt_server_session_id", sessionId);
        logger.info("接入服务-->mqtt服务初始化完成，端口号：{}", rs.getMeta().get("netty_channel").browse(sessionId).get("local_port"));
    }

    /**
     * mqtt服务停止时触发
     */
    public void onServerStop(RecordSet rs, String sessionId) {
        RecordSet st = rs.getMeta().get("iiot_access_startup").find(null, 1, 0, null);
        st.set("mqtt_server_session_id", "");
        logger.info("接入服务-->mqtt服务已停止");
    }

    /**
     * 接收到一个新的连接
     */
    public void onNewClientAccepted(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
        // The ping processor is invoked with call, not callAsync, so it runs before callSuper
        // fires the system event for the new connection.
        RecordSet nettyChannel = rs.getMeta().get("netty_channel").browse(sessionId);
        String clientId = nettyChannel.getStr("client_id");
        logger.info("接入服务-->mqtt客户端连接:{}", clientId);
        // 向设备子系统发送一次心跳包
        rs.getMeta().get("iiot_device_ping_processor").call("execute", clientId, sessionId, extendArgs);
        // 系统专用事件触发
        rs.callSuper(MqttServerHandler.class, "onNewClientAccepted", sessionId, extendArgs);
    }

    /**
     * 当连接断开时触发
     */
    public void onClientDisconnected(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
        // The client id is read from the channel record before the offline processor is called
        // with it, a null second argument, true, and the extra arguments unchanged.
        String clientId = rs.getMeta().get("netty_channel").browse(sessionId).getStr("client_id");
        logger.info("接入服务-->mqtt客户端断开连接:{}", clientId);
        rs.getMeta().get("iiot_device_offline_processor").call("execute", clientId, null, true, extendArgs);
    }
}
