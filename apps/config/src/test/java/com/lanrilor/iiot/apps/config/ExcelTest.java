package com.lanrilor.iiot.apps.config;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 3 and 4: Excel export and import of IO tags and of the variable dictionary (files through meta_attachment and base's Excel import). */
class ExcelTest {
    /**
     * These three settings are set as system properties and removed from the Redis cache, both
     * before and after each test.
     */
    private static final List<String> FILE_STORE = List.of("minio.endpoint", "minio.accessKey", "minio.secretKey");

    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    /** The file store (MinIO client) pointed at the in-process S3 server; base caches the settings in Redis. */
    @BeforeEach
    void fileStore() {
        // The cached values go first. Otherwise settings cached by an earlier run would win over
        // the system properties set below.
        ConfigEngine.model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        // Uploads store into bucket "apps", so the bucket has to exist before any test uploads.
        com.lanrilor.snest.engine.utils.MinioTemplate.getInstance(new com.lanrilor.snest.engine.utils.OssProperties(
                S3.getUri().toString(), S3.getAccessKey(), S3.getSecretKey(), "apps")).makeBucket("apps");
    }

    @AfterEach
    void forgetFileStore() {
        ConfigEngine.model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        // Clearing the properties keeps later tests from pointing at this test's S3 server.
        FILE_STORE.forEach(System::clearProperty);
    }

    /** The export's workbook, through the JSON-RPC endpoint (the export writes it as the answer). */
    static byte[] export(String model, List<List<Object>> filter) throws Exception {
        // startHttp gives the port on each call, and the URL is built from it.
        int port = ConfigEngine.engine().startHttp();
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params",
                Map.of("app", "iiot_config", "model", model, "service", "excelExport", "args", Map.of("filter", filter), "context", Map.of(), "tag", "master")));
        // The body is read as bytes because a successful answer is the xlsx file.
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // A Content-disposition header marks a file answer. Without it, the body is shown as text
        // in the failure.
        assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body()));
        return answer.body();
    }

    /** Stores the file as the front end's upload does; its key. */
    static String upload(byte[] xlsx, String name) {
        Map<String, Object> stored = ConfigEngine.model("meta_attachment").call("putObject", new ByteArrayInputStream(xlsx), name, "apps");
        return (String) stored.get("key");
    }

    @Test
    void tagsExportedFromOneDeviceImportIntoAnother() throws Exception {
        String gw = Fixture.gateway("1");
        String from = Fixture.device(gw);
        String to = Fixture.device(gw);
        // Both devices carry the same property, so a row exported from one names a property the
        // other has.
        for (String dev : List.of(from, to)) {
            Fixture.property(dev, "temp", "温度", "Double");
        }
        ConfigEngine.model("iiot_config_base_iotags").call("batchSave", Fixture.list(new HashMap<>(Map.of("CustomPropertyId", "temp", "Name", "Temp1",
                "AddressRegister", "4", "AddressRegNo", "40007", "AddressDataType", "12", "DeviceType", "ModbusEthernet", "EntityId", from))));

        // The filter is a list of [field, operator, value] triples.
        byte[] xlsx = export("iiot_config_base_iotags", List.of(List.of("DeviceType", "=", "ModbusEthernet"), List.of("EntityId", "=", from)));
        // The first cell of the first sheet must read as a heading, which shows the bytes are a
        // workbook.
        String head = new XSSFWorkbook(new ByteArrayInputStream(xlsx)).getSheetAt(0).getRow(0).getCell(0).getStringCellValue();
        assertTrue(!head.isEmpty());

        String answer = ConfigEngine.model("iiot_config_base_iotags").call("excelImportData", upload(xlsx, "tags.xlsx"), "ModbusEthernet", to);
        // no row refused
        assertEquals("", answer);
        RecordSet imported = ConfigEngine.model("iiot_config_base_iotags").find(Filter.equal("EntityId", to).and(Filter.equal("CustomPropertyId", "temp")), 1, 0, null);
        assertEquals("Temp1", imported.get("Name"));
        assertEquals("40007", imported.get("AddressRegNo"));
    }

    @Test
    void variablesExportedFromOneGatewayImportIntoAnother() throws Exception {
        String from = Fixture.gateway("1");
        String to = Fixture.gateway("1");
        for (String gw : List.of(from, to)) {
            Fixture.property(gw, "flow", "流量", "Double");
        }
        // save takes the gateway id first, then the variable rows.
        ConfigEngine.model("iiot_config_tag_variable").call("save", from, Fixture.list(new HashMap<>(Map.of("CustomPropertyId", "flow", "Name", "Flow9",
                "AddressDataType", "3", "MinValue", "0", "MaxValue", "100", "Digits", 2))));

        byte[] xlsx = export("iiot_config_tag_variable", List.of(List.of("EntityId", "=", from)));
        // An empty answer means no row was refused.
        String answer = ConfigEngine.model("iiot_config_tag_variable").call("excelImportData", upload(xlsx, "variables.xlsx"), to);
        assertEquals("", answer);
        RecordSet imported = ConfigEngine.model("iiot_config_tag_variable").find(Filter.equal("EntityId", to).and(Filter.equal("CustomPropertyId", "flow")), 1, 0, null);
        assertEquals("Flow9", imported.get("Name"));
        // String.valueOf is used because the stored type of MaxValue is not fixed here.
        assertEquals("100", String.valueOf(imported.get("MaxValue")));
    }
}
