/*
 * Records every callback that net makes into the net_test_probe model as one line of text in the
 * static CALLS queue. NetJobsTest polls that queue to see that a callback arrived and with which
 * arguments. Each method begins its line with a fixed word, so the tests can tell the kinds of
 * callback apart.
 */
package com.lanrilor.iiot.apps.net;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test probe standing in for an app that registers callbacks on net's channels and routes
 * (the way other apps pass a model and service name to net_manager). It records each call.
 */
@SDK.Model(name = "net_test_probe", displayName = "net test probe", type = SDK.Model.ModelType.Data)
public class NetTestProbe extends Model {

    /**
     * Static and shared by every test; a LinkedBlockingQueue lets engine threads add while test
     * threads read, and it is never cleared.
     */
    static final BlockingQueue<String> CALLS = new LinkedBlockingQueue<>();

    /** websocket route callback: (channelId, path, msg) */
    public void onRoute(RecordSet rs, String channelId, String path, String msg) {
        CALLS.add("route " + path + " " + msg);
    }

    /** mqtt client receive callback: (clientId, topic, buffer, extInfo) */
    public void onMqttReceive(RecordSet rs, String clientId, String topic, byte[] buffer, Map<String, Object> extInfo) {
        // The payload is decoded as UTF-8, and extInfo is not recorded.
        CALLS.add("mqtt " + clientId + " " + topic + " " + new String(buffer, StandardCharsets.UTF_8));
    }

    /** mqtt server connected callback: (clientId) */
    public void onConnected(RecordSet rs, String clientId) {
        CALLS.add("connected " + clientId);
    }

    /** websocket client receive callback: (clientId, topic, buffer) */
    public void onWsReceive(RecordSet rs, String clientId, String topic, byte[] buffer) {
        CALLS.add("ws " + clientId + " " + new String(buffer, StandardCharsets.UTF_8));
    }
}
