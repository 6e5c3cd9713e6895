/*
 * Declares the AOIV5000 protocol's configuration data model under iiot_config_base_protocol,
 * holding only a file directory, a backup directory, a scan period and a retention period. getJson
 * copies nothing itself: it forwards the protocol data to getBaseJson and adds this protocol's
 * ClassType.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * smt AOIV5000 协议参数类
 */
@SDK.Model(name = "iiot_config_smt_aoiv5000_protocol",parent="iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt aoiv5000协议模型")
public class ConfigSmtAOIV5000Protocal extends Model {
    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    static Property FloderPath_Bak =  Property.String().displayName("备份目录").tooltips("请输入备份目录");
    /**
     * Required; the default of 2000 ms gives 60000 / 2000 = 30 collections per minute.
     */
    static  Property ScanRate=Property.Integer().displayName("采集周期(ms)").tooltips("请输入采集周期").defaultValue(2000).isRequired();
    static  Property LogSaveDays=Property.Integer().displayName("备份过期天数").tooltips("请输入备份过期天数").defaultValue(30).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.AOIV5000.AOIV5000DeviceSetting,SIE.SCADA.IO.AOIV5000.dll");
        return jsonData;
    }
}
