/*
 * Builds the JSON configuration for a Syntec CNC link. getJson hands the record to the shared
 * getBaseJson service, keeps Version only when it differs from the default, and then stamps the
 * fixed Syntec ClassType. IpAddress, Port and PollRate are declared here but are not touched by
 * getJson, so they are sent as the base step returns them.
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

@SDK.Model(name = "iiot_config_cnc_syntec_protocol",
        parent ="iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "cnc syntec 协议模型"
)
public class ConfigCncSyntecProtocol extends Model {

    static Property IpAddress = Property.String()
            .displayName("机床IP")
            .isRequired();

    static Property Port = Property.Integer()
            .displayName("机床端口")
            .defaultValue(5556)
            .isRequired();


    /**
     * The default "0" (V2) means a newly created record sends no Version key at all.
     */
    static Property Version = Property.Enum()
            .values(new LinkedHashMap<String, String>(){{
                put("0", "V2");
                put("1", "V4");
            }})
            .displayName("机床版本")
            .isRequired()
            .defaultValue("0");

    /**
     * The 0 to 999999999 range stays below Integer.MAX_VALUE, so any accepted value fits an int.
     */
    static Property PollRate = Property.Integer()
            .displayName("轮询周期")
            .defaultValue(3000)
            .minValue(0)
            .maxValue(999999999)
            .isRequired();

    /**
     * Returns null for null input. Stored IpAddress, Port and PollRate pass through getBaseJson
     * unchanged apart from type conversion.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData){
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // The cast assumes Version is still a String. Blank or "0" (V2) removes the key, so only
        // V4 is written, as the integer 1.
        if (StringUtils.isBlank((String) jsonData.get("Version")) || "0".equals(jsonData.get("Version"))) {
            jsonData.remove("Version");
        } else {
            jsonData.put("Version",NumberUtils.parseInteger(jsonData.get("Version")));
        }
        // ClassType is written last, so it replaces any ClassType the base step put in the map.
        jsonData.put("ClassType","SIE.SCADA.IO.CNC.Syntec.SyntecConfig,SIE.SCADA.IO.CNC.dll");
        return jsonData;
    }


}
