/*
 * Configuration data model for the JTMCE protocol, extending iiot_config_base_protocol with file,
 * status and backup directories, a scan period, retention days and a flag for collecting the
 * previous day's data. getJson returns null for null input and otherwise the getBaseJson map with
 * this protocol's ClassType added.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * smt 回流焊1200 协议参数类
 */
@SDK.Model(name = "iiot_config_smt_jtmce_protocol",parent="iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt 回流焊1200协议模型")
public class ConfigSmtJTMCEProtocal extends Model {
    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    static Property EquStatusFloderPath = Property.String().displayName("状态目录").tooltips("请输入状态目录");
    static Property FloderPath_Bak =  Property.String().displayName("备份目录").tooltips("请输入备份目录");
    static  Property ScanRate=Property.Integer().displayName("采集周期(ms)").tooltips("请输入采集周期").defaultValue(2000).isRequired();
    static  Property LogSaveDays=Property.Integer().displayName("备份过期天数").tooltips("请输入备份过期天数").defaultValue(30).isRequired();
    /**
     * Required boolean that defaults to false, so previous-day collection stays off unless
     * switched on.
     */
    static  Property GetLastOneDay=Property.Boolean().displayName("采集前一天数据").defaultValue(false).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.JTMCE.JTMCEDeviceSetting,SIE.SCADA.IO.JTMCE.dll");
        return jsonData;
    }
}
