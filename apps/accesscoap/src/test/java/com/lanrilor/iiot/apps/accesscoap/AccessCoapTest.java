package com.lanrilor.iiot.apps.accesscoap;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.boot.EngineBoot;

import java.util.List;
import java.util.Map;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.config.UdpConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The CoAP ingress as the start runs it: iiot_access_coap_startup starts the Californium server on
 * access_coap.port (default 5683) with the resource "tag"; a device POSTs {token, msg, client_id}.
 */
class AccessCoapTest {

    /**
     * Shared by all tests: one engine boot per class, stopped in shutdown.
     */
    static EngineBoot engine;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
    }

    @AfterAll
    static void shutdown() {
        engine.stop();
    }

    /**
     * Each call builds a fresh client and shuts it down in finally, so no client state carries
     * over between tests.
     */
    static CoapResponse post(String payload) {
        // the definitions a device-side Californium client needs, kept in memory (no properties file)
        CoapConfig.register();
        UdpConfig.register();
        // A standard configuration created without a file, so no Californium properties file is
        // read or written.
        Configuration.setStandard(Configuration.createStandardWithoutFile());
        // Host and port are fixed and must match access_coap.port (default 5683) and the resource
        // name "tag".
        CoapClient client = new CoapClient("coap://127.0.0.1:5683/tag");
        try {
            client.setTimeout(10000L);
            // A null response means no answer within the 10000 ms timeout.
            CoapResponse response = client.post(payload, MediaTypeRegistry.APPLICATION_JSON);
            // assertNotNull throws an Error, not an Exception, so the catch below lets it through
            // unwrapped.
            assertNotNull(response, "no CoAP answer");
            return response;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            client.shutdown();
        }
    }

    @Test
    void aPostWithABadTokenIsRefused() {
        CoapResponse response = post("{\"token\":\"not-a-token\",\"msg\":{\"type\":\"DataReport\"},\"client_id\":\"dev-1\"}");
        assertEquals(CoAP.ResponseCode.BAD_REQUEST, response.getCode());
        assertEquals("操作异常：权限校验失败", response.getResponseText());
    }

    @Test
    void onlyATokenForACoapDeviceIsAcceptedAndItsReportProcessed() throws Exception {
        // thing's onAuthorize puts the entity's protocol_type into the token: an MQTT device's token is refused
        String mqttDevice = ThingEngine.entityInPlace("device_model", ThingEngine.unique("dev_"), null);
        // This device keeps its default protocol type, so its token carries a non-COAP type and is
        // refused.
        CoapResponse refused = post("{\"token\":\"" + ThingEngine.token(mqttDevice) + "\",\"client_id\":\"" + mqttDevice + "\",\"msg\":" + report(mqttDevice) + "}");
        assertEquals("设备协议异常，该设备不是COAP协议的设备", refused.getResponseText());

        String id = ThingEngine.entityRow("device_model", ThingEngine.unique("dev_"), null);
        // The UPDATE must run before token(id), because the token takes the protocol_type the row
        // has at that moment.
        ThingEngine.sql("UPDATE iiot_thing_entity SET protocol_type = 'COAP' WHERE id = ?", id);
        CoapResponse accepted = post("{\"token\":\"" + ThingEngine.token(id) + "\",\"client_id\":\"" + id + "\",\"msg\":" + report(id) + "}");
        assertEquals(CoAP.ResponseCode.CONTENT, accepted.getCode(), accepted.getResponseText());
        // iiot_datareport_processor took the report: the device is online
        assertEquals("1", ThingEngine.await(() -> "1".equals(ThingEngine.tagValue(id, "sie_online")) ? "1" : null, 20000));
    }

    /**
     * The ps key is the current time in milliseconds, as Entity2.ps expects; "temp":1 is the only
     * property reported.
     */
    static String report(String id) {
        return "{\"type\":\"DataReport\",\"reporter\":\"" + id + "\",\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"" + id
                + "\",\"ps\":{\"" + System.currentTimeMillis() + "\":{\"temp\":1}}}]}}";
    }

    @Test
    void theStartRegistersTheProtocolTypeOnTheThingModel() {
        List<Map<String, Object>> types = engine.meta().get("iiot_thing_model").call("getProtocolTypeList");
        assertTrue(types.stream().anyMatch(t -> "COAP".equals(t.get("value"))), String.valueOf(types));
    }
}
