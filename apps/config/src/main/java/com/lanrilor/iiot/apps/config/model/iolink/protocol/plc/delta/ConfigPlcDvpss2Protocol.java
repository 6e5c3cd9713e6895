/*
 * Declares a data model under the base protocol model, with four static properties: device
 * address, communication module, string encoding and packet length limit. getJson delegates the
 * common fields to getBaseJson via the record set, then rewrites the two enum entries as integers
 * and adds the fixed PLCType and ClassType values before returning the same map.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.delta;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 台达 DVPSS2 PLC 协议
 */
@SDK.Model(parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, name = "iiot_config_plc_dvpss2_protocol", displayName = "Plc Delta DVPSS2 协议模型")
public class ConfigPlcDvpss2Protocol extends Model {

    static Property DeviceNo = Property.Integer()
            .displayName("设备地址")
            .tooltips("请输入设备地址")
            .defaultValue(1)
            .isRequired();

    /**
     * The options are keyed "1" to "3" in insertion order, which LinkedHashMap preserves; the
     * default "1" is ASCII.
     */
    static Property CommunicationModel = Property.Enum()
            .displayName("通信模块")
            .tooltips("请选择通信模块")
            .values(new LinkedHashMap<String, String>() {{
                put("1", "ASCII");
                put("2", "RTU");
                put("3", "TCP");
            }})
            .defaultValue("1")
            .isRequired();

    /**
     * This field is not marked required, unlike the others, and it defaults to "4", ASCII.
     */
    static Property StringFormat = Property.Enum()
            .displayName("字符串编码")
            .values(new LinkedHashMap<String, String>() {{
                put("1", "GB2312");
                put("2", "Unicode");
                put("3", "UTF8");
                put("4", "ASCII");
            }})
            .defaultValue("4");

    static Property MaxPackageLength = Property.Integer()
            .displayName("数据包最大长度")
            .defaultValue(40)
            .minValue(1)
            .maxValue(60)
            .isRequired();

    /**
     * The cast of the rs.call result is unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        // Every later put works on this map, so a null return would throw NullPointerException.
        Map<String, Object> jsonData = (Map<String, Object>)rs.call("getBaseJson", protocolData);

        // A key such as "2" for Unicode is overwritten with the value NumberUtils.parseInteger
        // gives for it.
        jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
        jsonData.put("CommunicationModel", NumberUtils.parseInteger(jsonData.get("CommunicationModel")));

        // These are put after the base fields, so they replace any values getBaseJson supplied
        // under these keys.
        jsonData.put("PLCType", 2);
        jsonData.put("ClassType", "SIE.SCADA.IO.DVP.DVPConfig,SIE.SCADA.IO.DVP.dll");

        return jsonData;
    }
}
