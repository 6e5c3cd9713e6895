/*
 * Before an MQTT client session is closed, stores the client's disconnect time, reason code and
 * logging flag in CacheManager.directEntityOffLineReason under the session's client_id, then hands
 * off to the parent handler's beforeClientDisconnect.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "mqtt_server_handler",
        parent = "mqtt_server_handler",
        displayName = "mqtt服务端处理器",
        type = SDK.Model.ModelType.Data
)
public class MqttServerHandlerExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(MqttServerHandlerExt.class);


    /**
     * @param rs              记录集
     * @param sessionId       会话id
     * @param reasonCode      断开连接的reason码
     * @param isDisconnectLogging 是否记录断开日志
     * @Description 客户端断开连接前记录离线原因
     **/
    public void beforeClientDisconnect(RecordSet rs, String sessionId, String reasonCode, Boolean isDisconnectLogging) {
        try {
            // The time is taken when the disconnect is handled, in epoch milliseconds.
            long ts = System.currentTimeMillis();
            RecordSet nettyChannel = rs.getMeta().get("netty_channel").browse(sessionId);
            String clientId = nettyChannel.getStr("client_id");
            Map<String, Object> offLineReasonMap = new HashMap<>();
            offLineReasonMap.put("time", ts);
            offLineReasonMap.put("reason", reasonCode);
            offLineReasonMap.put("is_disconnect_logging", isDisconnectLogging);
            // Keyed by client_id, so a later disconnect of the same client replaces the earlier
            // entry.
            CacheManager.directEntityOffLineReason.put(clientId, offLineReasonMap);
        } catch (Exception e) {
            // Errors here are only logged, so the parent handler below still runs.
            logger.error("Mqtt连接断开beforeClientDisconnect执行异常：{}", e);
        }
        rs.callSuper(MqttServerHandlerExt.class, "beforeClientDisconnect", sessionId, reasonCode, isDisconnectLogging);
    }


}
