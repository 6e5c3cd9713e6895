/*
 * Configuration data model for the FCTYL protocol, a child of iiot_config_base_protocol, with file
 * and backup directory strings and two required integers for scan period and backup retention.
 * getJson relies on getBaseJson, called through the record set, for every shared field and sets
 * only ClassType itself.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * smt FCTYL 协议参数类
 */
@SDK.Model(name = "iiot_config_smt_fctyl_protocol",parent="iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt FCTYL协议模型")
public class ConfigSmtFCTYLProtocal extends Model {
    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    static Property FloderPath_Bak =  Property.String().displayName("备份目录").tooltips("请输入备份目录");
    static  Property ScanRate=Property.Integer().displayName("采集周期(ms)").tooltips("请输入采集周期").defaultValue(2000).isRequired();
    static  Property LogSaveDays=Property.Integer().displayName("备份过期天数").tooltips("请输入备份过期天数").defaultValue(30).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        // Null protocol data short-circuits to null; getBaseJson is never called in that case.
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.FCTYL.FCTYLDeviceSetting,SIE.SCADA.IO.FCTYL.dll");
        return jsonData;
    }
}
