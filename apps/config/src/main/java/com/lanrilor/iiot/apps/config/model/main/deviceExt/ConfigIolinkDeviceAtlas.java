/*
 * Extends the I/O link device model in place. For device type "PF4000" it returns the PF4000
 * device class string and the protocol model name iiot_config_atlas_pf4000_protocol, which is the
 * model ConfigAtlasPF4000Protocol declares. Any other type delegates to the inherited methods.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_config_iolink_device", parent = "iiot_config_iolink_device", type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "集中式配置 ATLAS拓展配置")
public class ConfigIolinkDeviceAtlas extends Model {


    public String getClassType(RecordSet rs, String deviceType) {
        if ("PF4000".equals(deviceType)) {
            // Names the same driver assembly as the protocol's ClassType, but with the Device
            // class instead of the Config class.
            return "SIE.SCADA.IO.PF4000.PF4000Device,SIE.SCADA.IO.PF4000.dll";
        } else {
            return (String) rs.callSuper(ConfigIolinkDeviceAtlas.class, "getClassType", deviceType);
        }
    }


    public String getProtocolModel(RecordSet rs, String deviceType) {
        if ("PF4000".equals(deviceType)) {
            return "iiot_config_atlas_pf4000_protocol";
        } else {
            return (String) rs.callSuper(ConfigIolinkDeviceAtlas.class, "getProtocolModel", deviceType);
        }
    }
}
