/*
 * Defines the SPISKT protocol's configuration data model under iiot_config_base_protocol, with
 * FTP, file and backup directory strings and required scan-period and retention integers. getJson
 * yields null for null protocol data; otherwise it asks the record set for the shared getBaseJson
 * map and sets ClassType on it before returning that same map.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * smt SPISKT 协议参数类
 */
@SDK.Model(name = "iiot_config_smt_spi_skt_protocol",parent="iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt SPISKT协议模型")
public class ConfigSmtSPISKTProtocal extends Model {
    static Property FTPPath = Property.String().displayName("FTP目录").tooltips("请输入FTP目录");
    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    static Property FloderPath_Bak=  Property.String().displayName("备份目录").tooltips("请输入备份目录");
    /**
     * Required; the 2000 ms default means 30 scans per minute.
     */
    static  Property ScanRate=Property.Integer().displayName("采集周期(ms)").tooltips("请输入采集周期").defaultValue(2000).isRequired();
    static  Property LogSaveDays=Property.Integer().displayName("备份过期天数").tooltips("请输入备份过期天数").defaultValue(30).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {

        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.SPISTK.SPISTKDeviceSetting,SIE.SCADA.IO.SPISTK.dll");
        return jsonData;
    }
}
