/*
 * Defines a data model under the base protocol model with IP, port and scan-rate fields, and
 * builds its outgoing JSON by taking the map from getBaseJson and setting a fixed ClassType string
 * on it; null protocol data returns null before any base call.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.instrument;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_instrument_sten_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data,
        displayName = "仪器 广州五所STEN  协议模型")
public class ConfigInstrumentStenProtocol extends Model {

    static Property IP = Property.String().displayName("IP").tooltips("请输入ip").defaultValue("127.0.0.1");
    static Property Port = Property.String().displayName("Port").tooltips("请输入Port").defaultValue("502");
    /**
     * Required, limited to 0 to 999999999 ms and defaulting to 2000; Port, by contrast, is a
     * string field whose default is the text "502".
     */
    static Property ScanRate = Property.Integer().displayName("轮询间隔(ms)").tooltips("请输入轮询间隔(ms)").defaultValue(2000).minValue(0).maxValue(999999999).isRequired();

    //重写此方法，组装回传给主站的json串格式
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // Map.put replaces any ClassType the base map already holds, so this fixed string is what
        // the output carries.
        jsonData.put("ClassType", "SIE.SCADA.IO.GDWHX.GDWHXDeviceSetting,SIE.SCADA.IO.GDWHX.dll");
        return jsonData;
    }

}
