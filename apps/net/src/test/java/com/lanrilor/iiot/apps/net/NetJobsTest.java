package com.lanrilor.iiot.apps.net;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * net's jobs through the engine: MQTT server (with its own subscriptions), MQTT client,
 * websocket server and client with route callbacks, netty_channel write/publish/close and the
 * reconnect scheduling. The servers run on free ports of 127.0.0.1.
 */
class NetJobsTest {

    static EngineBoot engine;
    static int mqttPort;
    static int wsPort;

    @BeforeAll
    static void boot() throws Exception {
        engine = EngineBoot.start();
        mqttPort = freePort();
        wsPort = freePort();
        // start() of a server handler blocks for the life of the server, so it runs on its own thread
        background(() -> meta().get("net_manager").call("startMqttServer", "net_test", "127.0.0.1", mqttPort, "mqtt", 2));
        background(() -> meta().get("net_manager").call("startWebSocketServer", "net_test_ws", "127.0.0.1", wsPort, "ws", "/ws", 1));
        waitFor(() -> listener("net_test").any() && listener("net_test_ws").any(), "servers listening");
    }

    @AfterAll
    static void shutdown() {
        for (String flag : new String[]{"net_test", "net_test_ws"}) {
            RecordSet l = listener(flag);
            if (l.any()) {
                l.call("exit");
            }
        }
        engine.stop();
    }

    @Test
    void mqttServerForwardsAPublishToTheSubscribers() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        MqttClient sub = paho("sub-1");
        sub.subscribe("net/test", 0, (topic, msg) -> got.add(topic + " " + new String(msg.getPayload(), StandardCharsets.UTF_8)));
        MqttClient pub = paho("pub-1");
        pub.publish("net/test", "hello".getBytes(StandardCharsets.UTF_8), 1, false);

        assertEquals("net/test hello", got.poll(10, TimeUnit.SECONDS));
        // each accepted client has a connected session record
        assertTrue(((RecordSet) meta().get("net_manager").call("findSessions", "netty_channel", "net_test", "1", "pub-1")).any());
        pub.disconnect();
        sub.disconnect();
        waitFor(() -> !((RecordSet) meta().get("net_manager").call("findSessions", "netty_channel", "net_test", "1", "pub-1")).any(),
                "session removed on disconnect");
    }

    @Test
    void aClientWhoseConnectionDropsWithoutDisconnectLosesItsSession() throws Exception {
        Socket client = rawConnect("raw-drop-1");
        waitFor(() -> ((RecordSet) meta().get("net_manager").call("findSessions", "netty_channel", "net_test", "1", "raw-drop-1")).any(),
                "session of the raw client");
        client.close();
        waitFor(() -> !((RecordSet) meta().get("net_manager").call("findSessions", "netty_channel", "net_test", "1", "raw-drop-1")).any(),
                "session removed when the connection drops");
    }

    @Test
    void aQos1PublishIsAckedWithAPubackWhoseFlagsAreZero() throws Exception {
        try (Socket client = rawConnect("raw-pub-1")) {
            ByteArrayOutputStream publish = new ByteArrayOutputStream();
            publish.write(new byte[]{0, 7, 'n', 'e', 't', '/', 'r', 'a', 'w', 0, 1, 'x'});
            client.getOutputStream().write(0x32);
            client.getOutputStream().write(publish.size());
            publish.writeTo(client.getOutputStream());
            assertArrayEquals(new byte[]{0x40, 2, 0, 1}, client.getInputStream().readNBytes(4));
        }
    }

    @Test
    void aQos2PublishIsAnsweredWithPubrecAndItsPubrelWithPubcomp() throws Exception {
        try (Socket client = rawConnect("raw-pub-2")) {
            ByteArrayOutputStream publish = new ByteArrayOutputStream();
            publish.write(new byte[]{0, 7, 'n', 'e', 't', '/', 'r', 'a', 'w', 0, 2, 'x'});
            client.getOutputStream().write(0x34);
            client.getOutputStream().write(publish.size());
            publish.writeTo(client.getOutputStream());
            assertArrayEquals(new byte[]{0x50, 2, 0, 2}, client.getInputStream().readNBytes(4));
            client.getOutputStream().write(new byte[]{0x62, 2, 0, 2});
            assertArrayEquals(new byte[]{0x70, 2, 0, 2}, client.getInputStream().readNBytes(4));
        }
    }

    @Test
    void aPingIsAnsweredWithAPingrespWhoseFlagsAreZero() throws Exception {
        try (Socket client = rawConnect("raw-ping-1")) {
            client.getOutputStream().write(new byte[]{(byte) 0xC0, 0});
            assertArrayEquals(new byte[]{(byte) 0xD0, 0}, client.getInputStream().readNBytes(2));
        }
    }

    @Test
    void aProxyHeaderSplitOverTwoReadsKeepsTheSourceAddress() throws Exception {
        try (Socket client = rawConnect("raw-proxy-1", "PROXY TCP4 10.1.2.3 ", "127.0.0.1 5555 1883\r\n")) {
            RecordSet session = meta().get("net_manager").call("findSessions", "netty_channel", "net_test", "1", "raw-proxy-1");
            assertEquals("10.1.2.3", session.getStr("remote_ip"));
        }
    }

    @Test
    void theConnectedCallbackGetsTheConnectingClientsId() throws Exception {
        RecordSet server = listener("net_test");
        server.update(Map.of("connected_callback_model", "net_test_probe", "connected_callback_service", "onConnected"));
        try {
            MqttClient c = paho("conn-cb-1");
            waitFor(() -> NetTestProbe.CALLS.stream().anyMatch(s -> s.startsWith("connected ")), "connected callback");
            assertTrue(NetTestProbe.CALLS.contains("connected conn-cb-1"), NetTestProbe.CALLS.toString());
            c.disconnect();
        } finally {
            Map<String, Object> none = new HashMap<>();
            none.put("connected_callback_model", null);
            none.put("connected_callback_service", null);
            server.update(none);
        }
    }

    @Test
    void stoppingAnMqttServerEndsItsBusinessThreads() throws Exception {
        long before = businessThreads();
        int port = freePort();
        background(() -> meta().get("net_manager").call("startMqttServer", "net_test_stop", "127.0.0.1", port, "mqtt", 1));
        waitFor(() -> listener("net_test_stop").any(), "second server listening");
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, "stop-1", new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName("u");
        o.setPassword("p".toCharArray());
        c.connect(o);
        waitFor(() -> businessThreads() > before, "business thread of the second server");
        c.disconnect();
        c.close();
        listener("net_test_stop").call("exit");
        waitFor(() -> businessThreads() <= before, "business threads ended with the server");
    }

    @Test
    void startRefusesAnAddressThatIsNeitherIpv4NorAHostName() {
        Exception ex = assertThrows(Exception.class,
                () -> meta().get("net_manager").call("startMqttServer", "net_test_bad", "localhost", 1, "mqtt", 1));
        assertTrue(String.valueOf(rootMessage(ex)).contains("地址格式错误"), rootMessage(ex));
    }

    @Test
    void mqttClientSubscribesPublishesAndStops() throws Exception {
        background(() -> meta().get("net_manager").call("startMqttClient", "net_test_cli", "127.0.0.1", mqttPort, "mqtt",
                "netcli-1", "u", "p", 0L, 5000L));
        waitFor(() -> clientSession("net_test_cli", "netcli-1").any(), "client connected");
        RecordSet channel = meta().get("net_manager").call("findClientChannel", "net_test_cli", "netcli-1");
        channel.update(Map.of("receive_callback_model", "net_test_probe", "receive_callback_service", "onMqttReceive"));

        // the client's subscription reaches the server, which forwards another client's publish
        channel.call("subscribe", 0, false, new String[]{"net/down"});
        MqttClient other = paho("other-1");
        waitFor(() -> {
            try {
                other.publish("net/down", "cmd".getBytes(StandardCharsets.UTF_8), 0, false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return NetTestProbe.CALLS.stream().anyMatch("mqtt netcli-1 net/down cmd"::equals);
        }, "client received the forwarded publish");

        // the client's publish reaches a subscriber of the server
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        other.subscribe("net/up", 0, (topic, msg) -> got.add(new String(msg.getPayload(), StandardCharsets.UTF_8)));
        channel.call("publish", "data".getBytes(StandardCharsets.UTF_8), "net/up", 0, false);
        assertEquals("data", got.poll(10, TimeUnit.SECONDS));
        other.disconnect();

        meta().get("net_manager").call("stopMqttClient", "net_test_cli", "netcli-1");
        waitFor(() -> !((RecordSet) meta().get("net_manager").call("findClientChannel", "net_test_cli", "netcli-1")).any(),
                "client channel removed");
    }

    @Test
    void testConnectionTellsAReachableServerFromAClosedPort() throws Exception {
        RecordSet handler = meta().get("mqtt_client_handler");
        assertTrue((Boolean) handler.call("testConnection", "127.0.0.1", mqttPort, "probe-1", "u", "p", 3000));
        assertFalse((Boolean) handler.call("testConnection", "127.0.0.1", freePort(), "probe-2", "u", "p", 1000));
    }

    @Test
    void aWebsocketTestAgainstAPlainHttpServerFails() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        http.start();
        try {
            assertFalse((Boolean) meta().get("websocket_client_handler").call("testConnection", "ws", "127.0.0.1",
                    http.getAddress().getPort(), "/ws", 2000));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void aClientThatCannotConnectIsScheduledToReconnectUntilStopped() throws Exception {
        int closed = freePort();
        background(() -> meta().get("net_manager").call("startMqttClient", "net_test_re", "127.0.0.1", closed, "mqtt",
                "recli-1", "u", "p", 0L, 60000L));
        waitFor(() -> ((RecordSet) meta().get("net_manager").call("findClientChannel", "net_test_re", "recli-1")).any(), "channel");
        RecordSet channel = meta().get("net_manager").call("findClientChannel", "net_test_re", "recli-1");
        String handlerId = channel.getStr("handler_id");
        String job = "iiot_net_mqtt:" + handlerId;
        waitFor(() -> "executing".equals(jobStatus(job)), "reconnect job scheduled");

        meta().get("net_manager").call("stopMqttClient", "net_test_re", "recli-1");
        assertEquals("canceled", jobStatus(job));
        assertFalse(((RecordSet) meta().get("net_manager").call("findClientChannel", "net_test_re", "recli-1")).any());
    }

    @Test
    void websocketServerCallsRouteCallbacksAndWritesToItsClient() throws Exception {
        meta().get("net_manager").call("addWebSocketRouteCallBack", "/ws", "net_test_probe", "onRoute");
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .header("client-id", "jdk-ws-1")
                .buildAsync(URI.create("ws://127.0.0.1:" + wsPort + "/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        got.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        ws.sendText("from-jdk", true).get(5, TimeUnit.SECONDS);
        waitFor(() -> NetTestProbe.CALLS.contains("route /ws from-jdk"), "route callback");

        RecordSet session = meta().get("net_manager").call("findSessions", "netty_channel", "net_test_ws", "1", "jdk-ws-1");
        session.call("write", "to-jdk".getBytes(StandardCharsets.UTF_8));
        assertEquals("to-jdk", got.poll(10, TimeUnit.SECONDS));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
        meta().get("net_manager").call("removeWebSocketRouteCallBack", "/ws", "net_test_probe", "onRoute");
    }

    @Test
    void websocketClientConnectsSendsReceivesAndCloses() throws Exception {
        meta().get("net_manager").call("addWebSocketRouteCallBack", "/ws", "net_test_probe", "onRoute");
        meta().get("net_manager").call("startWebSocketClient", "net_test_wsc", "127.0.0.1", wsPort, "ws", "/ws", "wsc-1", 60000L);
        waitFor(() -> clientSession("net_test_wsc", "wsc-1").any(), "websocket client connected");
        RecordSet client = meta().get("net_manager").call("findClientChannel", "net_test_wsc", "wsc-1");
        client.update(Map.of("receive_callback_model", "net_test_probe", "receive_callback_service", "onWsReceive"));

        client.call("write", "from-net".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> NetTestProbe.CALLS.contains("route /ws from-net"), "server got the client's text");

        RecordSet serverSide = meta().get("net_manager").call("findSessions", "netty_channel", "net_test_ws", "1", "wsc-1");
        serverSide.call("publish", "to-net".getBytes(StandardCharsets.UTF_8), "ignored", 0, false);
        waitFor(() -> NetTestProbe.CALLS.contains("ws wsc-1 to-net"), "client got the server's text");

        // exit marks the close as wanted, so no reconnect is scheduled and the records go away
        client.call("exit");
        waitFor(() -> !((RecordSet) meta().get("net_manager").call("findClientChannel", "net_test_wsc", "wsc-1")).any(),
                "client channel removed");
        meta().get("net_manager").call("removeWebSocketRouteCallBack", "/ws", "net_test_probe", "onRoute");
    }

    // ---- helpers

    static Meta meta() {
        return engine.meta();
    }

    static RecordSet listener(String flag) {
        // the listener is the flag's server channel that runs without a client id
        for (RecordSet c : meta().get("netty_channel").find(Filter.equal("flag", flag).and(Filter.equal("role", "1"))
                .and(Filter.equal("is_running", true)), null, null, null)) {
            if (Boolean.TRUE.equals(c.getBoolean("is_listener"))) {
                return c;
            }
        }
        return meta().get("netty_channel");
    }

    static RecordSet clientSession(String flag, String clientId) {
        return meta().get("net_manager").call("findClientSession", "netty_channel", flag, clientId);
    }

    static String jobStatus(String job) {
        Map<String, Object> detail = meta().get("iiot_task_info").call("getJobDetail", job);
        return (String) detail.get("status");
    }

    static long businessThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().contains("MonitoredEventExecutorGroup")).count();
    }

    static MqttClient paho(String clientId) throws Exception {
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + mqttPort, clientId, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName("u");
        o.setPassword("p".toCharArray());
        o.setConnectionTimeout(10);
        o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        c.connect(o);
        return c;
    }

    /** An MQTT 3.1.1 client written by hand: CONNECT with user and password, CONNACK read. */
    static Socket rawConnect(String clientId, String... before) throws Exception {
        ByteArrayOutputStream connect = new ByteArrayOutputStream();
        connect.write(new byte[]{0, 4, 'M', 'Q', 'T', 'T', 4, (byte) 0xC2, 0, 60});
        for (String field : new String[]{clientId, "u", "p"}) {
            byte[] b = field.getBytes(StandardCharsets.UTF_8);
            connect.write(new byte[]{0, (byte) b.length});
            connect.write(b);
        }
        Socket s = new Socket("127.0.0.1", mqttPort);
        s.setSoTimeout(10000);
        // bytes sent ahead of the CONNECT, each in its own write and read
        for (String b : before) {
            s.getOutputStream().write(b.getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(300);
        }
        s.getOutputStream().write(0x10);
        s.getOutputStream().write(connect.size());
        connect.writeTo(s.getOutputStream());
        assertArrayEquals(new byte[]{0x20, 2, 0, 0}, s.getInputStream().readNBytes(4));
        return s;
    }

    static void background(Runnable r) {
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void waitFor(Supplier<Boolean> cond, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(cond.get())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    static String rootMessage(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage();
    }
}
