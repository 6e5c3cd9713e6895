/*
 * Produces the JSON configuration for this CNC link by running the shared getBaseJson step and
 * then stamping a fixed ClassType and Port onto the resulting map.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.cnc;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_cnc_siemens840DslDa_protocol",
        parent ="iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "CNC Siemens840DslDA 协议模型"
)
public class ConfigPlcSiemens840DslDaProtocol extends Model {

    /**
     * IpAddress is the only field this model declares; getJson does not touch it, so whatever
     * getBaseJson returns for it is sent as is.
     */
    static Property IpAddress = Property.String()
            .displayName("机床IP")
            .isRequired();


    /**
     * Returns null for null input. Port is fixed at 8193 after the base step, overriding any
     * stored value.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData){
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);

        jsonData.put("ClassType","SIE.SCADA.IO.CNC.CNC840DA.CNC840DaConfig,SIE.SCADA.IO.CNC.dll");
        jsonData.put("Port",8193);

        return jsonData;
    }
}
