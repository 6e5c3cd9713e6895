/*
 * Covers gateway-level configuration models reached through ConfigEngine: the variable dictionary
 * built from a gateway's properties, its export into tag-info and IoT-service JSON, the cache
 * settings and the redundancy settings. Variables behave like device tags. Properties are offered
 * before anything is stored, and save writes the chosen ones. A system property such as
 * sie_CPULoad is offered as not editable and is not stored. The IoT-service JSON combines the
 * stored variables with built-in properties and the gateway's cache row. Each test calls
 * Fixture.builtInProperties before that JSON is built.
 */
package com.lanrilor.iiot.apps.config;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 4: SMDC variable dictionary, property-upload mapping, cache and redundancy settings. */
class VariablesTest {

    @Test
    void variablesFollowTheGatewayPropertiesAndGoIntoTagInfoAndIotService() {
        String gw = Fixture.gateway("1");
        Fixture.property(gw, "flow", "流量", "Double");
        Fixture.property(gw, "sie_CPULoad", "CPU", "Double");
        RecordSet variables = ConfigEngine.model("iiot_config_tag_variable");
        // Every check and count in this test is limited to the one gateway by this filter.
        Filter ofGateway = Filter.equal("EntityId", gw);

        // Both gateway properties are offered before any save, the system one included.
        List<Map<String, Object>> offered = variables.call("searchVariablesList", ofGateway, List.of("*"), 10, 0, null);
        assertEquals(2, offered.size(), offered.toString());
        // Picks the system property out of the offered list. get() fails the test if it was not
        // offered.
        Map<String, Object> sys = offered.stream().filter(v -> "sie_CPULoad".equals(v.get("CustomPropertyId"))).findFirst().get();
        // It is offered as read-only, unlike the user property flow.
        assertEquals(false, sys.get("Editable"));

        Map<String, Object> flow = new HashMap<>(Map.of("CustomPropertyId", "flow", "Name", "Flow1", "AddressDataType", "3", "MinValue", "0", "MaxValue", "100", "Digits", 2));
        // system variables are not stored
        Map<String, Object> cpu = new HashMap<>(Map.of("CustomPropertyId", "sie_CPULoad", "Name", "CPULoad"));
        // Both variables are passed to save, but only flow is expected to be stored.
        variables.call("save", gw, Fixture.list(flow, cpu));
        // A second save of flow with a new Name replaces the first, so the stored row is now named
        // Flow2.
        variables.call("save", gw, Fixture.list(new HashMap<>(Map.of("CustomPropertyId", "flow", "Name", "Flow2", "AddressDataType", "3", "MinValue", "0", "MaxValue", "100", "Digits", 2))));
        // One stored row: the repeated flow was updated and the system variable was skipped.
        assertEquals(1L, variables.count(ofGateway));
        // countVariables counts offered variables, the system one included. It stays at two while
        // count sees the one stored row.
        assertEquals(2, (int) variables.call("countVariables", ofGateway, List.of("*"), 10, 0, null));

        String tagInfo = JSON.toJSONString(variables.call("getTagInfoJsonById", gw));
        // Tag info holds stored variables only: the renamed Flow2 appears and CPULoad does not.
        assertTrue(tagInfo.contains("Flow2") && !tagInfo.contains("CPULoad"), tagInfo);

        Fixture.builtInProperties();
        // The stored rows are read directly and handed to getIotServiceSmdcJson. The result must
        // carry the gateway serial, the built-in tag Tag.sie_online and the stored Flow2.
        List<Map<String, Object>> stored = variables.search(ofGateway, List.of("*"), 10, 0, null);
        String iot = JSON.toJSONString(ConfigEngine.model("iiot_config_iot_service_property").call("getIotServiceSmdcJson", gw, stored));
        assertTrue(iot.contains("\"GatewaySN\":\"" + gw + "\"") && iot.contains("Tag.sie_online") && iot.contains("Flow2"), iot);
    }

    @Test
    void theIotServiceJsonCarriesTheGatewayCacheSettings() {
        String gw = Fixture.gateway("1");
        // One ValidDays value saved for the gateway must reach the IoT-service JSON even when the
        // variable list is empty.
        ConfigEngine.model("iiot_config_smdc_cache").call("saveOrUpdate", new HashMap<>(Map.of("EntityId", gw, "ValidDays", 10)));
        Fixture.builtInProperties();
        Map<String, Object> iot = ConfigEngine.model("iiot_config_iot_service_property").call("getIotServiceSmdcJson", gw, new java.util.ArrayList<>());
        assertTrue(JSON.toJSONString(iot).contains("\"ValidDays\":10"), JSON.toJSONString(iot));
    }

    @Test
    void cacheAndRedundancySettingsAreOneRowPerGateway() {
        String gw = Fixture.gateway("1");
        RecordSet cache = ConfigEngine.model("iiot_config_smdc_cache");
        // Two saveOrUpdate calls for one gateway: the second overwrites the first, leaving one row
        // that holds 12.
        cache.call("saveOrUpdate", new HashMap<>(Map.of("EntityId", gw, "ValidDays", 10)));
        cache.call("saveOrUpdate", new HashMap<>(Map.of("EntityId", gw, "ValidDays", 12)));
        assertEquals(1L, cache.count(Filter.equal("EntityId", gw)));
        assertEquals(12, cache.find(Filter.equal("EntityId", gw), 1, 0, null).get("ValidDays"));

        RecordSet rddc = ConfigEngine.model("iiot_smdc_rddc");
        // getConfig returns defaults before anything is saved, with LocalPort at 7672.
        assertEquals(7672, ((Map<String, Object>) rddc.call("getConfig", gw)).get("LocalPort"));
        rddc.call("save", gw, new HashMap<>(Map.of("Enabled", true, "IOLink", true, "RemoteIp", "127.0.0.2")));
        // A second save for the same gateway replaces the stored RemoteIp rather than adding a
        // row.
        rddc.call("save", gw, new HashMap<>(Map.of("Enabled", true, "IOLink", true, "RemoteIp", "127.0.0.3")));
        assertEquals("127.0.0.3", ((Map<String, Object>) rddc.call("getConfig", gw)).get("RemoteIp"));
        // getRddcJson returns the saved settings as a string that includes the IOLink flag and the
        // latest remote address.
        String json = rddc.call("getRddcJson", gw);
        assertTrue(json.contains("IOLink") && json.contains("127.0.0.3"), json);
    }
}
