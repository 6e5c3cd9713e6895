package com.lanrilor.iiot.apps.config;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 7 (OPC UA): a device's address space browsed directly with the Milo client against an OPC UA server. */
class OpcuaAddressTest {

    @Test
    void theServerTreeIsBrowsedLevelByLevelAndItsVariablesListed() throws Exception {
        MiloServer milo = new MiloServer();
        try {
            String gw = Fixture.gateway("1");
            String dev = Fixture.device(gw);
            RecordSet addresses = ConfigEngine.model("iiot_config_address_info");
            // Copied into a HashMap because Map.of is immutable and throws on null keys in
            // lookups.
            Map<String, Object> config = new HashMap<>(Map.of("ServerHost", "127.0.0.1", "Port", milo.port, "UAServerName", "milo"));

            // A null path browses from the root of the server's tree.
            Map<String, Object> top = addresses.call("getAddressPath", dev, "opcua", config, null, false);
            String tree = JSON.toJSONString(top.get("content_tree"));
            assertEquals(false, top.get("dataFromSmdc"));
            assertTrue(tree.contains("Line1") && tree.contains("Server"), tree);

            // OPC UA node id syntax: namespace index 2 with a string identifier.
            String line = "ns=2;s=Line1";
            Map<String, Object> below = addresses.call("getAddressPath", dev, "opcua", config, line, false);
            String children = JSON.toJSONString(below.get("content_tree"));
            assertTrue(children.contains("Speed") && children.contains("Temperature"), children);

            // The id returned with the browse result is what the listing and the count are keyed
            // by.
            String addressId = (String) below.get("id");
            List<Map<String, Object>> variables = addresses.call("getAddressList", addressId, line, 10, 0);
            String listed = JSON.toJSONString(variables);
            // the folder itself and its two variables, with their values, types and access
            assertTrue(listed.contains("\"Value\":\"42\"") && listed.contains("\"Value\":\"21.5\"") && listed.contains("ReadWrite"), listed);
            // Equals the listed size only while the folder has fewer entries than the page of 10.
            assertEquals(variables.size(), (int) addresses.call("getCount", addressId, line));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running on its
            // port.
            milo.stop();
        }
    }
}
