/*
 * Sets up, once for the class, a device model with a temp tag, a device, a plant factory entity
 * and a workshop under it. The workshop's model has two sampled properties, and the device is
 * deployed on the workshop. The tests share these through static ids. Rows are written over plain
 * JDBC with the engine's own connection settings, then handed to initTagValuesByFilter so the
 * running engine knows them. The tests cover the tree queries, delete refusals, deploy records and
 * their cache, and the status and sampling path from a device report up to the plant. Test order
 * is not fixed, so the status test first waits for checks other tests left pending.
 */
package com.lanrilor.iiot.apps.factory;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.factory.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.factory.model.FactoryEntityDeploy;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The factory app's jobs on the engine booted as the start does (thing, base, redis, taskscheduler,
 * program and factory): a plant (root factory entity) with a workshop under it, a device deployed
 * on the workshop. Entity rows stand behind thing's licence check and are written into their table.
 */
class FactoryJobsTest {

    static String deviceModelId;
    static String deviceId;
    static String plantModelId;
    static String plantId;
    static String shopModelId;
    static String shopId;

    @BeforeAll
    static void plantWithWorkshopAndDevice() throws Exception {
        // Boot comes first: every later step goes through model().
        boot();
        // The device model has a property custom_property_id "temp", which is looked up below and
        // passed through to the workshop.
        deviceModelId = ThingEngine.deviceModelWithTag(unique("f_dev_"));
        deviceId = deviceEntity(deviceModelId, unique("dev_"));
        // Both the plant and workshop models derive from factory_model.
        plantModelId = factoryModel(unique("f_plant_"), "factory_model");
        plantId = factoryEntity(plantModelId, unique("plant_"), null);
        shopModelId = factoryModel(unique("f_shop_"), "factory_model");
        // The row id of the device's temp property, needed as passthrough_property_id of
        // shop_temp.
        String tempId = model("iiot_thing_property").find(Filter.equal("model_id", deviceModelId).and(Filter.equal("custom_property_id", "temp")), 1, 0, "").getId();
        // Source 2, a logical variable: no entity or property to pass through.
        virtualTag(shopModelId, "running", "运行", "Integer", "2", null, null);
        // Source 1: shop_temp mirrors the device's temp property.
        virtualTag(shopModelId, "shop_temp", "车间温度", "Double", "1", deviceId, tempId);
        // After saving, waits until the engine's meta model has the property by its display name,
        // so the workshop entity created next gets shop_temp.
        ThingEngine.saveModel(shopModelId);
        String shopModelName = model("iiot_thing_model").browse(shopModelId).getStr("name");
        await(() -> ThingEngine.meta().get(shopModelName).getModel().getProperty("车间温度"), 10000);
        // The workshop is placed under the plant, so status changes can rise from the workshop to
        // the plant.
        shopId = factoryEntity(shopModelId, unique("shop_"), plantId);
        // The device is deployed on the workshop, which makes it the source of shop_temp and of
        // the workshop's online status.
        deploy(shopId, deviceId);
    }

    /**
     * The engine, booted once. On a database used before, thing's websocket server gets a port of its
     * own, so a start running on this machine (8888) does not keep thing's processors from starting.
     */
    static void boot() {
        try {
            // INSERT IGNORE keeps the row on later runs; it must go in before the engine starts so
            // the port is read at start.
            sql("INSERT IGNORE INTO iiot_system_configuration (id, `key`, `value`) VALUES ('factory_test_ws_port', 'websocket_server.port', '18898')");
        } catch (IllegalStateException firstRun) {
            // a new database: the engine makes the table at start
        }
        // The engine starts here, after the port row, whichever way the insert above went.
        ThingEngine.engine();
        // InfluxDB as the default time-series store: the sampled values' history goes there
        Map<String, Object> influx = new HashMap<>();
        influx.put("connect_type", "http");
        // The influxdb.url system property, else the local default, with /iiot_factory appended as
        // the database path.
        influx.put("url", System.getProperty("influxdb.url", "http://127.0.0.1:8086") + "/iiot_factory");
        influx.put("username", "");
        influx.put("password", "");
        model("iiot_influxdb").call("init", influx);
        // Makes iiot_influxdb the default store, so the history counts and searches in the status
        // test read from it.
        model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
    }

    /** A factory model made through the job (as createFactoryEntity makes one), loaded into the engine. */
    static String factoryModel(String name, String parents) throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        // model_type "4", the same value the entity rows of these models carry as entity_type.
        values.put("model_type", "4");
        values.put("parents", parents);
        // A mutable list: the create call may change the values it is given.
        values.put("category", new ArrayList<>(Arrays.asList("other")));
        values.put("offline_monitor", "300");
        values.put("valid_work_time_hour", 24);
        values.put("report_time_config", "2");
        values.put("report_time_unit", "millisecond");
        // create takes a list of value maps and returns the created records; getId gives the new
        // model's id.
        RecordSet created = (RecordSet) model("iiot_thing_model").call("create", new ArrayList<>(Arrays.asList(values)));
        String modelId = created.getId();
        // The model reaches the engine's meta asynchronously, so the helper waits up to 10 s
        // before anyone builds entities on it.
        await(() -> ThingEngine.meta().get(name).getModel(), 10000);
        return modelId;
    }

    /** A sampled property of the workshop model: source 1 passes another entity's value through, 2 is a logical variable. */
    static void virtualTag(String modelId, String id, String name, String type, String source, String passEntity, String passProperty) {
        Map<String, Object> tag = new HashMap<>();
        tag.put("model_id", modelId);
        tag.put("custom_property_id", id);
        tag.put("name", name);
        tag.put("data_type", type);
        tag.put("property_source", source);
        tag.put("data_save_mode", "1");
        tag.put("read_write_conf", "1");
        tag.put("status", "1");
        tag.put("sampling_scheme", 5);
        // Both pass-through fields may be null, as for the logical variable running.
        tag.put("passthrough_entity_id", passEntity);
        tag.put("passthrough_property_id", passProperty);
        // One property per call, wrapped in a mutable list as create expects.
        model("iiot_thing_property").call("create", new ArrayList<>(Collections.singletonList(tag)));
    }

    /** A factory entity row (entity_type 4) under the given parent, loaded by thing's own loader. */
    static String factoryEntity(String modelId, String name, String parentId) {
        String id = unique("fe");
        // entity_type '4' and sie_online '2'; a null parentId, as for the plant, gives a root
        // entity.
        sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, entity_type, conn_account, conn_password, is_enable, parent_factory_id, sie_online, create_date) "
                + "VALUES (?, ?, ?, ?, '4', '', '', '1', ?, '2', NOW(3))", id, name, id, modelId, parentId);
        model("iiot_thing_entity").call("initTagValuesByFilter", "1", new ArrayList<>(Arrays.asList(id)));
        return id;
    }

    /** The engine's database (the -Durl the engine itself takes, else config/dbcp.properties). */
    static Connection connection() throws Exception {
        // The system property url overrides the file's url, but username and password always come
        // from dbcp.properties.
        Properties p = ConfigUtils.load("dbcp.properties");
        return DriverManager.getConnection(System.getProperty("url", p.getProperty("url")), p.getProperty("username"), p.getProperty("password"));
    }

    /**
     * Binds params at 1-based positions and runs one update. Any failure becomes an
     * IllegalStateException naming the statement, which boot catches on a new database.
     */
    static void sql(String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query finds no row.
     */
    static String column(String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet r = ps.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** An enabled, directly connected device row of the model (as thing's test helper writes one), loaded by thing's loader. */
    static String deviceEntity(String modelId, String name) {
        String id = unique("e");
        // The device starts with sie_online '3'; the status test waits for it to become '1' after
        // a report and '2' after the disconnect.
        sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, auth_type, entity_type, conn_account, conn_password, is_enable, sie_online, create_date) "
                + "VALUES (?, ?, ?, ?, 'directConn', 'password', '1', ?, 'secret-123456', '1', '3', NOW(3))", id, name, id, modelId, id);
        model("iiot_thing_entity").call("initTagValuesByFilter", "1", new ArrayList<>(Arrays.asList(id)));
        return id;
    }

    /**
     * Creates a deploy record linking a factory entity to a deployed entity and returns the
     * record's id.
     */
    static String deploy(String factoryId, String entityId) {
        Map<String, Object> values = new HashMap<>();
        values.put("factory_entity_id", factoryId);
        values.put("deploy_entity_id", entityId);
        RecordSet created = (RecordSet) model("iiot_factory_entity_deploy").call("create", new ArrayList<>(Collections.singletonList(values)));
        return created.getId();
    }

    /**
     * Reads the database column, not the engine's cache: '1' while online and '2' once offline, as
     * the status test expects.
     */
    static String dbOnline(String entityId) {
        return column("SELECT sie_online FROM iiot_thing_entity WHERE id = ?", entityId);
    }

    // ---- job 1: the factory tree ----

    @Test
    @SuppressWarnings("unchecked")
    void treeParentsAndChildren() {
        // The tree holds nodes of several types; only the factoryEntity nodes are indexed by id,
        // and toMap would throw on a repeated id.
        List<Map<String, Object>> tree = (List<Map<String, Object>>) model("iiot_thing_entity").call("getFactoryEntityTree");
        Map<String, Map<String, Object>> byId = tree.stream().filter(n -> "factoryEntity".equals(n.get("type")))
                .collect(Collectors.toMap(n -> (String) n.get("id"), n -> n));
        assertTrue(byId.containsKey(plantId) && byId.containsKey(shopId), tree.toString());
        assertEquals(plantId, byId.get(shopId).get("parent_id"));

        // The plant's only child entity is the workshop; the device deployed on it is not a child
        // entity.
        Set<String> children = (Set<String>) model("iiot_thing_entity").call("getChildFactoryEntityIds", plantId);
        assertEquals(Collections.singleton(shopId), children);
        Set<String> parents = (Set<String>) model("iiot_thing_entity").call("getParentFactoryEntityIds", new ArrayList<>(Collections.singletonList(shopId)));
        assertEquals(Collections.singleton(plantId), parents);

        // The workshop is among the plant's pass-through entities.
        List<Map<String, Object>> passThrough = (List<Map<String, Object>>) model("iiot_thing_entity").browse(plantId).call("getPassThroughEntities");
        assertTrue(passThrough.stream().anyMatch(n -> shopId.equals(n.get("id"))), passThrough.toString());
    }

    @Test
    void createFactoryEntityStaysBehindTheLicenceCheck() {
        Map<String, Object> values = new HashMap<>();
        values.put("name", unique("plant_"));
        values.put("entity_type", "4");
        values.put("parent_id", plantId);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> model("iiot_thing_entity").call("createFactoryEntity", new ArrayList<>(Collections.singletonList(values))));
        assertTrue(e.getMessage().contains("thing.tag_secret_key"), e.getMessage());
    }

    @Test
    void deleteFactoryEntityRefusedWhileInherited() throws Exception {
        String leafModel = factoryModel(unique("f_leaf_"), "factory_model");
        String leaf = factoryEntity(leafModel, unique("leaf_"), plantId);
        // A model whose parent is the leaf's model, so the leaf's model is inherited.
        String heirModel = factoryModel(unique("f_heir_"), leafModel);
        RuntimeException e = assertThrows(RuntimeException.class, () -> model("iiot_thing_entity").browse(leaf).call("deleteFactoryEntity"));
        assertTrue(e.getMessage().contains("已被继承"), e.getMessage());
        // Once the heir model is gone, the leaf is no longer inherited and may be deleted.
        model("iiot_thing_model").browse(heirModel).call("delete");

        // A deploy on the leaf does not block its deletion; the deploy rows are removed with it,
        // as the last count shows.
        deploy(leaf, deviceId);
        // Deleting returns TRUE and removes the entity and its own model.
        assertEquals(Boolean.TRUE, model("iiot_thing_entity").browse(leaf).call("deleteFactoryEntity"));
        assertEquals(0L, model("iiot_thing_entity").count(Filter.equal("id", leaf)));
        assertEquals(0L, model("iiot_thing_model").count(Filter.equal("id", leafModel)));
        assertEquals(0L, model("iiot_factory_entity_deploy").count(Filter.equal("factory_entity_id", leaf)));
    }

    @Test
    void deleteFactoryEntityRefusedWhileItHasChildEntities() {
        // The plant has the workshop as a child, so the refusal carries the same message as an
        // inherited model.
        RuntimeException e = assertThrows(RuntimeException.class, () -> model("iiot_thing_entity").browse(plantId).call("deleteFactoryEntity"));
        assertTrue(e.getMessage().contains("已被继承"), e.getMessage());
        assertEquals(1L, model("iiot_thing_entity").count(Filter.equal("id", plantId)));
    }

    // ---- job 2: devices deployed on factory entities ----

    @Test
    @SuppressWarnings("unchecked")
    void deployCreateSearchAndDelete() {
        String name = unique("dev_");
        String device = deviceEntity(deviceModelId, name);
        String deployId = deploy(shopId, device);
        RecordSet deploys = model("iiot_factory_entity_deploy");
        // getEntityIds gives the set of entity ids deployed on a factory entity.
        assertTrue(((Set<String>) deploys.call("getEntityIds", shopId)).contains(device));
        // Name and type are not stored in the deploy row by this test; they come from the deployed
        // entity, here the new device and its entity_type '1'.
        List<Map<String, Object>> rows = deploys.search(Filter.equal("id", deployId), Arrays.asList("deploy_entity_id", "deploy_entity_name", "deploy_entity_type"), 10, 0, "");
        assertEquals(name, rows.get(0).get("deploy_entity_name"));
        assertEquals("1", rows.get(0).get("deploy_entity_type"));

        // A device that is deployed cannot be deleted.
        RuntimeException e = assertThrows(RuntimeException.class, () -> model("iiot_thing_entity").browse(device).call("delete"));
        assertTrue(e.getMessage().contains("已被工厂实体"), e.getMessage());

        deploys.browse(deployId).call("delete");
        assertEquals(0L, deploys.count(Filter.equal("id", deployId)));
        Set<String> left = (Set<String>) deploys.call("getEntityIds", shopId);
        // Once the deploy is gone, getEntityIds may return null, so both a null set and a set
        // without the device pass.
        assertTrue(left == null || !left.contains(device));
    }

    @Test
    void deployUsedAsPassThroughSourceCannotBeRemoved() {
        // The setup deploy whose device feeds shop_temp, so its removal is refused.
        String deployId = model("iiot_factory_entity_deploy").find(Filter.equal("factory_entity_id", shopId).and(Filter.equal("deploy_entity_id", deviceId)), 1, 0, "").getId();
        RuntimeException e = assertThrows(RuntimeException.class, () -> model("iiot_factory_entity_deploy").browse(deployId).call("delete"));
        assertTrue(e.getMessage().contains("透传属性"), e.getMessage());
    }

    /** Another node's deploy changes come over the channel the start subscribes iiot_factory_entity_deploy_async to. */
    @Test
    void deployMessageFromAnotherNodeUpdatesTheCache() throws Exception {
        String device = deviceEntity(deviceModelId, unique("dev_"));
        String deployId = deploy(plantId, device);
        // Takes the device out of the local cache so that only the message below can put it back.
        FactoryEntityDeploy.deployMap.get(plantId).remove(device);
        // An add message carries the deploy record's id.
        model("redis_utils").call("publish", "iiot:queue:data:factory", "add|" + deployId);
        assertEquals(Boolean.TRUE, await(() -> FactoryEntityDeploy.deployMap.containsKey(plantId) && FactoryEntityDeploy.deployMap.get(plantId).contains(device), 10000));
        // A delete message carries factory id and entity id joined by '-', e.g. plant fe1 and
        // device e2 give "del|fe1-e2".
        model("redis_utils").call("publish", "iiot:queue:data:factory", "del|" + plantId + "-" + device);
        // Either the plant's key is gone or its set no longer holds the device.
        assertEquals(Boolean.TRUE, await(() -> !FactoryEntityDeploy.deployMap.containsKey(plantId) || !FactoryEntityDeploy.deployMap.get(plantId).contains(device), 10000));
    }

    // ---- jobs 3 and 4: online status, then sampling of the workshop's virtual properties ----

    @Test
    @SuppressWarnings("unchecked")
    void onlineStatusFollowsTheDevicesAndSamplingRuns() throws Exception {
        // status checks still pending from deploys of other tests run first
        assertEquals(Boolean.TRUE, await(() -> CacheManager.factoryEntityStatusUpdateQueue.isEmpty(), 15000));

        // a device of the workshop reports, so it is online
        long ts = System.currentTimeMillis();
        // A hand-built ReportData message: reporter and model id are the device, ps is keyed by ts
        // with temp 36.5 and empty quality flags.
        String report = "{\"seq\":1,\"ts\":" + ts + ",\"reporter\":\"" + deviceId + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\","
                + "\"models\":[{\"id\":\"" + deviceId + "\",\"ps\":{\"" + ts + "\":{\"temp\":36.5,\"qs\":{}}}}]}}";
        // The report goes straight to the processor's execute, not through a transport.
        model("iiot_datareport_processor").call("execute", report);
        // The supplier for the failure message reads the queue state only if the wait fails.
        assertEquals("36.5", await(() -> ThingEngine.tagValue(deviceId, "temp"), 20000), () -> "report queues: "
                + model("iiot_thing_data_report_queue").call("getQueueCount") + ", waiting: " + model("iiot_thing_data_report_queue").call("getQueueSize", (Object) null)
                + ", sie_online: " + ThingEngine.tagValue(deviceId, "sie_online"));
        // Waits until the database row says online, not just the cache.
        assertEquals("1", await(() -> "1".equals(dbOnline(deviceId)) ? "1" : null, 10000));

        // the periodic check (every 60 s in the start) finds the workshop online
        model("iiot_factory_startup").call("checkOnlineStatus");
        // The workshop joins the cached set of online factory ids.
        assertEquals(Boolean.TRUE, await(() -> FactoryEntityDeploy.onlineFactoryIds.contains(shopId), 10000));

        // the device's status change goes up to the workshop and the plant above it
        model("redis_utils").call("dealFactoryEntity", deviceId, "1");
        // No await: the status reaches the workshop and plant rows before dealFactoryEntity
        // returns.
        assertEquals("1", dbOnline(shopId));
        assertEquals("1", dbOnline(plantId));

        // sampled every 5 s: the logical variable reports 1, the pass-through property the device's value
        assertEquals("1", await(() -> ThingEngine.tagValue(shopId, "running"), 15000));
        // The pass-through property takes the device's 36.5.
        assertEquals("36.5", await(() -> ThingEngine.tagValue(shopId, "shop_temp"), 15000));
        // and written into the history
        // a filter of its own for each count: countByCondition rewrites the filter it is given
        assertEquals(Boolean.TRUE, await(() -> (Long) model("iiot_thing_entity_history_tagvalue").call("countByCondition",
                Filter.equal("entity_id", shopId).and(Filter.equal("custom_property_id", "shop_temp")).and(Filter.greaterOrEqual("time", ts)), null) > 0, 15000));
        // of good quality, so the store's aggregates count it as they count the device's own values
        List<String> shopTemp = new ArrayList<>(Collections.singletonList("shop_temp"));
        // From ts to one second past now there is only the one value, so max and min must both
        // equal 36.5.
        List<Map<String, Object>> max = (List<Map<String, Object>>) model("iiot_thing_entity_history_tagvalue").call("searchMax",
                new ArrayList<>(Collections.singletonList(shopId)), shopTemp, ts, System.currentTimeMillis() + 1000);
        assertEquals(36.5, ((Number) max.get(0).get("value")).doubleValue(), max.toString());
        List<Map<String, Object>> min = (List<Map<String, Object>>) model("iiot_thing_entity_history_tagvalue").call("searchMin",
                new ArrayList<>(Collections.singletonList(shopId)), shopTemp, ts, System.currentTimeMillis() + 1000);
        assertEquals(36.5, ((Number) min.get(0).get("value")).doubleValue(), min.toString());

        // the device goes offline: the workshop and the plant follow
        Map<String, Object> disconnect = new HashMap<>();
        // The disconnect time is now; the processor is called directly like the report above.
        disconnect.put("disconnectTs", System.currentTimeMillis());
        model("iiot_device_offline_processor").call("execute", deviceId, null, true, disconnect);
        // The device's row turns to '2', the offline value.
        assertEquals("2", await(() -> "2".equals(dbOnline(deviceId)) ? "2" : null, 10000));
        // through thing's own status path: the plant has no devices of its own, only the workshop
        assertEquals("2", await(() -> "2".equals(dbOnline(shopId)) ? "2" : null, 10000));
        // The plant follows the workshop, having no devices deployed on it in this setup.
        assertEquals("2", await(() -> "2".equals(dbOnline(plantId)) ? "2" : null, 10000));
        // Beyond the database column, the workshop's own sie_online tag must read '2' as well.
        assertEquals("2", await(() -> ThingEngine.tagValue(shopId, "sie_online"), 10000), "the workshop's own status tag");
    }
}
