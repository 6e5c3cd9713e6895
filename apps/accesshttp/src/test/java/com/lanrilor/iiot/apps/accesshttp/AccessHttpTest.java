package com.lanrilor.iiot.apps.accesshttp;

import com.lanrilor.snest.engine.boot.EngineBoot;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HTTP ingress as the start runs it: iiot_access_http_tag.receive through the host's JSON-RPC
 * endpoint, authenticated by the header iiotAccessToken.
 */
class AccessHttpTest {

    static EngineBoot engine;
    static int port;

    @BeforeAll
    static void boot() {
        // a free port for the JSON-RPC endpoint (system properties win over config)
        System.setProperty("server.port", "0");
        engine = EngineBoot.start();
        port = engine.startHttp();
    }

    @AfterAll
    static void shutdown() {
        engine.stop();
    }

    static String receive(String token) throws Exception {
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_access_http\","
                + "\"model\":\"iiot_access_http_tag\",\"service\":\"receive\",\"args\":{\"msg\":{\"type\":\"DataReport\","
                + "\"reporter\":\"dev-1\",\"data\":{}}},\"context\":{},\"tag\":\"master\"}}";
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json")
                .header("iiotAccessToken", token)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void aRequestWithABadTokenIsRefused() throws Exception {
        String answer = receive("not-a-token");
        assertTrue(answer.contains("\"error\"") && answer.contains("权限校验失败"), answer);
    }

    @Test
    void theStartRegistersTheProtocolTypeOnTheThingModel() {
        List<Map<String, Object>> types = engine.meta().get("iiot_thing_model").call("getProtocolTypeList");
        assertTrue(types.stream().anyMatch(t -> "HTTP".equals(t.get("value"))), String.valueOf(types));
    }
}
