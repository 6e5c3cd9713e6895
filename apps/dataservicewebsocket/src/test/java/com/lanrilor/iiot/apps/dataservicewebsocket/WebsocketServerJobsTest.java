/*
 * Boots the engine, points the websocket server's configured port at a free local port, starts the
 * server and connects a real JDK websocket client whose complete text messages land in the shared
 * received queue. Setup also finds that client's session id among the netty_channel records. Tests
 * can then either send frames over the socket or hand a message straight to the server handler
 * under that session through send. Answers are read back with next, which drops messages of other
 * types until one of the wanted type arrives or ten seconds pass. All tests share the one
 * connection and queue, so a message one test leaves unread may be dropped by another test's next.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 8: the websocket server on websocket_server.port; a client's messages dispatched by type to
 * the subscribe / unsubscribe / alarm / rule-engine / write / ping processors, answers written back
 * to the client's session.
 */
@Timeout(120)
class WebsocketServerJobsTest {

    /**
     * Every complete text message from the shared client, in arrival order; next takes from it and
     * discards messages whose type does not match.
     */
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    static WebSocket ws;
    /**
     * The server-side id of the shared client's connection, found in netty_channel; send
     * dispatches messages under it.
     */
    static String sessionId;
    /**
     * The free port picked in setup; the server configuration, the client URI and the channel
     * match in session all use it.
     */
    static int port;

    @BeforeAll
    static void startServerAndConnect() throws Exception {
        ThingEngine.engine();
        // Binding port 0 lets the operating system pick a free port; the socket is closed straight
        // away so that the websocket server can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // setByKey is tried first; any result other than TRUE leads to creating the configuration
        // row instead.
        if (!Boolean.TRUE.equals(model("iiot_system_configuration").call("setByKey", "websocket_server.port", String.valueOf(port)))) {
            Map<String, Object> row = new HashMap<>();
            row.put("category", "iiot_dataservice_websocket");
            row.put("level", "20");
            row.put("key", "websocket_server.port");
            row.put("value", String.valueOf(port));
            model("iiot_system_configuration").create(row);
        }
        // The server starts asynchronously, so the connection attempt below is awaited for up to
        // 10000 ms rather than made once.
        model("iiot_dataservice_websocket_startup").callAsync("initWebSocket");
        ws = await(() -> connect(received), 10000);
        assertNotNull(ws, "no websocket server on " + port);
        // Passing null excludes no id, so the first non-listener websocket channel on this port is
        // returned, which here is the client just connected.
        sessionId = await(() -> session(null), 10000);
        assertNotNull(sessionId);
    }

    /** A real websocket client on the server, its text messages put into the queue. */
    static WebSocket connect(BlockingQueue<String> into) {
        // join blocks until the handshake completes; a refused connection surfaces as an exception
        // from join.
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), new WebSocket.Listener() {
                    // Gathers the fragments of one message, since a text message may arrive over
                    // several onText calls with last set only on the final one.
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            into.add(text.toString());
                            text.setLength(0);
                        }
                        // The JDK client delivers one message per request, so without this the
                        // listener would receive nothing after the first message.
                        w.request(1);
                        // Returning null signals the data may be reused at once, which holds
                        // because it has already been copied into the builder.
                        return null;
                    }
                }).join();
    }

    /** The session id of a client connected to the server, other than the one given. */
    static String session(String other) {
        // Only websocket channels whose local_port equals the test port count; the listener
        // channel and the given id are skipped, so passing sessionId yields a second client's id.
        for (RecordSet c : model("netty_channel").find(Filter.equal("type", "websocket"), null, null, null)) {
            if (String.valueOf(port).equals(String.valueOf(c.get("local_port"))) && !Boolean.TRUE.equals(c.getBoolean("is_listener"))
                    && !c.getId().equals(other)) {
                return c.getId();
            }
        }
        return null;
    }

    @AfterAll
    static void close() {
        // ws stays null when setup failed before connecting.
        if (ws != null) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }

    /** A message the client sent, dispatched as the server handler does. */
    static void send(String message) {
        // Calls the handler directly instead of going over the socket; the answer is still written
        // to the session and so arrives in received.
        model("websocket_server_handler").call("dealReceiveMessage", message, sessionId);
    }

    static JSONObject next(String type) throws InterruptedException {
        return next(received, type);
    }

    static JSONObject next(BlockingQueue<String> from, String type) throws InterruptedException {
        // The 10000 ms deadline is checked between 500 ms polls, so next can wait about 10.5 s
        // before returning null.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String m = from.poll(500, TimeUnit.MILLISECONDS);
            // A message of another type is consumed here and lost to later calls.
            if (m != null && type.equals(JSON.parseObject(m).getString("type"))) {
                return JSON.parseObject(m);
            }
        }
        return null;
    }

    @Test
    void subscribeAnswersCurrentValuesAndUnsubscribeRemovesTheRows() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("dsws_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        long ts = System.currentTimeMillis();
        // A data report carrying one sample, temp 41.5 at time ts, so that the subscribe answer
        // has a current value to carry.
        model("iiot_datareport_processor").call("execute", "{\"seq\":2,\"ts\":" + ts + ",\"reporter\":\"" + entityId
                + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"" + entityId
                + "\",\"ps\":{\"" + ts + "\":{\"temp\":41.5,\"qs\":{}}}}]}}");
        // the current value reaches the Redis real-time cache that subscriptions answer from
        assertNotNull(await(() -> {
            // An empty result is mapped to null so that await keeps polling, for up to 20000 ms,
            // until the real-time value is visible.
            List<?> real = model("iiot_thing_property").call("searchRealData", Collections.singletonList(entityId), Collections.singletonList("temp"));
            return real.isEmpty() ? null : real;
        }, 20000));

        // One entity-mode subscription in group g1 whose single property group g holds temp.
        send("{\"seq\":1,\"ts\":1,\"reporter\":\"test\",\"type\":\"Subscribe\",\"data\":{\"dataType\":\"Request\",\"models\":[{\"id\":\""
                + entityId + "\",\"mode\":\"entity\",\"group\":\"g1\",\"subps\":{\"g\":{\"p\":[\"temp\"]}}}]}}");
        JSONObject subscribed = next("Subscribe");
        assertNotNull(subscribed, "no subscribe response");
        assertEquals("Response", subscribed.getJSONObject("data").getString("dataType"));
        // The answer must carry both the entity id and the reported 41.5.
        assertTrue(subscribed.toJSONString().contains(entityId) && subscribed.toJSONString().contains("41.5"), subscribed.toJSONString());
        // One stored row per subscribed property, keyed by session and entity, with the request's
        // group name copied into it.
        RecordSet rows = model("iiot_dataservice_websocket_subscribe").find(Filter.AND(Filter.equal("session_id", sessionId), Filter.equal("entity_id", entityId)), null, null, null);
        assertEquals(1, rows.size());
        assertEquals("temp", rows.getStr("property_id"));
        assertEquals("g1", rows.getStr("group"));
        // what the forward sender asks to route a value to its subscribers
        Set<String> sessions = model("iiot_dataservice_websocket_subscribe").call("getSessionIds", entityId, "temp");
        assertEquals(Collections.singleton(sessionId), sessions);

        // Unsubscribes temp for the entity; the answer's data.value is expected as the string
        // true.
        send("{\"seq\":3,\"ts\":3,\"reporter\":\"test\",\"type\":\"UnSubscribe\",\"data\":{\"dataType\":\"Request\",\"models\":[{\"id\":\""
                + entityId + "\",\"mode\":\"entity\",\"unsubps\":[\"temp\"]}]}}");
        JSONObject unsubscribed = next("UnSubscribe");
        assertNotNull(unsubscribed, "no unsubscribe response");
        assertEquals("true", unsubscribed.getJSONObject("data").getString("value"));
        assertEquals(0, model("iiot_dataservice_websocket_subscribe").count(Filter.AND(Filter.equal("session_id", sessionId), Filter.equal("entity_id", entityId))));
        Set<String> left = model("iiot_dataservice_websocket_subscribe").call("getSessionIds", entityId, "temp");
        // Once no row is left, getSessionIds may return null or an empty set; both pass.
        assertTrue(left == null || left.isEmpty(), String.valueOf(left));
    }

    @Test
    void unsubscribingOneSessionKeepsOnlyTheOtherOnTheTag() {
        // Rows are created directly, so the entity and session ids need not exist anywhere else.
        String entityId = unique("e");
        String first = unique("s");
        String second = unique("s");
        for (String session : new String[]{first, second}) {
            model("iiot_dataservice_websocket_subscribe").create(new HashMap<>(Map.of("session_id", session, "entity_id", entityId, "property_id", "temp")));
        }
        // Deleting the first session's rows must leave only the second session routed for the same
        // entity and tag.
        model("iiot_dataservice_websocket_subscribe").find(Filter.equal("session_id", first), null, null, null).delete();
        Set<String> sessions = model("iiot_dataservice_websocket_subscribe").call("getSessionIds", entityId, "temp");
        assertEquals(Collections.singleton(second), sessions);
    }

    @Test
    void aSubscribeWithTwoPropertyGroupsSubscribesBoth() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("dsws_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        long ts = System.currentTimeMillis();
        model("iiot_datareport_processor").call("execute", "{\"seq\":6,\"ts\":" + ts + ",\"reporter\":\"" + entityId
                + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"" + entityId
                + "\",\"ps\":{\"" + ts + "\":{\"temp\":42.5,\"qs\":{}}}}]}}");
        assertNotNull(await(() -> {
            List<?> real = model("iiot_thing_property").call("searchRealData", Collections.singletonList(entityId), Collections.singletonList("temp"));
            return real.isEmpty() ? null : real;
        }, 20000));

        // Two property groups, g with temp and h with note; note was never reported, yet a row for
        // it is still expected.
        send("{\"seq\":7,\"ts\":7,\"reporter\":\"test\",\"type\":\"Subscribe\",\"data\":{\"dataType\":\"Request\",\"models\":[{\"id\":\""
                + entityId + "\",\"mode\":\"entity\",\"subps\":{\"g\":{\"p\":[\"temp\"]},\"h\":{\"p\":[\"note\"]}}}]}}");
        JSONObject subscribed = next("Subscribe");
        assertNotNull(subscribed, "no subscribe response");
        assertTrue(subscribed.toJSONString().contains("42.5"), subscribed.toJSONString());
        assertEquals(1, model("iiot_dataservice_websocket_subscribe").count(Filter.AND(Filter.equal("session_id", sessionId),
                Filter.equal("entity_id", entityId), Filter.equal("property_id", "note"))));
    }

    @Test
    void pingAnswersPong() throws Exception {
        // Sent over the socket rather than through send, so the server's own receive path is
        // exercised.
        ws.sendText("{\"reporter\":\"test\",\"type\":\"Ping\"}", true).join();
        assertNotNull(next("Pong"), "no pong");
    }

    @Test
    void alarmSubscriptionIsAcknowledged() throws Exception {
        // Only the acknowledgement value success is checked, not what the subscription later
        // delivers.
        send("{\"seq\":4,\"ts\":4,\"reporter\":\"test\",\"type\":\"AlarmSubscribe\",\"data\":{\"dataType\":\"Request\",\"models\":[{\"id\":\"all\",\"mode\":\"all\"}]}}");
        JSONObject alarm = next("AlarmSubscribe");
        assertNotNull(alarm, "no alarm subscribe response");
        assertEquals("success", alarm.getJSONObject("data").getString("value"));
    }

    /**
     * A client's RuleEngineNodeSubscribe, which thing's queue does not take, is answered and handed on
     * to the rule engines over Redis; closing the client hands on the unsubscribe that clears it.
     */
    @Test
    void ruleEngineSubscriptionIsHandedOnAndClearedWhenTheClientCloses() throws Exception {
        BlockingQueue<String> toRuleEngines = new LinkedBlockingQueue<>();
        // Listens on the Redis topic the server publishes rule-engine subscriptions to, with
        // messages decoded as plain strings.
        RTopic topic = ((RedissonClient) model("redis_utils").call("getRedisson")).getTopic("iiot:queue:data:ws_subscribe_ruleengine", StringCodec.INSTANCE);
        // The listener id is kept so that the listener can be removed before the asserts at the
        // end.
        int listener = topic.addListener(String.class, (channel, m) -> toRuleEngines.add(m));
        BlockingQueue<String> mine = new LinkedBlockingQueue<>();
        // A second client, so closing it leaves the shared connection open for the other tests.
        WebSocket console = connect(mine);
        // Excluding sessionId skips the shared client's channel and yields the new client's id.
        String session = await(() -> session(sessionId), 10000);
        assertNotNull(session);

        console.sendText("{\"type\":\"RuleEngineNodeSubscribe\",\"data\":{\"subscribe\":\"debug\",\"ruleEngineId\":\"r1\"}}", true).join();
        JSONObject rule = next(mine, "RuleEngineNodeSubscribe");
        assertNotNull(rule, "no rule-engine subscribe response");
        assertEquals("success", rule.getJSONObject("data").getString("value"));
        // The published message is pipe-separated: wsRuleEngineSubscribe, server and the new
        // session id, followed by fields not checked here.
        assertTrue(toRuleEngines.poll(10, TimeUnit.SECONDS).startsWith("wsRuleEngineSubscribe|server|" + session + "|"));

        console.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        // Closing the second client is expected to publish the matching unsubscribe for its
        // session.
        String cleared = toRuleEngines.poll(10, TimeUnit.SECONDS);
        // Removed before the assertions so that a failing assertion does not leave the listener
        // attached.
        topic.removeListener(listener);
        assertNotNull(cleared, "no unsubscribe on close");
        assertTrue(cleared.startsWith("wsRuleEngineUnsubscribe|server|" + session + "|"), cleared);
    }

    @Test
    void pushFromTheForwardReceiverAndWriteReachTheSession() throws Exception {
        // An empty DataReport; only its arrival at the session is checked.
        String report = "{\"seq\":5,\"ts\":5,\"reporter\":\"iiot\",\"type\":\"DataReport\",\"data\":{\"dataType\":\"ReportData\",\"models\":[]}}";
        // The processor takes a map from session id to message text, and the message is expected
        // back on that session's client.
        model("iiot_dataservice_websocket_message_processor").call("execute", Collections.singletonMap(sessionId, report));
        assertNotNull(next("DataReport"), "push not written to the session");

        // Write carries its payload as a JSON string in data; the client is expected to receive
        // that payload, whose type is WriteAck.
        ws.sendText("{\"type\":\"Write\",\"data\":\"{\\\"type\\\":\\\"WriteAck\\\",\\\"v\\\":1}\"}", true).join();
        JSONObject written = next("WriteAck");
        assertNotNull(written, "write not passed to the session");
    }
}
