/*
 * Extends the MQTT server handler to track which clients are connected and act on each client's
 * first ping. The connectClientIds set links onPing and onClientDisconnected. A ping from an
 * unseen id records it; ids holding &-separated registration data run autoRegister, and other ids
 * ask iiot_thing_order to send orders for a connected SMDC. A disconnect removes the id, so the
 * next ping does this again. autoRegister creates the thing entity, then publishes the
 * registration result back to the device's sessions.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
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

@SDK.Model(name = "mqtt_server_handler", parent = "mqtt_server_handler", displayName = "mqtt服务端处理器", type = SDK.Model.ModelType.Data)
public class MqttServerHandler extends Model {

    private static final Logger logger = LoggerFactory.getLogger(MqttServerHandler.class);

    /**
     * 已连接设备 clientId
     */
    private final Set<String> connectClientIds = new HashSet<>();

    public void onPing(RecordSet rs, String clientId) {
        // The id is added before registration runs, so a failed registration is not retried until
        // the client disconnects and pings again.
        if (!connectClientIds.contains(clientId)) {
            connectClientIds.add(clientId);
            if (clientId.contains("&")) {
                autoRegister(rs, clientId);
            } else {
                rs.getMeta().get("iiot_thing_order").call("sendOrderWhenSMDCConnected", new Object[]{clientId});
            }
        }
        // The parent handler's onPing runs on every ping, first or not.
        rs.callSuper(MqttServerHandler.class, "onPing", new Object[]{clientId});
    }

    public void onClientDisconnected(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
        // The session's client_id is read from its netty_channel record, because this callback
        // carries only the session id.
        String clientId = rs.getMeta().get("netty_channel").browse(sessionId).getStr("client_id");
        connectClientIds.remove(clientId);
        rs.callSuper(MqttServerHandler.class, "onClientDisconnected", new Object[]{sessionId, extendArgs});
    }

    @SuppressWarnings("unchecked")
    private void autoRegister(RecordSet rs, String clientId) {
        try {
            // 解析 clientId
            List<String> tokenList = Arrays.asList(clientId.split("&"));
            // The expected format is SN&certification&authKey, optionally followed by project id,
            // group and one more token. E.g. SN1&c1&k1&p1&g1&x gives projectId p1 and group g1,
            // while four tokens leave both empty.
            if (tokenList.size() != 4 && tokenList.size() != 6) {
                // clientId 中含认证密钥，日志只记录设备SN部分
                logger.error("参数【clientId】格式不正确，参数值: {}", tokenList.get(0));
                return;
            }

            String deviceSN = tokenList.get(0);   // 设备SN（系列号）
            String certification = tokenList.get(1);  // 物模型注册认证标识
            String authKey = tokenList.get(2);    // 物模型注册认证密钥
            String projectId = tokenList.size() == 4 ? "" : tokenList.get(3);     // 工程ID
            String group = tokenList.size() == 4 ? "" : tokenList.get(4);         // 绑定分组 ID

            /**
             * 1、设备自动注册物实体
             */
            Map<String, Object> autoRegisterResult = null;
            Meta meta = null;
            // Each phase creates its own Meta and destroys it in finally, so a return or exception
            // inside still releases it.
            try {
                meta = CommonUtils.createMeta();
                RecordSet thingEntityRs = CommonUtils.getRecordSetByModelName(meta, "iiot_thing_entity");
                autoRegisterResult = (Map<String, Object>) thingEntityRs.call("autoRegisterEntity", new Object[]{
                        Collections.singletonList(new HashMap<String, Object>() {{
                            put("device_name", deviceSN);
                            put("mark", deviceSN);
                            put("certification", certification);
                            put("auth_key", authKey);
                            put("project_id", projectId);
                            put("group", group);
                        }})
                });
                // An empty result ends the flow before anything is published to the device.
                if (MapUtils.isEmpty(autoRegisterResult)) {
                    logger.error("设备自动注册物实体失败，clientId: {}", deviceSN);
                    return;
                }
            } catch (Exception e) {
                logger.error("设备自动注册物实体发生异常", e);
                return;
            } finally {
                CommonUtils.destroyMeta(meta);
            }

            /**
             * 2、发送连接信息指令
             */
            try {
                meta = CommonUtils.createMeta();
                RecordSet netManagerRs = CommonUtils.getRecordSetByModelName(meta, "net_manager");
                // Looks up the live sessions of this clientId so the reply reaches the connection
                // that pinged; if there are none, nothing is sent.
                RecordSet sessions = (RecordSet) netManagerRs.call("findSessions", new Object[]{
                        "netty_channel", "iiot_access", "1", clientId
                });
                if (Objects.isNull(sessions) || !sessions.any()) {
                    logger.info("待注册物实体的设备【{}】未连接，无法下发自动注册指令", deviceSN);
                    return;
                }
                String message = JSON.toJSONString(autoRegisterResult);
                // The result map is published as UTF-8 JSON to /SIIOT/register/<SN> on each
                // matching session.
                String topic = String.format("/SIIOT/register/%s", deviceSN);
                for (RecordSet session : sessions) {
                    session.call("publish", new Object[]{
                            message.getBytes(StandardCharsets.UTF_8), topic, 0, false
                    });
                }
            } catch (Exception e) {
                logger.error("设备自动注册物实体，发送连接信息指令异常", e);
                return;
            } finally {
                CommonUtils.destroyMeta(meta);
            }
        } catch (Exception e) {
            // Catches failures outside the two phases, such as in parsing.
            logger.error("设备自动注册物实体发生异常, clientId: {}", clientId.split("&")[0], e);
        }
    }

}
