/*
 * Defines a data model under the base protocol model with a device number and a string-encoding
 * choice; getJson starts from the getBaseJson map for the record, then rewrites StringFormat and
 * adds fixed MaxPackageLength and ClassType entries before returning it.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.mitsubishi;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_mc_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data,
        displayName = "plc Mitsubishi的 MC 协议模型")
public class ConfigMitsubishiMcProtocol extends Model {

    static Property DeviceNo = Property.Integer().displayName("设备地址").tooltips("请输入设备地址").defaultValue(1).isRequired();
    /**
     * Keys "1" to "4" are strings, the LinkedHashMap keeps them in insertion order, and the
     * default "4" selects the ASCII entry.
     */
    static Property StringFormat = Property.Enum().displayName("字符串编码").values(new LinkedHashMap<String, String>(){{
        put("1", "GB2312");
        put("2", "Unicode");
        put("3", "UTF8");
        put("4", "ASCII");
    }}).defaultValue("4").isRequired();

    //重写此方法，组装回传给主站的json串格式
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // Replaces the stored StringFormat entry with NumberUtils.parseInteger applied to it, such
        // as to the key "4".
        jsonData.put("StringFormat", NumberUtils.parseInteger( jsonData.get("StringFormat")));
        // The fixed 40 is always written and overwrites any MaxPackageLength the base map held.
        jsonData.put("MaxPackageLength", 40);
        jsonData.put("ClassType", "SIE.SCADA.IO.MC.MCConfig,SIE.SCADA.IO.MC.dll");
        return jsonData;
    }



}
