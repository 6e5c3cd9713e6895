/*
 * Calls sendOrderWhenSMDCConnected on iiot_thing_order once per client connection: the first ping
 * from an unseen client id triggers it, and a disconnect forgets that id so its next ping triggers
 * it again. Both handlers then pass on to the parent implementation.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SDK.Model(name = "mqtt_server_handler", parent = "mqtt_server_handler",
        displayName = "mqtt服务端处理器", type = SDK.Model.ModelType.Data)
public class MqttServerHandler extends Model {

    /**
     * Client ids that have pinged since their last disconnect; onPing adds to it and
     * onClientDisconnected removes from it.
     */
    private final Set<String> connectClientIds = new HashSet<>();

    public void onPing(RecordSet rs, String clientId) {
        if (!connectClientIds.contains(clientId)) {
            connectClientIds.add(clientId);
            rs.getMeta().get("iiot_thing_order")
                    .call("sendOrderWhenSMDCConnected", clientId);
        }
        rs.callSuper(MqttServerHandler.class, "onPing", clientId);
    }

    public void onClientDisconnected(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
        // The disconnect only carries a session id, so the client id is read from that session's
        // netty_channel record.
        String clientId = rs.getMeta().get("netty_channel").browse(sessionId).getStr("client_id");
        connectClientIds.remove(clientId);
        rs.callSuper(MqttServerHandler.class, "onClientDisconnected", sessionId, extendArgs);
    }

}
