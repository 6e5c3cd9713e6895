/*
 * Declares a data model under the base protocol model with a meter address. It builds a map from a
 * protocol record via the record set's getBaseJson call, then writes fixed values for port, device
 * number, string format, maximum package length and ClassType.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.instrument;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * 仪器 DLT645-2007 协议
 */
@SDK.Model(name = "iiot_config_instrument_dlt6452007_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "仪器 PW3332 协议模型")
public class ConfigInstrumentDlt6452007Protocol extends Model {

    static Property MeterAddress = Property.Integer()
        .displayName("电表地址")
        .tooltips("请输入电表地址");

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // Each put replaces a same-named base entry, so these constants win over stored values;
        // DeviceNo is always 1 here.
        jsonData.put("ProgramPort", 8888);
        jsonData.put("DeviceNo", 1);
        jsonData.put("StringFormat", 4);
        jsonData.put("MaxPackageLength", 40);
        jsonData.put("ClassType", "SIE.SCADA.IO.DLT645.DLT645Config,SIE.SCADA.IO.DLT645.dll");
        return jsonData;
    }
}
