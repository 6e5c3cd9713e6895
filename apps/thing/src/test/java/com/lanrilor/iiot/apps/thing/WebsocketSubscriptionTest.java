package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.rule.Filter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Job 10: a websocket client subscribes to an entity's tag, gets reported values pushed, pings and unsubscribes. */
class WebsocketSubscriptionTest {

    /**
     * Filled by the HttpClient listener thread and drained by the test thread; LinkedBlockingQueue
     * passes messages between them.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private WebSocket connect() {
        ThingEngine.engine();
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8888/ws"), new WebSocket.Listener() {
                    // A message can arrive in several fragments, so text builds up until last is
                    // true; then the whole message is queued and the buffer is cleared for the
                    // next one.
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            received.add(text.toString());
                            text.setLength(0);
                        }
                        // Every onText must ask for one more message, because the WebSocket
                        // delivers nothing beyond what has been requested.
                        ws.request(1);
                        // Returning null tells the WebSocket the data may be reused at once, which
                        // is fine because it has already been copied into text.
                        return null;
                    }
                }).join();
    }

    /**
     * Waits up to 20000 ms in 500 ms polls for a message whose "type" is the given one and returns
     * it parsed, or null on timeout. Any other message taken meanwhile is thrown away, so tests
     * must ask for replies in the order they arrive.
     */
    private JSONObject next(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String m = received.poll(500, TimeUnit.MILLISECONDS);
            if (m != null && type.equals(JSON.parseObject(m).getString("type"))) {
                return JSON.parseObject(m);
            }
        }
        return null;
    }

    @Test
    void unsubscribingOneSessionKeepsOnlyTheOtherOnTheTag() {
        ThingEngine.engine();
        String entityId = unique("e");
        String first = unique("s");
        String second = unique("s");
        // Two sessions subscribe to the same entity id and tag; the entity id is only a unique
        // string, because no entity is created for this test.
        for (String session : new String[]{first, second}) {
            model("iiot_thing_subscribe").create(new HashMap<>(Map.of("session_id", session, "entity_id", entityId, "property_id", "temp")));
        }
        // Deletes only the first session's rows, through the record set rather than through a
        // websocket UnSubscribe.
        model("iiot_thing_subscribe").find(Filter.equal("session_id", first), null, null, null).delete();
        Set<String> sessions = model("iiot_thing_subscribe").call("getSessionIds", entityId, "temp");
        assertEquals(Collections.singleton(second), sessions);
    }

    @Test
    void subscribePushPingUnsubscribe() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("ws_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        WebSocket ws = connect();

        // The subps map holds named groups, here "g", each listing tag ids under "p".
        ws.sendText("{\"seq\":1,\"ts\":1,\"reporter\":\"test\",\"type\":\"Subscribe\",\"data\":{\"dataType\":\"Request\",\"models\":[{\"id\":\""
                + entityId + "\",\"mode\":\"entity\",\"subps\":{\"g\":{\"p\":[\"temp\"]}}}]}}", true).join();
        JSONObject subscribed = next("Subscribe");
        assertNotNull(subscribed, "no subscribe response");
        // The reply reuses the request type "Subscribe" and marks itself with dataType "Response".
        assertEquals("Response", subscribed.getJSONObject("data").getString("dataType"));

        long ts = System.currentTimeMillis();
        // Reported values sit under ps keyed by the report timestamp as a string, with tag values
        // and an empty qs map; 31.5 for temp should be pushed to the subscribed socket.
        model("iiot_datareport_processor").call("execute", "{\"seq\":2,\"ts\":" + ts + ",\"reporter\":\"" + entityId
                + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"" + entityId
                + "\",\"ps\":{\"" + ts + "\":{\"temp\":31.5,\"qs\":{}}}}]}}");
        JSONObject pushed = next("DataReport");
        assertNotNull(pushed, "no value pushed");
        assertTrue(pushed.toJSONString().contains(entityId) && pushed.toJSONString().contains("31.5"), pushed.toJSONString());

        // A Ping frame needs no seq or data and is answered with a Pong.
        ws.sendText("{\"reporter\":\"test\",\"type\":\"Ping\"}", true).join();
        assertNotNull(next("Pong"), "no pong");

        ws.sendText("{\"seq\":3,\"ts\":3,\"reporter\":\"test\",\"type\":\"UnSubscribe\",\"data\":{\"dataType\":\"Request\",\"models\":[{\"id\":\""
                + entityId + "\",\"mode\":\"entity\",\"unsubps\":[\"temp\"]}]}}", true).join();
        JSONObject unsubscribed = next("UnSubscribe");
        assertNotNull(unsubscribed, "no unsubscribe response");
        // The UnSubscribe reply gives its outcome as the string "true" in data.value.
        assertEquals("true", unsubscribed.getJSONObject("data").getString("value"));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    void aSubscriptionOfTwoGroupsStoresBoth() throws Exception {
        String entityId = ThingEngine.entityInPlace(ThingEngine.deviceModelWithTag(unique("ws2_")), unique("dev_"), null);
        WebSocket ws = connect();
        // Two groups, "g" with temp and "h" with note, in one Subscribe frame; both tags must be
        // stored as subscription rows.
        ws.sendText("{\"seq\":1,\"ts\":1,\"reporter\":\"test\",\"type\":\"Subscribe\",\"data\":{\"dataType\":\"Request\",\"models\":[{\"id\":\""
                + entityId + "\",\"mode\":\"entity\",\"subps\":{\"g\":{\"p\":[\"temp\"]},\"h\":{\"p\":[\"note\"]}}}]}}", true).join();
        assertNotNull(next("Subscribe"), "no subscribe response");
        // Collects the stored property_id values into a set, so the order and number of rows don't
        // matter beyond both tags being there.
        assertEquals(Set.of("temp", "note"), model("iiot_thing_subscribe").find(Filter.equal("entity_id", entityId), null, null, null)
                .read(List.of("property_id")).stream().map(r -> r.get("property_id")).collect(Collectors.toSet()));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    void aTriggerModeThreeTagWithoutExpressionLeavesPushesOn() throws Exception {
        String name = unique("ws3_");
        String modelId = ThingEngine.deviceModel(name, "device_model");
        ThingEngine.addTags(modelId, "temp", "温度", "Double");
        // Adds a tag "calc" with trigger_mode "3" and no expression of any kind, next to temp.
        model("iiot_thing_property").call("create", new ArrayList<>(List.of(new HashMap<>(Map.of("model_id", modelId,
                "custom_property_id", "calc", "name", "计算", "data_type", "Double", "property_source", "1", "data_save_mode", "1",
                "read_write_conf", "1", "status", "1", "trigger_mode", "3")))));
        ThingEngine.saveModel(modelId);
        // Waits for calc to reach the metadata before the entity is created, so the entity is
        // built on a model that already has it.
        ThingEngine.await(() -> ThingEngine.meta().get(name).getModel().getProperty("计算"), 10000);
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        WebSocket ws = connect();
        ws.sendText("{\"seq\":1,\"ts\":1,\"reporter\":\"test\",\"type\":\"Subscribe\",\"data\":{\"dataType\":\"Request\",\"models\":[{\"id\":\""
                + entityId + "\",\"mode\":\"entity\",\"subps\":{\"g\":{\"p\":[\"temp\"]}}}]}}", true).join();
        assertNotNull(next("Subscribe"), "no subscribe response");
        long ts = System.currentTimeMillis();
        model("iiot_datareport_processor").call("execute", "{\"seq\":2,\"ts\":" + ts + ",\"reporter\":\"" + entityId
                + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"" + entityId
                + "\",\"ps\":{\"" + ts + "\":{\"temp\":7.5,\"qs\":{}}}}]}}");
        JSONObject pushed = next("DataReport");
        assertNotNull(pushed, "no value pushed");
        // Pushing 7.5 for temp shows the trigger-mode-3 tag without an expression doesn't stop
        // pushes for the entity.
        assertTrue(pushed.toJSONString().contains("7.5"), pushed.toJSONString());
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
