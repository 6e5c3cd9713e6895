/*
 * Checks device security through the shared ThingEngine. It covers issuing and checking MQTT login
 * tokens with onAuthorize, making the server CA, issuing client certificates through the JSON-RPC
 * HTTP endpoint, and tying a certificate to the entity's login account. Each test makes its own
 * device model and entity with unique names, so the tests do not depend on each other's records.
 * Certificate files land under a cert directory in the working directory, which is removed after
 * all tests.
 */
package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.snest.engine.exception.AppException;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 4: device tokens for the MQTT login, and the CA / client certificates. */
class DeviceSecurityTest {

    /**
     * Walks the tree and deletes the deepest paths first (reverse order), since File.delete cannot
     * remove a directory that still has entries; the try block closes the walk stream.
     */
    @AfterAll
    static void removeCertificateFiles() throws Exception {
        File dir = new File("cert");
        if (dir.exists()) {
            try (var paths = Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    void tokenIssuedForRightCredentialsOnly() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("sec_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        Map<String, Object> params = new HashMap<>();
        params.put("entity_id", entityId);
        params.put("conn_account", entityId);
        params.put("conn_password", "secret-123456");
        // The login account is the entity id, and onAuthorize returns the token it issues.
        String token = (String) model("iiot_thing_entity").call("onAuthorize", params);
        assertEquals(Boolean.TRUE, model("iiot_thing_entity").call("checkToken", token));
        // Changing the last two characters must make the token fail the check.
        assertEquals(Boolean.FALSE, model("iiot_thing_entity").call("checkToken", token.substring(0, token.length() - 2) + "xx"));
        // getExistToken returns the token already issued rather than a new one.
        assertEquals(token, model("iiot_thing_entity").call("getExistToken", entityId, null));

        params.put("conn_password", "wrong");
        assertThrows(AppException.class, () -> model("iiot_thing_entity").call("onAuthorize", params));
    }

    @Test
    void clientCertificateIssuedByTheServerCa() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("cert_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        // no CA stored yet: the server certificate job makes a new one
        ThingEngine.sql("DELETE FROM iiot_system_configuration WHERE `key` IN ('mqtts.server_crt', 'mqtts.server_key')");
        @SuppressWarnings("unchecked")
        Map<String, String> server = (Map<String, String>) model("iiot_thing_entity").call("generateServerCertificate");
        assertTrue(new File(server.get("server.crt")).isFile());

        // Certificates are requested over HTTP, the route a client uses; keepOldCert false asks
        // for a new certificate.
        int port = ThingEngine.engine().startHttp();
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_thing\",\"model\":\"iiot_thing_entity\","
                + "\"service\":\"generateCertificate\",\"args\":{\"entityId\":\"" + entityId + "\",\"keepOldCert\":false},\"context\":{},\"tag\":\"master\"}}";
        HttpResponse<String> pem = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(pem.body().contains("BEGIN CERTIFICATE"), pem.body());

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> info = (List<Map<String, Object>>) model("iiot_thing_entity").call("searchCertificateInfo", entityId);
        assertEquals("SIE-IIOT-CA", info.get(0).get("cert_issuer"));
        assertEquals(entityId, info.get(0).get("conn_account"));
        assertEquals("正常有效", info.get(0).get("cert_status"));
        // The remaining validity must be at least 3650.
        assertFalse(((Number) info.get(0).get("cert_remain_time")).longValue() < 3650);
    }

    @Test
    void certificateOfAnotherAccountRefused() throws Exception {
        String entityId = ThingEngine.entityInPlace(ThingEngine.deviceModelWithTag(unique("cn_")), unique("dev_"), null);
        // Makes sure a server CA exists before the client certificate is requested.
        model("iiot_thing_entity").call("generateServerCertificate");
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_thing\",\"model\":\"iiot_thing_entity\","
                + "\"service\":\"generateCertificate\",\"args\":{\"entityId\":\"" + entityId + "\",\"keepOldCert\":false},\"context\":{},\"tag\":\"master\"}}";
        String pem = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ThingEngine.engine().startHttp() + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
        // the client certificate is the second one in the file, after the CA's
        int begin = pem.indexOf("-----BEGIN CERTIFICATE-----", pem.indexOf("-----END CERTIFICATE-----"));
        // 25 is the length of the END CERTIFICATE marker, so the cut keeps that marker. If the
        // answer holds only one certificate, begin is -1 and substring throws.
        String clientCert = pem.substring(begin, pem.indexOf("-----END CERTIFICATE-----", begin) + 25);
        assertEquals(Boolean.TRUE, model("iiot_thing_entity").call("checkCertValidCurr", entityId, clientCert));

        // the login account changes: the certificate issued for the old one no longer fits
        model("iiot_entity_info").browse(entityId).update(new HashMap<>(Map.of("account", unique("acc_"))));
        // The account changed, so the same certificate must no longer be valid for this entity.
        assertEquals(Boolean.FALSE, model("iiot_thing_entity").call("checkCertValidCurr", entityId, clientCert));
    }
}
