/*
 * Defines the VBL10 protocol settings under the base protocol model: a device address, a port name
 * and two upload intervals in minutes. getJson takes the map from the record set's getBaseJson
 * call and sets a fixed ClassType string instead of the ProtocolEnums lookup that the sibling
 * models use.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.standard;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(
    name = "iiot_config_vbl10_protocol",
    parent = "iiot_config_base_protocol",
    type = SDK.Model.ModelType.Data,
    displayName = "VBL10 协议模型"
)
public class ConfigVbl10Protocol extends Model {
    /**
     * Address 0 is allowed, and the default is 1.
     */
    static Property DeviceNo = Property.Integer()
            .displayName("设备地址")
            .tooltips("请输入设备地址")
            .defaultValue(1)
            .minValue(0)
            .maxValue(999999999)
            .isRequired();

    /**
     * This field is required but, unlike the other fields here, has no default value.
     */
    static Property ComPort = Property.String()
            .displayName("端口")
            .tooltips("请输入端口")
            .isRequired();

    /**
     * Both intervals are in minutes, with status uploads every 3 and waveform uploads every 30 by
     * default.
     */
    static Property StatusScanRate = Property.Integer()
            .displayName("状上传取间隔(分)")
            .tooltips("请输入状上传取间隔(分)")
            .defaultValue(3)
            .minValue(-999999999)
            .maxValue(999999999)
            .isRequired();

    static Property WaveScanRate = Property.Integer()
            .displayName("波形上传间隔(分)")
            .tooltips("请输入波形上传间隔(分)")
            .defaultValue(30)
            .minValue(-999999999)
            .maxValue(999999999)
            .isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = rs.<Map<String, Object>>call("getBaseJson", protocolData);
        // This is a hard-coded type name plus library file, so pointing VBL10 at another
        // implementation means editing this string.
        jsonData.put("ClassType", "SIE.SCADA.IO.VBL10.VBL10Config,SIE.SCADA.IO.VBL10.dll");
        return jsonData;
    }
}
