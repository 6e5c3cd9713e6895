/* Stand-in for the host engine (com.lanrilor.snest): tests of the stand-in itself. */
package com.lanrilor.snest.enginetest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EngineTest {
    @SDK.Model(name = "snest_test_item", type = SDK.Model.ModelType.Buss)
    public static class Item extends Model {
        static Property name = Property.String().displayName("name").isDbIndex();
        static Property qty = Property.Integer().defaultValue(3);
        static Property tags = Property.List();

        public String hello(RecordSet rs, String who) {
            return "hello " + who + " from " + rs.getModelName();
        }
    }

    @SDK.Model(name = "snest_test_item", parent = "snest_test_item")
    public static class ItemMixin extends Model {
        public String hello(RecordSet rs, String who) {
            return "mixin:" + rs.callSuper(ItemMixin.class, "hello", who);
        }

        @Override
        public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) throws Exception {
            for (Map<String, Object> v : valuesList) {
                v.putIfAbsent("name", "auto");
            }
            return rs.callSuper(ItemMixin.class, "create", valuesList);
        }
    }

    @SDK.Model(name = "snest_test_mem", parent = "snest_test_item", type = SDK.Model.ModelType.Data)
    public static class Mem extends Model {
    }

    static EngineBoot engine;

    @BeforeAll
    static void boot() {
        System.setProperty("server.port", "0");
        engine = EngineBoot.start();
    }

    @AfterAll
    static void down() {
        engine.stop();
    }

    @Test
    void crudChainAndFilters() {
        Meta meta = engine.meta();
        RecordSet rs = meta.get("snest_test_item");
        rs.find(new Filter()).delete();
        RecordSet a = rs.create(new HashMap<String, Object>() {{
            put("name", "a");
            put("tags", Arrays.asList("x", "y"));
        }});
        RecordSet b = rs.create(new HashMap<String, Object>());
        assertEquals("auto", b.getStr("name"));
        RecordSet plain = rs.callSuper(null, "create", new HashMap<String, Object>());
        assertEquals(null, plain.getStr("name"));
        plain.delete();
        assertEquals(3, a.getInt("qty"));
        assertEquals(Arrays.asList("x", "y"), a.get("tags"));
        assertEquals(2, rs.count(new Filter()));
        assertEquals(1, rs.search(Filter.OR(Filter.equal("name", "a"), Filter.like("name", "zz")), Arrays.asList("name"), 0, 0, "name").size());
        a.update(new HashMap<String, Object>() {{
            put("qty", 7);
        }});
        assertEquals(7, a.getInt("qty"));
        assertEquals("mixin:hello bob from snest_test_item", rs.call("hello", rs, "bob"));
        assertEquals(1, rs.find(Filter.AND(Filter.in("id", b.getIds()), Filter.notEqualNull("name"))).size());
        assertTrue(String.valueOf(b.read().get(0).get("create_date")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        a.delete();
        assertEquals(1, rs.count(new Filter()));

        RecordSet mem = meta.get("snest_test_mem");
        RecordSet m1 = mem.create(new HashMap<String, Object>() {{
            put("name", "m");
        }});
        assertEquals("auto", mem.create(new HashMap<String, Object>()).getStr("name"));
        assertEquals(1, mem.count(Filter.equal("name", "m")));
        assertEquals("m", m1.getStr("name"));
    }

    @Test
    void jsonRpc() throws Exception {
        int port = engine.startHttp();
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"x\",\"model\":\"snest_test_item\",\"service\":\"hello\",\"args\":{\"who\":\"ann\"},\"context\":{},\"tag\":\"master\"}}";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/root/rpc/service").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String out;
        try (InputStream in = c.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject r = JSON.parseObject(out);
        assertEquals("mixin:hello ann from snest_test_item", r.getString("result"), out);
        assertTrue(r.containsKey("id"));
    }

    /** A gateway uploads a project to /api/file/upload and fetches a package from /api/file/download?id=, the URLs its orders name. */
    @Test
    void filesOfTheGatewayOrders() throws Exception {
        String base = "http://127.0.0.1:" + engine.startHttp() + "/api/file/";
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.sppkg\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nproject bytes\r\n--b--\r\n";
        java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
        String up = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "upload")).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        JSONObject file = JSON.parseObject(up);
        java.net.http.HttpResponse<String> down = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "download?id=" + file.getString("id"))).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(200, down.statusCode(), up);
        assertEquals("project bytes", down.body());
        assertEquals("p.sppkg", file.getString("name"));
    }
}
