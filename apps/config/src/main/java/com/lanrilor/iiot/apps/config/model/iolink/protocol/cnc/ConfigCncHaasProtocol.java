/*
 * Builds the JSON configuration for a Haas CNC link from a stored protocol record. getJson first
 * passes the record to the record set's getBaseJson service. It then reduces the communication
 * mode to a single optional integer and pins Port and ClassType to fixed values, so every non-null
 * result names the Haas config class.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.cnc;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_cnc_haas_protocol",
        parent ="iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "cnc haas 协议模型"
)
public class ConfigCncHaasProtocol extends Model {

    /**
     * The keys are the strings "0" and "1"; getJson treats the default "0" (Tcp) as the case that
     * leaves the key out of the JSON.
     */
    static Property CommunicationModel = Property.Enum()
            .values(new LinkedHashMap<String, String>(){{
                put("0", "Tcp");
                put("1", "Serial");
            }})
            .displayName("模式")
            .isRequired()
            .defaultValue("0");

    /**
     * 配置
     * {
     *   "CommunicationModel": 0,
     *       "Port": 8193,
     *       "ClassType": "SIE.SCADA.IO.CNC.Haas.HaasConfig,SIE.SCADA.IO.CNC.dll"
     * }
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData){
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);

        // The cast assumes CommunicationModel is still a String after base conversion. Blank or
        // "0" (Tcp) drops the key entirely, so only Serial is sent as the integer 1.
        if (StringUtils.isBlank((String) jsonData.get("CommunicationModel")) || "0".equals(jsonData.get("CommunicationModel"))) {
            jsonData.remove("CommunicationModel");
        } else {
            jsonData.put("CommunicationModel",NumberUtils.parseInteger(jsonData.get("CommunicationModel")));
        }

        // Port is always 8193, overwriting any value getBaseJson returned; the model itself
        // declares no Port property.
        jsonData.put("Port",8193);
        jsonData.put("ClassType","SIE.SCADA.IO.CNC.Haas.HaasConfig,SIE.SCADA.IO.CNC.dll");

        return jsonData;
    }


}
