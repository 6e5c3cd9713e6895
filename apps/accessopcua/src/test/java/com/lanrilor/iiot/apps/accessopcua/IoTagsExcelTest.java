package com.lanrilor.iiot.apps.accessopcua;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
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
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Files of OPC UA entities in an in-process S3 server (through meta_attachment): Excel export and import of IO tags,
 * and the certificate and private key of a certificate login.
 */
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

    @Test
    void aCertificateEntityLogsInWithItsStoredCertificateAndKey() throws Exception {
        ThingEngine.engine();
        MiloServer milo = new MiloServer();
        try {
            KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
            X509Certificate cert = new SelfSignedCertificateBuilder(keyPair).setCommonName("opcua-client").setOrganization("test").setCountryCode("CN")
                    .setApplicationUri("urn:eclipse:milo:examples:client").build();
            String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keyPair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
            // the entity form uploads the certificate (DER) and the private key (PEM) as attachments
            Map<String, Object> der = model("meta_attachment").call("putObject", new ByteArrayInputStream(cert.getEncoded()), "client.der", "apps");
            Map<String, Object> key = model("meta_attachment").call("putObject", new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)), "client.pem", "apps");
            String entityId = entityWithTag(ThingEngine.deviceModelWithTag(ThingEngine.unique("opcc_")), milo.address("Temperature"));
            ThingEngine.sql("UPDATE iiot_thing_entity SET protocol_type = 'OPCUA', opcua_ip = '127.0.0.1', opcua_port = ?, opcua_host_name = 'milo', "
                    + "opcua_request_type = 'push', opcua_security_policy = 'None', opcua_message_security_mode = 'None', opcua_authentication_mode = 'Certificate', "
                    + "opcua_certificate = ?, opcua_private_key = ?, opcua_connect_timeout = 10, opcua_session_timeout = 20, opcua_reconnect_interval = 5 WHERE id = ?",
                    milo.port, der.get("id"), key.get("id"), entityId);
            milo.set("Temperature", 26.5);
            model("iiot_access_opcua_startup").call("initAccessOpcua", Filter.equal("id", entityId), false);
            assertEquals("26.5", await(() -> ThingEngine.tagValue(entityId, "temp"), 15000));
            assertEquals(cert, milo.x509Login, "the server took the user certificate of the entity");
        } finally {
            milo.stop();
        }
    }
}
