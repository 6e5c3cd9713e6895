package com.lanrilor.iiot.apps.access;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Certificate login: with mqtt_server.protocol_type "mqtts" the server asks each device for a client
 * certificate issued by thing's CA, and iiot_password_auth accepts a device with auth_type cert only
 * with the certificate thing issued to it.
 */
class CertLoginTest {

    @Test
    void overMqttsADeviceLogsInWithItsOwnCertificateOnly() throws Exception {
        EngineBoot engine = ThingEngine.engine();
        // Uses the engine started for thing's tests; the server must already run before its
        // protocol is switched.
        AccessJobsTest.waitFor(() -> protocol(engine) != null, "mqtt server started by iiot_access_startup");
        RecordSet config = engine.meta().get("iiot_system_configuration");
        RecordSet setting = config.find(Filter.equal("key", "mqtt_server.protocol_type"), 1, 0, "");
        // The row is created with plain "mqtt", so the finally block has a row to restore.
        if (!setting.any()) {
            setting = config.create(new HashMap<>(Map.of("category", "iiot_access", "level", "20",
                    "key", "mqtt_server.protocol_type", "value", "mqtt", "description", "mqtt服务协议")));
        }
        // Changing the value restarts the server, which is why the next step waits for the
        // protocol to read "mqtts".
        setting.update(Map.of("value", "mqtts"));
        try {
            AccessJobsTest.waitFor(() -> "mqtts".equals(protocol(engine)), "mqtts server restarted");
            String a = ThingEngine.entityRow("device_model", ThingEngine.unique("dev_"), null);
            String b = ThingEngine.entityRow("device_model", ThingEngine.unique("dev_"), null);
            // The SQL changes only the table. initTagValuesByFilter reloads both entities so their
            // in-memory records carry auth_type cert.
            ThingEngine.sql("UPDATE iiot_thing_entity SET auth_type='cert' WHERE id IN (?, ?)", a, b);
            // loaded as thing's loader does (entityInPlace), now with auth_type cert
            ThingEngine.model("iiot_thing_entity").call("initTagValuesByFilter", "1", new ArrayList<>(List.of(a, b)));

            MqttClient device = connect(a, certificate(engine, a));
            assertTrue(device.isConnected());
            device.disconnect();
            // a certificate of the same CA, but issued to another device
            MqttException refused = assertThrows(MqttException.class, () -> connect(a, certificate(engine, b)));
            assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());
        } finally {
            // Restores plain MQTT on the shared port so other tests can connect with passwords.
            setting.update(Map.of("value", "mqtt"));
            AccessJobsTest.waitFor(() -> "mqtt".equals(protocol(engine)), "plain mqtt server back");
            if (new File("cert").exists()) {
                try (var paths = Files.walk(new File("cert").toPath())) {
                    // Deepest paths first, because a directory can only be deleted once it is
                    // empty.
                    paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    /** Protocol of the running MQTT server, null while none runs. */
    static String protocol(EngineBoot engine) {
        String session = engine.meta().get("iiot_access_startup").browse("access").getStr("mqtt_server_session_id");
        // An empty session id means no server is running, the same as null.
        return session == null || session.isEmpty() ? null : engine.meta().get("netty_channel").browse(session).getStr("protocol_type");
    }

    /** The PEM (CA, client certificate, client key) the device downloads from generateCertificate. */
    static String certificate(EngineBoot engine, String entityId) throws Exception {
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_thing\",\"model\":\"iiot_thing_entity\","
                + "\"service\":\"generateCertificate\",\"args\":{\"entityId\":\"" + entityId + "\",\"keepOldCert\":false},\"context\":{},\"tag\":\"master\"}}";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + engine.startHttp() + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static MqttClient connect(String clientId, String pem) throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        PrivateKey key = null;
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            // Certificates are kept in PEM order: the first is taken as the CA, the second as the
            // device's. A PEMKeyPair supplies the private key.
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                if (o instanceof X509CertificateHolder) {
                    certs.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o));
                } else if (o instanceof PEMKeyPair) {
                    key = new JcaPEMKeyConverter().getPrivateKey(((PEMKeyPair) o).getPrivateKeyInfo());
                }
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty in-memory store; entries cannot be set before it.
        store.load(null, null);
        store.setCertificateEntry("ca", certs.get(0));
        // The empty key password must match the one given to kmf.init.
        store.setKeyEntry("device", key, new char[0], new Certificate[]{certs.get(1), certs.get(0)});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so the CA entry is what validates the server
        // certificate.
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        MqttClient c = new MqttClient("ssl://127.0.0.1:" + AccessJobsTest.PORT, clientId, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setSocketFactory(tls.getSocketFactory());
        // the server certificate is thing's CA itself (CN=SIE-IIOT-CA), not issued for a host name
        o.setHttpsHostnameVerificationEnabled(false);
        o.setConnectionTimeout(10);
        o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        c.connect(o);
        return c;
    }
}
