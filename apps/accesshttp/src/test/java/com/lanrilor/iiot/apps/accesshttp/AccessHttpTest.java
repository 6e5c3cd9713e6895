package com.lanrilor.iiot.apps.accesshttp;

import com.lanrilor.iiot.apps.thing.ThingEngine;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        // startHttp returns the port actually bound, which the requests below need.
        port = engine.startHttp();
    }

    @AfterAll
    static void shutdown() {
        engine.stop();
    }

    static String receive(String token) throws Exception {
        // Used only for the bad-token test: the token is checked before this minimal message is
        // looked at.
        return receive(token, "{\"type\":\"DataReport\",\"reporter\":\"dev-1\",\"data\":{}}");
    }

    static String receive(String token, String msg) throws Exception {
        // A JSON-RPC 2.0 call of iiot_access_http_tag.receive; the token travels in the header,
        // never in this body.
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_access_http\","
                + "\"model\":\"iiot_access_http_tag\",\"service\":\"receive\",\"args\":{\"msg\":" + msg + "},\"context\":{},\"tag\":\"master\"}}";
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
        // A refusal comes back as a JSON-RPC "error" member in the body, so the body text is
        // checked.
        assertTrue(answer.contains("\"error\"") && answer.contains("权限校验失败"), answer);
    }

    @Test
    void aReportWithTheTokenThingIssuedForTheDeviceIsAcceptedAndProcessed() throws Exception {
        // The token is issued by thing for this entity; the report names the same id as reporter
        // and model.
        String id = ThingEngine.entityInPlace("device_model", ThingEngine.unique("dev_"), null);
        String token = ThingEngine.token(id);
        String answer = receive(token, "{\"type\":\"DataReport\",\"reporter\":\"" + id + "\",\"data\":{\"dataType\":\"ReportData\","
                + "\"models\":[{\"id\":\"" + id + "\",\"ps\":{\"" + System.currentTimeMillis() + "\":{\"temp\":1}}}]}}");
        assertTrue(answer.contains("\"result\":\"success\""), answer);
        // iiot_datareport_processor took the report: the device is online
        assertEquals("1", ThingEngine.await(() -> "1".equals(ThingEngine.tagValue(id, "sie_online")) ? "1" : null, 20000));
    }

    @Test
    void theStartRegistersTheProtocolTypeOnTheThingModel() {
        List<Map<String, Object>> types = engine.meta().get("iiot_thing_model").call("getProtocolTypeList");
        assertTrue(types.stream().anyMatch(t -> "HTTP".equals(t.get("value"))), String.valueOf(types));
    }
}
