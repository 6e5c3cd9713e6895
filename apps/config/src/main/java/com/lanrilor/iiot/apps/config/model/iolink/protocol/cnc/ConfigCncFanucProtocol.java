/*
 * Fanuc CNC protocol model storing the machine IP and port, with the port defaulting to 5556. Its
 * getJson reuses the base cleanup and then forces a fixed ClassType, replacing any value the base
 * lookup set.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.cnc;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_cnc_fanuc_protocol",
        parent ="iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "cnc fanuc 协议模型"
)
public class ConfigCncFanucProtocol extends Model {

    static Property IpAddress = Property.String()
            .displayName("机床IP")
            .isRequired();

    static Property Port = Property.Integer()
            .displayName("机床端口")
            .defaultValue(5556)
            .isRequired();



    /**
     * Returns null rather than an empty map when no data is given, unlike getBaseJson.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData){
        if (protocolData == null) {
            return null;
        }
        // getBaseJson mutates protocolData, so jsonData is that same map with the id and audit
        // fields removed.
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType","SIE.SCADA.IO.CNC.Fanuc.FanucConfig,SIE.SCADA.IO.CNC.dll");
        return jsonData;
    }

}
