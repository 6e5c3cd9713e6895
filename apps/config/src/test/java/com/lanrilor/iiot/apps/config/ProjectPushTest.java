package com.lanrilor.iiot.apps.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 5: configSendSmdc -> Redis queue iiot:queue:data:order:project_config -> executeConfigSendSmdc:
 * the three .scfg files zipped with the password, stored through meta_attachment, FileIssued published
 * to the connected gateway (an MQTT client here), iiot_config_log written.
 */
class ProjectPushTest {

    /** The gateway logged in to access's MQTT server with its entity account, listening on its topic. */
    static MqttClient connect(String gatewayId, BlockingQueue<String> received) throws Exception {
        // The client id is the gateway id. MemoryPersistence keeps Paho from writing its default
        // persistence files to disk.
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + ConfigEngine.mqttPort, gatewayId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // The broker authenticates the gateway's entity account, whose user name is the gateway
        // id.
        options.setUserName(gatewayId);
        options.setPassword("secret-123456".toCharArray());
        // A clean session carries no subscriptions or queued messages over from an earlier run.
        options.setCleanSession(true);
        client.connect(options);
        // The callback runs on Paho's thread, so a blocking queue hands each payload to the test
        // thread. The subscription is made before returning, so any publish after connect is
        // caught.
        client.subscribe("SIIOT/Edge/" + gatewayId, 0, (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return client;
    }

    /** A device with a modbus config and a tag under the gateway, and a variable of the gateway (both of the model's tag "temp"). */
    static void oneDeviceUnder(String gw, String modelId) throws Exception {
        // The tag and the variable below both use "temp", the tag of the model the device is built
        // from.
        String dev = Fixture.device(gw, modelId);
        // the device row loaded by thing's own loader
        ConfigEngine.model("iiot_thing_entity").call("initTagValuesByFilter", "1", Fixture.list(dev));
        Fixture.saveModbus(dev);
        Map<String, Object> tag = new HashMap<>(Map.of("CustomPropertyId", "temp", "Name", "Temp1", "AddressRegister", "4", "AddressRegNo", "40001",
                "AddressDataType", "12", "DeviceType", "ModbusEthernet", "EntityId", dev));
        ConfigEngine.model("iiot_config_base_iotags").call("batchSave", Fixture.list(tag));
        ConfigEngine.model("iiot_config_tag_variable").call("save", gw, Fixture.list(new HashMap<>(Map.of("CustomPropertyId", "temp", "Name", "Flow1",
                "AddressDataType", "3", "MinValue", "0", "MaxValue", "100", "Digits", 2))));
        Fixture.builtInProperties();
    }

    @Test
    void theProjectReachesTheConnectedGatewayAsAPasswordZip() throws Exception {
        // A unique model per run, so rows from earlier runs do not match.
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("cfg_m_"));
        String gw = Fixture.gateway("1", modelId);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Connected before the wait below, because the online tag only turns "1" after this login.
        MqttClient gateway = connect(gw, received);
        try {
            // once the gateway's session is up (its login also brings its entity into memory)
            ThingEngine.await(() -> "1".equals(ThingEngine.tagValue(gw, "sie_online")), 10000);
            oneDeviceUnder(gw, modelId);
            // The call only queues the push. The FileIssued message arrives later, so poll waits
            // up to 30 s and returns null on timeout.
            assertTrue((Boolean) ConfigEngine.model("iiot_config_file_processor").call("configSendSmdc", gw, null));
            String sent = received.poll(30, TimeUnit.SECONDS);
            assertNotNull(sent, "FileIssued on SIIOT/Edge/" + gw);
            JSONObject message = JSON.parseObject(sent);
            assertEquals("FileIssued", message.getString("type"));
            assertEquals("IOTService/DownloadProjectConfig", message.getJSONObject("data").getString("dataType"));
            String url = message.getJSONObject("data").getJSONObject("params").getString("url");
            assertTrue(url.startsWith("http://127.0.0.1:18080/api/file/download?id="), url);

            // the stored package: the three project files and the redundancy file, behind the password
            RecordSet attachment = ConfigEngine.model("meta_attachment").browse(url.substring(url.indexOf("id=") + 3));
            File zip = File.createTempFile("project", ".sppkg");
            try (InputStream in = ConfigEngine.model("meta_attachment").call("getObject", attachment.getStr("key"))) {
                // REPLACE_EXISTING is needed because createTempFile has already created the file,
                // and Files.copy would throw otherwise.
                Files.copy(in, zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            ZipFile project = new ZipFile(zip, EdgeConfigConstants.ZIP_PASSWORD.toCharArray());
            assertTrue(project.isEncrypted());
            List<String> names = new ArrayList<>();
            project.getFileHeaders().forEach(h -> names.add(h.getFileName()));
            // containsAll, so the redundancy file and any other entry in the package do not fail
            // the check.
            assertTrue(names.containsAll(List.of("IOLink.scfg", "IOTService.scfg", "TagInfo.scfg")), names.toString());
            File out = Files.createTempDirectory("project").toFile();
            project.extractAll(out.getPath());
            String iolink = Files.readString(new File(out, "IOLink.scfg").toPath());
            assertTrue(iolink.contains("Temp1") && iolink.contains("ModbusDevice"), iolink);
            String tagInfo = Files.readString(new File(out, "TagInfo.scfg").toPath());
            assertTrue(tagInfo.contains("Flow1"), tagInfo);

            // The gateway is new to this test, so its log rows come only from this push.
            List<Map<String, Object>> logs = ConfigEngine.model("iiot_config_log").search(Filter.equal("belong_smdc", gw), List.of("*"), 10, 0, null);
            assertEquals("成功", logs.get(0).get("result"), logs.toString());
        } finally {
            // Disconnected in finally so the client id is not left holding a session after a
            // failure.
            gateway.disconnect();
        }
    }

    @Test
    void anOfflineGatewayIsRefused() {
        String gw = Fixture.gateway("0");
        // A gateway made with "0" has no MQTT session, and the push is refused with an exception.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ConfigEngine.model("iiot_config_file_processor").call("configSendSmdc", gw, null));
        assertTrue(e.getMessage().contains("未连接"), e.getMessage());
    }
}
