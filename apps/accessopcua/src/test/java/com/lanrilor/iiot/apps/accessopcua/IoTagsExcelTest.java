package com.lanrilor.iiot.apps.accessopcua;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Excel export and import of OPC UA IO tags (files through meta_attachment and base's Excel import, in an in-process S3 server). */
class IoTagsExcelTest {
    private static final List<String> FILE_STORE = List.of("minio.endpoint", "minio.accessKey", "minio.secretKey");

    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    /** The file store (MinIO client) pointed at the in-process S3 server; base caches the settings in Redis. */
    @BeforeEach
    void fileStore() {
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        com.lanrilor.snest.engine.utils.MinioTemplate.getInstance(new com.lanrilor.snest.engine.utils.OssProperties(
                S3.getUri().toString(), S3.getAccessKey(), S3.getSecretKey(), "apps")).makeBucket("apps");
    }

    @AfterEach
    void forgetFileStore() {
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        FILE_STORE.forEach(System::clearProperty);
    }

    static String entityWithTag(String modelId, String address) {
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("opc_"), null);
        model("iiot_access_opcua_iotags").call("batchSave", new ArrayList<>(List.of(new HashMap<>(Map.of("DeviceType", "OPCUA", "EntityId", entityId,
                "CustomPropertyId", "temp", "Name", "Temperature", "AddressRegister", address, "AddressCycle", 500)))));
        return entityId;
    }

    @Test
    void tagsExportedFromOneEntityImportIntoAnother() throws Exception {
        ThingEngine.engine();
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("opcx_"));
        String from = entityWithTag(modelId, "ns=2;s=Line1/Temperature");
        String to = entityWithTag(modelId, "ns=2;s=old");

        // the export writes the workbook as the answer of the JSON-RPC call
        int port = ThingEngine.engine().startHttp();
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params", Map.of("app", "iiot_accessopcua",
                "model", "iiot_access_opcua_iotags", "service", "excelExport", "args", Map.of("filter", List.of(List.of("DeviceType", "=", "OPCUA"),
                        List.of("EntityId", "=", from))), "context", Map.of(), "tag", "master")));
        HttpResponse<byte[]> xlsx = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertTrue(xlsx.headers().firstValue("Content-disposition").isPresent(), new String(xlsx.body()));

        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(xlsx.body()), "opcua_tags.xlsx", "apps");
        assertEquals("", model("iiot_access_opcua_iotags").call("excelImportData", stored.get("key"), "OPCUA", to), "no row refused");
        List<Map<String, Object>> tags = model("iiot_access_opcua_iotags").search(Filter.equal("EntityId", to).and(Filter.equal("CustomPropertyId", "temp")),
                List.of("AddressRegister"), 100, 0, "");
        assertEquals(1, tags.size(), String.valueOf(tags));
        assertEquals("ns=2;s=Line1/Temperature", tags.get(0).get("AddressRegister"), "the imported row updates the entity's tag in place");
    }
}
