package com.lanrilor.iiot.apps.config;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Entity rows and device configs the config tests put in place. */
final class Fixture {

    private Fixture() {
    }

    /** SQL on the engine's database (the url setting wins over dbcp.properties, as for the engine). */
    static int sql(String sql, Object... params) {
        // A url system property overrides the url in dbcp.properties. Username and password always
        // come from the file.
        Properties p = ConfigUtils.load("dbcp.properties");
        try (Connection c = DriverManager.getConnection(System.getProperty("url", p.getProperty("url")), p.getProperty("username"), p.getProperty("password"));
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (Exception e) {
            // The failing SQL is put in the message.
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** An enabled SMDC gateway (entity type 3, direct connection), online as given, password login. */
    static String gateway(String online) {
        return gateway(online, "device_model");
    }

    static String gateway(String online, String modelId) {
        // The engine is started here, and device() does not start it, so a device needs a gateway
        // made first.
        ConfigEngine.engine();
        String id = ThingEngine.unique("gw");
        sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, auth_type, entity_type, conn_account, conn_password, is_enable, sie_online, create_date) "
                + "VALUES (?, ?, ?, ?, 'directConn', 'password', '3', ?, 'secret-123456', '1', ?, NOW(3))", id, id, id, modelId, id, online);
        return id;
    }

    /** A device behind the gateway (entity type 1, SMDC connection). */
    static String device(String gatewayId) {
        return device(gatewayId, "device_model");
    }

    static String device(String gatewayId, String modelId) {
        String id = ThingEngine.unique("dv");
        sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, entity_type, gateway, is_enable, sie_online, create_date) "
                + "VALUES (?, ?, ?, ?, 'smdcConn', '1', ?, '1', '1', NOW(3))", id, id, id, modelId, gatewayId);
        return id;
    }

    /** An entity-level thing property (directly collected, in use) of the device. */
    static void property(String entityId, String customPropertyId, String name, String dataType) {
        sql("INSERT INTO iiot_thing_property (id, entity_id, custom_property_id, name, data_type, property_source, status, property_type, create_date) "
                + "VALUES (?, ?, ?, ?, ?, '1', '1', '0', NOW(3))", ThingEngine.unique("p"), entityId, customPropertyId, name, dataType);
    }

    /**
     * The SMDC's built-in properties (iiot_config_iot_service_property): product seed rows that are
     * not in the tree, put in place here (id = the property, as PropertySerialNumber numbers them).
     */
    static void builtInProperties() {
        for (String p : List.of("sie_online", "sie_CPULoad")) {
            // INSERT IGNORE lets repeated calls keep the existing rows. Name drops the "sie_"
            // prefix, so "sie_CPULoad" becomes "CPULoad".
            sql("INSERT IGNORE INTO iiot_config_iot_service_property (id, FriendlyName, LinkTag, Name, Deadband, `Interval`, Type, create_date) "
                    + "VALUES (?, ?, ?, ?, '0', 1000, 'ValueChanged', NOW(3))", p, p, "Tag." + p, p.substring(4));
        }
        // the address the gateway downloads its files from (single node: server.api)
        setting("server.api", "http://127.0.0.1:18080");
    }

    /** A system configuration row, made when missing. */
    static void setting(String key, String value) {
        RecordSet config = ConfigEngine.model("iiot_system_configuration");
        // setByKey gives false when no row has the key, and only then is a row created.
        if (!(Boolean) config.call("setByKey", key, value)) {
            config.create(new HashMap<>(Map.of("category", "iiot_config", "level", "20", "key", key, "value", value, "description", key)));
        }
    }

    /** A Modbus TCP device config over a net channel, saved through saveConfig. */
    static Map<String, Object> modbusConfig(String entityId) {
        // These are HashMaps so a test can change a value, as DeviceConfigTest does when it sets
        // DeviceNo to 7.
        Map<String, Object> protocol = new HashMap<>(Map.of("DeviceNo", 3, "ProtocolFormat", "3"));
        Map<String, Object> channel = new HashMap<>(Map.of("RemoteIp", "127.0.0.1", "RemotePort", 502));
        Map<String, Object> device = new HashMap<>();
        device.put("EntityId", entityId);
        device.put("DeviceType", "ModbusEthernet");
        device.put("Name", "ModbusEthernet1");
        device.put("ChannelType", "netChannel");
        device.put("ProtocolConfig", protocol);
        device.put("Channel", channel);
        return device;
    }

    static void saveModbus(String entityId) {
        ConfigEngine.model("iiot_config_iolink_device").call("saveConfig", new ArrayList<>(List.of(modbusConfig(entityId))));
    }

    /**
     * This gives a growable ArrayList, unlike List.of or the fixed-size Arrays.asList.
     */
    static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
