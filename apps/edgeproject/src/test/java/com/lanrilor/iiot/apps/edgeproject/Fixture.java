/*
 * Builds the shared test data for the edgeproject tests. It writes gateway and device rows
 * straight into iiot_thing_entity with SQL, builds password-zipped project packages from JSON maps
 * in a temp folder, and uploads them into the attachment store. The projectPackage overloads each
 * fill in one default and end in the three-argument form. upload turns the zip into a storage key,
 * and imported chains both before handing that key to importEngin. gateway is the only helper that
 * calls EdgeEngine.engine() itself. list and map build mutable collections for the engine calls
 * that take argument lists or value maps.
 */
package com.lanrilor.iiot.apps.edgeproject;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/** Gateways, devices and project packages the edgeproject tests put in place. */
final class Fixture {

    /**
     * No instances: every member is a static helper.
     */
    private Fixture() {
    }

    /** An enabled SMDC gateway (entity type 3, direct connection), online as given, password login. */
    static String gateway(String online) {
        // Brings the engine up before the row is written, so a test can start with gateway() and
        // nothing else.
        EdgeEngine.engine();
        // The one generated id serves as id, name, mark and connection account in the insert, so a
        // gateway is identified by a single string everywhere.
        String id = ThingEngine.unique("gw");
        // The row gets model 'device_model', entity_type '3' and is_enable '1'; sie_online comes
        // from the caller, e.g. gateway("1") as the tests use it.
        ThingEngine.sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, auth_type, entity_type, conn_account, conn_password, is_enable, sie_online, create_date) "
                + "VALUES (?, ?, ?, 'device_model', 'directConn', 'password', '3', ?, 'secret-123456', '1', ?, NOW(3))", id, id, id, id, online);
        return id;
    }

    /** A device behind the gateway (entity type 1, SMDC connection) of the model. */
    static String device(String gatewayId, String modelId) {
        String id = ThingEngine.unique("dv");
        // Device row of entity_type '1' with networkmode 'smdcConn', its gateway column pointing
        // at gatewayId, enabled and with sie_online fixed at '1'.
        ThingEngine.sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, entity_type, gateway, is_enable, sie_online, create_date) "
                + "VALUES (?, ?, ?, ?, 'smdcConn', '1', ?, '1', '1', NOW(3))", id, id, id, modelId, gatewayId);
        // The SQL insert alone is not seen by the running engine; initTagValuesByFilter with "1"
        // and a list holding only this id has iiot_thing_entity set the new row up.
        EdgeEngine.model("iiot_thing_entity").call("initTagValuesByFilter", "1", list(id));
        return id;
    }

    /**
     * A project package as the SMDC tool writes it: a project folder with its .sproj and Modules/
     * IOLink.scfg (device IO.PLC1 with points Temp and Run), TagInfo.scfg (tag Flow in group Line1 and
     * tag Speed at the root) and IOTService.scfg, zipped with the package password.
     */
    static File projectPackage(String name) throws Exception {
        // No property updates, so IOTService's PropertyUpdataModel is an empty list.
        return projectPackage(name, List.of());
    }

    /** The package with the gateway's changed entity properties (IOTService PropertyUpdataModel). */
    static File projectPackage(String name, List<Map<String, Object>> propertyUpdata) throws Exception {
        // Map.of rejects null keys and values, so every field given here must have a value.
        Map<String, Object> flow = Map.of("Name", "Flow", "Description", "流量", "ClassType", "Float", "MinValue", "0", "MaxValue", "100", "Unit", "m3");
        // Default TagInfo tree: group Line1 holding Flow and an empty TagGroups list, which import
        // reads back as Tag.Line1.Flow beside Tag.Speed.
        return projectPackage(name, propertyUpdata, List.of(Map.of("Name", "Line1", "Tags", List.of(flow), "TagGroups", List.of())));
    }

    /** The package with these tag groups under TagInfo's root (beside tag Speed). */
    static File projectPackage(String name, List<Map<String, Object>> propertyUpdata, List<Map<String, Object>> tagGroups) throws Exception {
        // Points of device PLC1; with DefaultDevice IO.PLC1 they come back from import as
        // IO.PLC1.Temp and IO.PLC1.Run.
        Map<String, Object> temp = Map.of("Name", "Temp", "Description", "温度", "ClassType", "Float", "TagType", "IO",
                "Address", Map.of("Address", "40001"));
        Map<String, Object> run = Map.of("Name", "Run", "Description", "运行", "ClassType", "Bool", "TagType", "IO",
                "Address", Map.of("Address", "00001"));
        Map<String, Object> device = Map.of("Name", "PLC1", "DefaultDevice", "IO.PLC1", "ClassType", "ModbusDevice",
                "DeviceGroupName", "IO", "IoTags", List.of(temp, run));
        Map<String, Object> ioLink = Map.of("Name", "IO", "ClassType", "IOLink", "Devices", List.of(device),
                "DeviceGroupNames", List.of(Map.of("Name", "IO")));
        Map<String, Object> speed = Map.of("Name", "Speed", "Description", "速度", "ClassType", "Int32");
        // tagGroups goes in as given under root Tag, while Speed always stays at the root, so
        // every package yields Tag.Speed.
        Map<String, Object> tagInfo = Map.of("Name", "Tag", "Tags", List.of(speed), "TagGroups", tagGroups);
        Map<String, Object> iotService = Map.of("Name", "IOTService", "ClassType", "IOTService",
                "ServerConfig", Map.of("ClassType", "MqttSetting", "Enable", true, "MqttServer", "127.0.0.1", "MqttPort", 1883),
                "PropertyUpdataModel", propertyUpdata);

        // A fresh temp directory on each call, so two packages of the same name never overwrite
        // each other; nothing here deletes it.
        File root = Files.createTempDirectory("edgeproject").toFile();
        File project = new File(root, name);
        File modules = new File(project, "Modules");
        // mkdirs creates both the project folder and its Modules folder in one call.
        modules.mkdirs();
        // The .sproj goes in the project folder and the three .scfg files in Modules, all as UTF-8
        // JSON so the Chinese descriptions keep their characters.
        Files.writeString(new File(project, name + ".sproj").toPath(), JSON.toJSONString(Map.of("Name", name)), StandardCharsets.UTF_8);
        Files.writeString(new File(modules, "IOLink.scfg").toPath(), JSON.toJSONString(ioLink), StandardCharsets.UTF_8);
        Files.writeString(new File(modules, "TagInfo.scfg").toPath(), JSON.toJSONString(tagInfo), StandardCharsets.UTF_8);
        Files.writeString(new File(modules, "IOTService.scfg").toPath(), JSON.toJSONString(iotService), StandardCharsets.UTF_8);
        // The .sppkg is written beside the project folder, not inside it, so addFolder never packs
        // the zip into itself.
        File zip = new File(root, name + ".sppkg");
        ZipParameters parameters = new ZipParameters();
        // Standard ZIP encryption keyed with the EdgeProjectConstant package password, the same
        // constant the import side is built around.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        try (ZipFile file = new ZipFile(zip, EdgeProjectConstant.UNZIP_PASSWARD.toCharArray())) {
            file.addFolder(project, parameters);
        }
        return zip;
    }

    /** The package uploaded as the front end does (meta_attachment), its storage key. */
    static String upload(File file) throws Exception {
        // The stream stays open only until putObject returns, then try-with-resources closes it.
        try (InputStream in = new FileInputStream(file)) {
            // putObject gets the stream, the file name (e.g. LineA.sppkg) and "apps"; the "key" of
            // the returned map is what importEngin takes.
            Map<String, Object> stored = EdgeEngine.model("meta_attachment").call("putObject", in, file.getName(), "apps");
            return (String) stored.get("key");
        }
    }

    /** A gateway's project imported from a fresh package, the iiot_edgesync id. */
    static String imported(String gatewayId) throws Exception {
        // The package name follows the gateway, e.g. gateway id g1 gives package Lineg1, so every
        // gateway's project has its own name.
        String key = upload(projectPackage("Line" + gatewayId));
        RecordSet sync = EdgeEngine.model("iiot_edgesync").call("importEngin", key, gatewayId);
        return sync.getId();
    }

    /**
     * A device of the model under the gateway, configured in the config app: a Modbus TCP device
     * config, an IO tag Temp1 of the model's tag "temp", and the gateway's variable Flow1 of it.
     */
    static String configuredDevice(String gatewayId, String modelId) {
        // The device row must exist first: every config call below refers to it by EntityId.
        String dev = device(gatewayId, modelId);
        // map() rather than Map.of, giving mutable HashMaps, nested for ProtocolConfig and
        // Channel.
        Map<String, Object> config = map("EntityId", dev, "DeviceType", "ModbusEthernet", "Name", "ModbusEthernet1", "ChannelType", "netChannel",
                "ProtocolConfig", map("DeviceNo", 3, "ProtocolFormat", "3"), "Channel", map("RemoteIp", "127.0.0.1", "RemotePort", 502));
        EdgeEngine.model("iiot_config_iolink_device").call("saveConfig", list(config));
        // IO tag Temp1 bound to the model's property temp at register 40001, on the same
        // ModbusEthernet device type as the config above.
        EdgeEngine.model("iiot_config_base_iotags").call("batchSave", list(map("CustomPropertyId", "temp", "Name", "Temp1", "AddressRegister", "4",
                "AddressRegNo", "40001", "AddressDataType", "12", "DeviceType", "ModbusEthernet", "EntityId", dev)));
        // Unlike the calls above, the variable is saved against the gateway id, not the device.
        EdgeEngine.model("iiot_config_tag_variable").call("save", gatewayId, list(map("CustomPropertyId", "temp", "Name", "Flow1",
                "AddressDataType", "3", "MinValue", "0", "MaxValue", "100", "Digits", 2)));
        // the SMDC's built-in properties: product seed rows not in the tree
        for (String p : List.of("sie_online", "sie_CPULoad")) {
            // INSERT IGNORE leaves an existing row untouched on repeated calls; e.g. p =
            // sie_online gives LinkTag Tag.sie_online and Name online, since substring(4) drops
            // the four-character sie_ prefix.
            ThingEngine.sql("INSERT IGNORE INTO iiot_config_iot_service_property (id, FriendlyName, LinkTag, Name, Deadband, `Interval`, Type, create_date) "
                    + "VALUES (?, ?, ?, ?, '0', 1000, 'ValueChanged', NOW(3))", p, p, "Tag." + p, p.substring(4));
        }
        return dev;
    }

    /**
     * Copies into an ArrayList, since Arrays.asList alone is fixed-size and callees may add or
     * remove items.
     */
    @SafeVarargs
    static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. A non-String key throws
     * ClassCastException and an odd count throws ArrayIndexOutOfBoundsException. A repeated key
     * keeps its last value, and unlike Map.of, null values are allowed.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
