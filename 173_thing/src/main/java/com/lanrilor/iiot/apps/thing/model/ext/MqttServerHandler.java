/*
 * Extends the mqtt_server_handler model to react to client pings and disconnects. The first ping
 * from a client id not yet seen records it in connectClientIds. An id containing "&" is treated as
 * a device self-registration request and handed to autoRegister; any other id triggers
 * sendOrderWhenSMDCConnected on iiot_thing_order. onClientDisconnected resolves the closing
 * session to its client id and drops it from the set, so the next ping from that id is handled as
 * a new connection again. Both hooks end by calling the parent model's handler.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "mqtt_server_handler",
        parent = "mqtt_server_handler",
        displayName = "mqtt服务端处理器",
        type = SDK.Model.ModelType.Data)
public class MqttServerHandler extends Model {
    private static final Logger logger = LoggerFactory.getLogger(MqttServerHandler.class);

    /**
     * Client ids already seen since their last disconnect. It is an instance field, so this
     * tracking lives only as long as this handler instance and is shared by every call made on it.
     */
    private final Set<String> connectClientIds = new HashSet<>();

    public void onPing(RecordSet rs, String clientId) {
        if (!connectClientIds.contains(clientId)) {
            logger.info("MqttServerHandler->onPing, clientId: {}", clientId);

            connectClientIds.add(clientId);

            // A "&"-separated id carries registration data, e.g. "SN01&cert&key&proj&grp&x". A
            // plain id is treated as an already registered device, which gets its configured
            // orders pushed.
            if (clientId.contains("&")) {
                // 自动注册物实体
                this.autoRegister(rs, clientId);
            } else {
                RecordSet orderRs = rs.getMeta().get("iiot_thing_order", new String[]{});
                //推送配置的指令
                orderRs.call("sendOrderWhenSMDCConnected", clientId);
            }
        }

        // Runs on every ping, new or repeated, after any first-connection work.
        rs.callSuper(MqttServerHandler.class, "onPing", clientId);
    }

    public void onClientDisconnected(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
        // The session id is resolved through its netty_channel record to the same client id that
        // onPing stored.
        String clientId = rs.getMeta().get("netty_channel", new String[]{}).browse(sessionId).getStr("client_id");
        logger.info("MqttServerHandler->onClientDisconnected, clientId: {}", clientId);

        connectClientIds.remove(clientId);

        rs.callSuper(MqttServerHandler.class, "onClientDisconnected", sessionId, extendArgs);
    }


    /**
     * Parses a clientId of the form deviceSN&certification&authKey&x or
     * deviceSN&certification&authKey&projectId&group&x. It registers a thing entity from these
     * values and then publishes the registration result to the device's open sessions. Every
     * failure is logged and swallowed, so onPing carries on.
     */
    private void autoRegister(RecordSet rs, String clientId) {
        try {
            List<String> tokenList = Arrays.asList(clientId.split("&"));

            // Only 4 or 6 tokens are accepted. With 4, the project id and group are empty strings;
            // with 6, they come from the fourth and fifth tokens, and the sixth is not read.
            if (tokenList.size() != 4 && tokenList.size() != 6) {
                logger.error("参数【clientId】格式不正确，参数值: {}", clientId);
                return;
            }

            String deviceSN = tokenList.get(0);
            String certification = tokenList.get(1);
            String authKey = tokenList.get(2);
            String projectId = tokenList.size() == 4 ? "" : tokenList.get(3);
            String group = tokenList.size() == 4 ? "" : tokenList.get(4);

            Map<String, Object> autoRegisterResult = null;
            try {
                RecordSet thingEntityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
                // The serial number fills both device_name and mark. A single-element list is
                // passed, so one entity is registered per call.
                autoRegisterResult = (Map<String, Object>) thingEntityRs.call("autoRegisterEntity", Collections.singletonList(
                        new HashMap<String, Object>() {{
                            put("device_name", deviceSN);
                            put("mark", deviceSN);
                            put("certification", certification);
                            put("auth_key", authKey);
                            put("project_id", projectId);
                            put("group", group);
                        }}
                ));

                // A null or empty result stops here, and nothing is published to the device.
                if (MapUtils.isEmpty(autoRegisterResult)) {
                    logger.error("设备自动注册物实体失败，clientId: {}", clientId);
                    return;
                }
            } catch (Exception e) {
                logger.error("设备自动注册物实体发生异常", e);
                return;
            }

            try {
                RecordSet netManagerRs = CommonUtils.getRecordSetByModelName(rs, "net_manager");
                // Looks up the open netty_channel sessions under iiot_access that belong to this
                // client id.
                RecordSet sessions = (RecordSet) netManagerRs.call("findSessions", "netty_channel", "iiot_access", "1", clientId);

                if (!Objects.isNull(sessions) && sessions.any()) {
                    String message = JSON.toJSONString(autoRegisterResult);
                    // The result is serialized as JSON and sent as UTF-8 bytes to
                    // /SIIOT/register/<deviceSN> (e.g. /SIIOT/register/SN01) on each matching
                    // session.
                    String topic = String.format("/SIIOT/register/%s", deviceSN);
                    for (RecordSet session : sessions) {
                        session.call("publish", message.getBytes(StandardCharsets.UTF_8), topic, 0, false);
                    }
                } else {
                    logger.info("待注册物实体的设备【{}】未连接，无法下发自动注册指令", clientId);
                }
            } catch (Exception e) {
                logger.error("设备自动注册物实体，发送连接信息指令异常", e);
            }
        } catch (Exception e) {
            logger.error("设备自动注册物实体发生异常, clientId: {}", clientId, e);
        }
    }
}
