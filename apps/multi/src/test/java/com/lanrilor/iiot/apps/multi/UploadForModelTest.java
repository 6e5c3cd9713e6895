package com.lanrilor.iiot.apps.multi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Job 1 (multi): an uploaded image is stored through base_file and linked to an existing entity. */
class UploadForModelTest {

    /**
     * The multipart body is built by hand. The "data" part holds the JSON-RPC call, the "files"
     * part holds the image, and entity_id and file_type travel in the query string.
     */
    private static String upload(int port, String entityId, String fileType) throws Exception {
        String rpc = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_multi\",\"model\":\"iiot_multiisomerism\","
                + "\"service\":\"uploadForModel\",\"args\":{},\"context\":{},\"tag\":\"master\"}}";
        // A random boundary keeps the marker from appearing inside the parts.
        String boundary = "b" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + rpc + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"pump.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The body starts like a PNG file; the last three bytes are filler.
        body.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // The final boundary ends with "--" to close the body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service?entity_id=" + entityId + "&file_type=" + fileType))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void uploadLinksFileToEntity() throws Exception {
        EngineBoot engine = EngineBoot.start();
        int port = engine.startHttp();
        // the entity itself is put in place: entity creation through thing needs a licence key
        String entityId = "mm" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        Properties db = ConfigUtils.load("dbcp.properties");
        // The "url" system property, when set, overrides the url in dbcp.properties.
        try (Connection c = DriverManager.getConnection(System.getProperty("url", db.getProperty("url")), db.getProperty("username"), db.getProperty("password"));
             PreparedStatement ps = c.prepareStatement("INSERT INTO iiot_thing_entity (id, name, model_id, is_enable, create_date) VALUES (?, ?, 'device_model', '1', NOW(3))")) {
            ps.setString(1, entityId);
            ps.setString(2, entityId);
            ps.executeUpdate();
        }

        JSONObject result = JSON.parseObject(upload(port, entityId, "image"));
        // The outcome sits in result[0].success; on failure the whole reply is printed.
        assertEquals(Boolean.TRUE, result.getJSONArray("result").getJSONObject(0).getBoolean("success"), result.toJSONString());
        Meta meta = engine.meta();
        // The find below runs on the test thread, which needs the meta set first.
        BaseContextHandler.setMeta(meta);
        RecordSet link = meta.get("iiot_multiisomerism").find(Filter.equal("entity_id", entityId), 1, 0, null);
        assertTrue(link.any());
        assertEquals("image", link.getStr("file_type"));
        assertEquals("pump.png", link.getStr("file_name"));
    }

    @Test
    void unknownEntityAndWrongTypeAreRefused() throws Exception {
        int port = EngineBoot.start().startHttp();
        JSONObject noEntity = JSON.parseObject(upload(port, "no_such_entity", "image")).getJSONArray("result").getJSONObject(0);
        assertEquals(Boolean.FALSE, noEntity.getBoolean("success"));
        // The file type check is case-sensitive: "Image" is refused with the "only image and
        // video" message, even for an unknown entity.
        JSONObject wrongType = JSON.parseObject(upload(port, "no_such_entity", "Image")).getJSONArray("result").getJSONObject(0);
        assertEquals("文件类型只支持image和video", wrongType.getString("errorMsg"));
    }
}
