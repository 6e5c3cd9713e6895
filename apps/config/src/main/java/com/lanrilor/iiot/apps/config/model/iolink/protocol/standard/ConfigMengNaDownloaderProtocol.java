/*
 * Defines the data model for this downloader protocol, which holds one device address property,
 * and builds its JSON configuration. getJson returns null when protocolData is null; otherwise it
 * returns a new map of fixed values and reads neither rs nor protocolData.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.standard;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 协议抽象：MengNaDownloader协议
 */
@SDK.Model(name = "iiot_config_meng_na_downloader_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "MengNaDownloader 协议模型")
public class ConfigMengNaDownloaderProtocol extends Model {
    /**
     * 设备节点
     */
    static Property DeviceNo = Property.Integer().displayName("设备地址").tooltips("请输入设备地址").defaultValue(4).minValue(0).maxValue(999999999).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = new HashMap<>();

        jsonData.put("ClassType", "SIE.SCADA.IO.MengNaDownloader.MengNaDownloaderConfig,SIE.SCADA.IO.MengNaDownloader.dll");

        // Port, device number, string format and package length are literal values, not values
        // taken from the record.
        jsonData.put("ProgramPort", 8888);
        jsonData.put("DeviceNo", 1);
        jsonData.put("StringFormat", 4);
        jsonData.put("MaxPackageLength", 40);
        return jsonData;
    }
}
