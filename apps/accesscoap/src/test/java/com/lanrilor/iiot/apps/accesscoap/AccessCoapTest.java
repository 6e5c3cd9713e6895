package com.lanrilor.iiot.apps.accesscoap;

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

    static EngineBoot engine;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
    }

    @AfterAll
    static void shutdown() {
        engine.stop();
    }

    @Test
    void aPostWithABadTokenIsRefused() throws Exception {
        // the definitions a device-side Californium client needs, kept in memory (no properties file)
        CoapConfig.register();
        UdpConfig.register();
        Configuration.setStandard(Configuration.createStandardWithoutFile());
        CoapClient client = new CoapClient("coap://127.0.0.1:5683/tag");
        try {
            client.setTimeout(10000L);
            CoapResponse response = client.post("{\"token\":\"not-a-token\",\"msg\":{\"type\":\"DataReport\"},\"client_id\":\"dev-1\"}",
                    MediaTypeRegistry.APPLICATION_JSON);
            assertNotNull(response, "no CoAP answer");
            assertEquals(CoAP.ResponseCode.BAD_REQUEST, response.getCode());
            assertEquals("操作异常：权限校验失败", response.getResponseText());
        } finally {
            client.shutdown();
        }
    }

    @Test
    void theStartRegistersTheProtocolTypeOnTheThingModel() {
        List<Map<String, Object>> types = engine.meta().get("iiot_thing_model").call("getProtocolTypeList");
        assertTrue(types.stream().anyMatch(t -> "COAP".equals(t.get("value"))), String.valueOf(types));
    }
}
