/*
 * Declares a data model under the base protocol model with no fields of its own. getJson turns a
 * protocol record into a map through the record set's getBaseJson call, or returns null for a null
 * record.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.instrument;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * 仪器 PW3332 协议
 */
@SDK.Model(name = "iiot_config_instrument_pw3332_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "仪器 PW3332 协议模型")
public class ConfigInstrumentPw3332Protocol extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // These constants overwrite any same-named entries from the base map, whatever was stored.
        jsonData.put("ProgramPort", 8888);
        jsonData.put("DeviceNo", 1);
        jsonData.put("StringFormat", 4);
        jsonData.put("MaxPackageLength", 40);
        jsonData.put("ClassType", "SIE.SCADA.IO.PW3332.PW3332Config,SIE.SCADA.IO.PW3332.dll");
        return jsonData;
    }
}
