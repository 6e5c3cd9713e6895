/*
 * Heidenhain CNC protocol model. Its getJson ignores both the record set and the stored data and
 * always returns the same four fixed entries. As a result, a DeviceNo the user saves never reaches
 * the exported config.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.cnc;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

@SDK.Model(name = "iiot_config_cnc_heidenhain_protocol",
        parent ="iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "cnc heidenhain 协议模型"
)
public class ConfigCncHeidenhainProtocol extends Model {

    static Property DeviceNo = Property.Integer()
            .displayName("设备编号")
            .defaultValue(1);


    /**
     * {
     *   "DeviceNo": 1,
     *   "StringFormat": 4,
     *   "MaxPackageLength": 40,
     *       "ClassType": "SIE.SCADA.IO.Heidenhain.HeidenhainConfig,SIE.SCADA.IO.Heidenhain.dll"
     * }
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData){
        // 不使用用户配置的数据，只给固定默认值
        Map<String, Object> jsonData = new HashMap<>();

        // The hard-coded 1 equals DeviceNo's default, but a changed stored value is not read. A
        // new map is built on each call, so callers may mutate it.
        jsonData.put("DeviceNo", 1);

        jsonData.put("StringFormat", 4);
        jsonData.put("MaxPackageLength", 40);

        jsonData.put("ClassType", "SIE.SCADA.IO.Heidenhain.HeidenhainConfig,SIE.SCADA.IO.Heidenhain.dll");

        return jsonData;
    }

}
