/*
 * Integration tests of the OPC UA access app against a MiloServer in this process that serves
 * Temperature and Speed variables under Line1. Entities are pointed at it by writing their opcua_*
 * columns directly and by saving IO tags that map properties to its node addresses. The tests then
 * run initAccessOpcua, the sampling tick and the connection check by hand, and read the ingested
 * tag values. Other tests cover the address browse and its Redis cache, IO tag storage rules, the
 * sampling job index and the replica lease in Redis. The static server and modelId are shared by
 * all tests, and each test makes its own entity.
 */
package com.lanrilor.iiot.apps.accessopcua;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * accessopcua with the engine booted as the start boots it: OPC UA entities connected to a Milo server in this
 * process, in push (subscription) and poll (sampling) mode, their values ingested through thing, and the address
 * space browsed.
 */
class AccessOpcuaTest {

    static MiloServer milo;
    static String modelId;

    @BeforeAll
    static void boot() throws Exception {
        // The server is started before the engine boots and stays up for every test until stop.
        milo = new MiloServer();
        ThingEngine.engine();
        // One model for all tests; its tags include temp and note, which the IO tags map to.
        modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("opcua_"));
    }

    @AfterAll
    static void stop() throws Exception {
        milo.stop();
    }

    /** An OPCUA entity of the model reaching the Milo server, with an IO tag temp on Line1/Temperature. */
    static String opcuaEntity(String requestType) {
        // A null place is passed, so the entity has none.
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("opc_"), null);
        // Connection settings are written with SQL rather than through the entity model, so saving
        // them starts no reconnect; the later test relies on that difference.
        ThingEngine.sql("UPDATE iiot_thing_entity SET protocol_type = 'OPCUA', opcua_ip = '127.0.0.1', opcua_port = ?, opcua_host_name = 'milo', "
                + "opcua_request_type = ?, opcua_security_policy = 'None', opcua_message_security_mode = 'None', opcua_authentication_mode = 'Anonymous', "
                + "opcua_connect_timeout = 10, opcua_session_timeout = 20, opcua_reconnect_interval = 5 WHERE id = ?", milo.port, requestType, entityId);
        Map<String, Object> tag = new HashMap<>();
        tag.put("DeviceType", "OPCUA");
        tag.put("EntityId", entityId);
        tag.put("CustomPropertyId", "temp");
        tag.put("Name", "Temperature");
        // The tag reads the server's Temperature node, polled on a cycle of 500.
        tag.put("AddressRegister", milo.address("Temperature"));
        tag.put("AddressCycle", 500);
        // batchSave is given a mutable list wrapping the single tag.
        model("iiot_access_opcua_iotags").call("batchSave", new ArrayList<>(Collections.singletonList(tag)));
        return entityId;
    }

    @Test
    void pushEntityIngestsSubscribedValues() throws Exception {
        // Values are set before the entities exist, so the first notification or sample already
        // carries them.
        milo.set("Temperature", 21.5);
        milo.set("Speed", "fast");
        String entityId = opcuaEntity("push");
        String other = opcuaEntity("push");
        // each entity's subscription holds two monitored items (temp on Temperature, the String tag note on Speed), each value to its own tag
        for (String id : List.of(entityId, other)) {
            // Speed holds a String here, so it maps to note rather than to the Double tag temp.
            Map<String, Object> tag = new HashMap<>(Map.of("DeviceType", "OPCUA", "EntityId", id, "CustomPropertyId", "note", "Name", "Speed"));
            tag.put("AddressRegister", milo.address("Speed"));
            tag.put("AddressCycle", 500);
            model("iiot_access_opcua_iotags").call("batchSave", new ArrayList<>(List.of(tag)));
        }
        // with the on/offline log (as after changed connection settings) the connected entity is online
        model("iiot_access_opcua_startup").call("initAccessOpcua", Filter.in("id", List.of(entityId, other)), true);
        for (String id : List.of(entityId, other)) {
            // The entity id is passed as the failure message, so a failing assertion names the
            // entity that missed its value.
            assertEquals("21.5", await(() -> ThingEngine.tagValue(id, "temp"), 15000), id);
            assertEquals("fast", await(() -> ThingEngine.tagValue(id, "note"), 15000), id);
        }
        // Only entityId is checked for the online flag; both were initialised by the same call.
        assertEquals("1", ThingEngine.tagValue(entityId, "sie_online"));
        milo.set("Temperature", 23.0);
        // The lambda returns null until temp reads 23.0, so the wait does not end on the earlier
        // 21.5.
        assertEquals("23.0", await(() -> "23.0".equals(ThingEngine.tagValue(entityId, "temp")) ? "23.0" : null, 15000));
    }

    @Test
    void pollEntityIngestsSampledValues() throws Exception {
        milo.set("Speed", 42);
        milo.set("Temperature", 30.5);
        String entityId = opcuaEntity("poll");
        // Passing false initialises the entity without the on/offline log used in the push test.
        model("iiot_access_opcua_startup").call("initAccessOpcua", Filter.equal("id", entityId), false);
        // the sampling cycle (every 30 ms in the start) is run by calling it, as the scheduler does
        assertEquals("30.5", await(() -> {
            // Each poll runs one sampling pass before reading, so the value appears within the
            // time limit without the scheduler.
            model("iiot_access_opcua_startup").call("samplingOpcuaMessage");
            return ThingEngine.tagValue(entityId, "temp");
        }, 15000));
    }

    @Test
    void theAddressSpaceIsBrowsedAndCachedInRedis() throws Exception {
        String entityId = opcuaEntity("poll");
        // A null node id browses from the top, as listNode does for a blank id, giving the tree
        // under Objects.
        Map<String, Object> tree = model("iiot_access_opcua_iotags_address").call("getAddressPath", entityId, "OPCUA", new HashMap<>(), null, false);
        assertNotNull(tree.get("id"));
        String all = com.alibaba.fastjson.JSON.toJSONString(tree.get("content_tree"));
        assertTrue(all.contains("Line1"), all);
        // a folder's variables are browsed on request and their address table is cached in Redis for getAddressList
        Map<String, Object> folder = model("iiot_access_opcua_iotags_address").call("getAddressPath", entityId, "OPCUA", new HashMap<>(),
                "ns=" + milo.line.getNamespaceIndex() + ";s=Line1", false);
        assertTrue(com.alibaba.fastjson.JSON.toJSONString(folder.get("content_tree")).contains("Temperature"), String.valueOf(folder));
        // The key suffix is built like the client map key in OpcuaClientUtil: the absolute hash of
        // ip, port and host name joined.
        Map<String, String> addresses = model("redis_utils").call("hgetAll", "iiot:data:access_opcua:opcua:address:" + Math.abs(("127.0.0.1" + milo.port + "milo").hashCode()));
        assertTrue(addresses.toString().contains("Line1/Speed"), "the address table is cached in Redis: " + addresses);
    }

    @Test
    void changedConnectionSettingsReconnectTheEntity() throws Exception {
        milo.set("Temperature", 25.5);
        String entityId = opcuaEntity("push");
        // Port 1 has no server, so the connect fails and no value can arrive.
        ThingEngine.sql("UPDATE iiot_thing_entity SET opcua_port = 1 WHERE id = ?", entityId);
        model("iiot_access_opcua_startup").call("initAccessOpcua", Filter.equal("id", entityId), false);
        // One second gives the failed connect time to finish before asserting that nothing was
        // ingested.
        Thread.sleep(1000);
        assertEquals(null, ThingEngine.tagValue(entityId, "temp"), "no server on port 1");

        // the entity form saves the right port: the change goes over Redis to iiot_access_opcua_async, which connects again
        Map<String, Object> values = new HashMap<>();
        values.put("opcua_ip", "127.0.0.1");
        values.put("opcua_port", milo.port);
        values.put("opcua_host_name", "milo");
        values.put("opcua_request_type", "push");
        values.put("opcua_security_policy", "None");
        values.put("opcua_message_security_mode", "None");
        values.put("opcua_authentication_mode", "Anonymous");
        values.put("opcua_connect_timeout", 10);
        values.put("opcua_session_timeout", 20);
        values.put("opcua_reconnect_interval", 5);
        // Unlike the SQL write above, saving through iiot_thing_entity sends the change on, which
        // reconnects the entity to the right port.
        model("iiot_thing_entity").browse(entityId).update(values);
        // The longer 20 s wait covers the handoff over Redis before the reconnect.
        assertEquals("25.5", await(() -> ThingEngine.tagValue(entityId, "temp"), 20000));
    }

    @Test
    void ioTagsAreSavedOncePerEntityPropertyAndSystemTagsAreLeftOut() {
        String entityId = opcuaEntity("poll");
        Map<String, Object> moved = new HashMap<>();
        moved.put("DeviceType", "OPCUA");
        moved.put("EntityId", entityId);
        moved.put("CustomPropertyId", "temp");
        moved.put("Name", "Temperature");
        // Same entity and property as the tag made by opcuaEntity, now pointing at Speed with
        // cycle 1000, so it should replace the stored tag.
        moved.put("AddressRegister", milo.address("Speed"));
        moved.put("AddressCycle", 1000);
        Map<String, Object> system = new HashMap<>(moved);
        // sie_online is a system tag, which batchSave leaves out.
        system.put("CustomPropertyId", "sie_online");
        system.put("Name", "online");
        model("iiot_access_opcua_iotags").call("batchSave", new ArrayList<>(List.of(moved, system)));

        // the stored tags of the entity (the tag list of the form adds the model's other tags with defaults)
        List<Map<String, Object>> tags = model("iiot_access_opcua_iotags").search(Filter.equal("EntityId", entityId),
                List.of("CustomPropertyId", "AddressRegister", "AddressCycle"), 100, 0, "");
        assertEquals(1, tags.size(), "the tag of temp is updated in place, the system tag is not saved: " + tags);
        assertEquals(milo.address("Speed"), tags.get(0).get("AddressRegister"));
        assertEquals(1000, ((Number) tags.get(0).get("AddressCycle")).intValue());
        // searchTagsOrigin adds the model's other tags with defaults, so note appears although it
        // was never saved here.
        List<Map<String, Object>> listed = model("iiot_access_opcua_iotags").call("searchTagsOrigin", Filter.equal("EntityId", entityId),
                List.of("CustomPropertyId", "AddressRegister"), 100, 0, "");
        assertTrue(listed.stream().anyMatch(t -> "note".equals(t.get("CustomPropertyId"))), "the form lists the model's other tags too");
        // the tag table of the form: the rows with the grid view of the device type
        Map<String, Object> table = model("iiot_access_opcua_iotags").call("searchTags", Filter.equal("DeviceType", "OPCUA").and(Filter.equal("EntityId", entityId)),
                List.of("CustomPropertyId", "AddressRegister"), 100, 0, "");
        // The grid table must hold the same rows as searchTagsOrigin for this entity.
        assertEquals(listed.size(), ((List<?>) table.get("data")).size(), String.valueOf(table));

        model("iiot_access_opcua_iotags").browse((String) tags.get(0).get("id")).delete();
        // Deleting the one stored row leaves the entity with no IO tags.
        assertEquals(0, model("iiot_access_opcua_iotags").count(Filter.equal("EntityId", entityId)));
    }

    @Test
    void theDeviceFormSavesItsIoTags() {
        String entityId = opcuaEntity("poll");
        Map<String, Object> tag = new HashMap<>(Map.of("CustomPropertyId", "note", "Name", "Speed", "AddressRegister", milo.address("Speed"), "AddressCycle", 1000));
        // the form's save: the entity, its device type and the tag table
        assertEquals(true, model("iiot_access_opcua_iotags").call("save", new HashMap<>(Map.of("EntityId", entityId, "DeviceType", "OPCUA",
                "io_tags", new ArrayList<>(List.of(tag))))));
        List<Map<String, Object>> tags = model("iiot_access_opcua_iotags").search(Filter.equal("EntityId", entityId).and(Filter.equal("CustomPropertyId", "note")),
                List.of("DeviceType", "Name", "AddressRegister", "AddressCycle"), 100, 0, "");
        assertEquals(1, tags.size(), String.valueOf(tags));
        assertEquals("OPCUA", tags.get(0).get("DeviceType"));
        assertEquals(milo.address("Speed"), tags.get(0).get("AddressRegister"));
        assertEquals(1000, ((Number) tags.get(0).get("AddressCycle")).intValue());
    }

    @Test
    void aFailedLoginLeavesNoSessionAcrossReconnects() throws Exception {
        String entityId = opcuaEntity("poll");
        // a wrong password; the reconnect runs at once after the check
        ThingEngine.sql("UPDATE iiot_thing_entity SET opcua_authentication_mode = 'User', opcua_username = 'operator', opcua_password = 'wrong', "
                + "opcua_reconnect_interval = 0 WHERE id = ?", entityId);
        // Sessions already on the server are counted first, so only the ones opened by this test
        // are measured.
        int sessions = milo.server.getSessionManager().getAllSessions().size();
        // a failed client listed before it whose entity is no longer enabled is skipped, not the rest of the check
        model("iiot_access_opcua_client").create(new HashMap<>(Map.of("entity_id", ThingEngine.unique("gone"), "opcua_client_status", "connectFail",
                "opcua_reconnect_interval", 0)));
        model("iiot_access_opcua_startup").call("initAccessOpcua", Filter.equal("id", entityId), false);
        String clientId = (String) model("iiot_access_opcua_client").search(Filter.equal("entity_id", entityId), List.of("id"), 1, 0, "").get(0).get("id");
        // Three checks, each waiting until the client is again marked connectFail.
        for (int i = 0; i < 3; i++) {
            // the periodic connection check (every 10 s in the start) is run by calling it
            model("iiot_access_opcua_client").call("checkConnection");
            await(() -> "connectFail".equals(model("iiot_access_opcua_client").browse(clientId).getStr("opcua_client_status")), 15000);
        }
        // four logins (the first and three reconnects), and one more where the start's own 10 s check ran meanwhile: the server
        // keeps each unactivated session until its timeout; a failed client left open would log in again on its own within seconds
        Thread.sleep(3000);
        // The growth is measured against the earlier count, ignoring sessions of other tests.
        int grown = milo.server.getSessionManager().getAllSessions().size() - sessions;
        assertTrue(grown >= 4 && grown <= 5, "a failed client is closed: " + grown + " new sessions");
    }

    @Test
    void aSamplingJobInitialisedTwiceIsNoLongerDueOnceRemoved() {
        String jobId = ThingEngine.unique("job_");
        // due far in the future, so the start's sampling tick leaves it alone
        long later = Long.MAX_VALUE / 2;
        com.lanrilor.iiot.apps.accessopcua.common.samplingOpcuaJob.initializeData(jobId, "ns=2;s=x", "e", "temp", later, 1000);
        // The same id is initialised again with another due time, the duplicate case that
        // removeData must fully clear.
        com.lanrilor.iiot.apps.accessopcua.common.samplingOpcuaJob.initializeData(jobId, "ns=2;s=x", "e", "temp", later + 1, 1000);
        com.lanrilor.iiot.apps.accessopcua.common.samplingOpcuaJob.removeData(jobId);
        // With Long.MAX_VALUE as the current time every scheduled id is due, so the id's absence
        // shows no entry of it is left.
        assertTrue(!List.of(com.lanrilor.iiot.apps.accessopcua.common.samplingOpcuaJob.getExecutionTimeReachedIds(Long.MAX_VALUE)).contains(jobId));
    }

    /**
     * A lease as stored under the replica key: service, owning replica, status and a millisecond
     * timestamp.
     */
    static com.alibaba.fastjson.JSONObject lease(String replica, long ts) {
        com.alibaba.fastjson.JSONObject lease = new com.alibaba.fastjson.JSONObject();
        lease.put("serviceName", com.lanrilor.iiot.apps.accessopcua.common.AccessOpcuaConstant.CURRENT_SERVICE_NAME);
        lease.put("replica_name", replica);
        lease.put("status", "running");
        lease.put("ts", ts);
        return lease;
    }

    @Test
    void theReplicaLeaseIsRenewedByItsOwnerAndTakenOverWhenStale() {
        String key = "iiot:ha:access_opcua:" + com.lanrilor.iiot.apps.accessopcua.common.AccessOpcuaConstant.CURRENT_SERVICE_NAME;
        String me = com.lanrilor.iiot.apps.accessopcua.common.AccessOpcuaConstant.CURRENT_REPLICA_NAME;
        try {
            // Sixty seconds old is still within the 180 s limit, so the lease counts as live.
            long fresh = System.currentTimeMillis() - 60_000;
            model("redis_utils").call("setString", key, lease("other-replica", fresh).toJSONString(), 0L);
            model("iiot_access_opcua_startup").call("checkHealth");
            assertEquals("other-replica", com.alibaba.fastjson.JSON.parseObject((String) model("redis_utils").call("getString", key)).getString("replica_name"),
                    "a live lease of another replica is left alone");

            // 181 s is just past the 180 s limit, so this replica must take the lease over.
            model("redis_utils").call("setString", key, lease("other-replica", System.currentTimeMillis() - 181_000).toJSONString(), 0L);
            model("iiot_access_opcua_startup").call("checkHealth");
            com.alibaba.fastjson.JSONObject taken = com.alibaba.fastjson.JSON.parseObject((String) model("redis_utils").call("getString", key));
            assertEquals(me, taken.getString("replica_name"), "a lease older than 180 s is taken over");
            assertEquals("running", taken.getString("status"));

            long before = taken.getLongValue("ts");
            // The lease is now this replica's own but dated 100 s earlier; checkHealth must write
            // a timestamp no earlier than the one it set before.
            model("redis_utils").call("setString", key, lease(me, before - 100_000).toJSONString(), 0L);
            model("iiot_access_opcua_startup").call("checkHealth");
            assertTrue(com.alibaba.fastjson.JSON.parseObject((String) model("redis_utils").call("getString", key)).getLongValue("ts") >= before, "the owner renews it");
        } finally {
            // The cast to Object passes the key array as one argument to call instead of spreading
            // it as varargs.
            model("redis_utils").call("del", (Object) new String[]{key});
        }
    }
}
