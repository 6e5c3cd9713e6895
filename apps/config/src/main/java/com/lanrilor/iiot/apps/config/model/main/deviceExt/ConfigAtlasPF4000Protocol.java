/*
 * Holds PF4000 protocol settings, adding a required integer device address that defaults to 1.
 * getJson stamps the driver class name into the protocol map and re-parses DeviceNo with
 * NumberUtils.parseInteger.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_atlas_pf4000_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data,
        displayName = "ATLAS PF4000协议模型")
public class ConfigAtlasPF4000Protocol extends Model {
    static Property DeviceNo = (Property) Property.Integer().displayName("设备地址").tooltips("请输入设备地址").defaultValue(1).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        // Overwrites any ClassType already in the map. The map is changed in place and then
        // returned.
        protocolData.put("ClassType", "SIE.SCADA.IO.PF4000.PF4000Config,SIE.SCADA.IO.PF4000.dll");
        protocolData.put("DeviceNo", NumberUtils.parseInteger(protocolData.get("DeviceNo")));
        return protocolData;
    }
}
