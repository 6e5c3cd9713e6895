/*
 * Defines a protocol data model with a server address and a local listening port. getJson takes
 * the base map from getBaseJson and fills in fixed remote I/O, file-config, read-cycle and
 * log-expiry entries that no property of this model controls.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_smt_asm_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "smt asm协议模型")
public class ConfigSmtAsmProtocol extends Model {

    static Property Server = Property
            .String()
            .displayName("服务器地址")
            .tooltips("请输入服务器地址");

    static Property LocalPort = Property
            .Integer()
            .displayName("本地监听端口")
            .defaultValue(0);

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson",protocolData);

        // The nested remote I/O map is built from constants, with IsReverse always false.
        Map<String, Object> remoteIOConfig = new HashMap<>();
        remoteIOConfig.put("IpAddress", "192.168.1.5");
        remoteIOConfig.put("IsReverse", false);
        jsonData.put("RemoteIOConfig", remoteIOConfig);

        // Empty maps, so the three file configs are present in the output but carry no settings.
        jsonData.put("DataFileConfig", new HashMap<>());
        jsonData.put("StateFileConfig", new HashMap<>());
        jsonData.put("HistoryFileConfig", new HashMap<>());

        // These values are hard-coded here, while the JUTZE AOI model exposes them as editable
        // properties with the same defaults.
        jsonData.put("ReadCycle", 2000);
        jsonData.put("LogExpireDay", 30);

        jsonData.put("ClassType", "SIE.SCADA.IO.ASM.OIB.OIBServerConfig,SIE.SCADA.IO.ASM.OIB.dll");

        return jsonData;
    }
}
