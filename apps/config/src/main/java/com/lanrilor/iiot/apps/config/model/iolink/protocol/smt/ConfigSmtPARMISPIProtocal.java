/*
 * Declares the PARMISPI protocol's configuration data model, parented to
 * iiot_config_base_protocol, with two directory strings and two required integers. getJson
 * delegates the shared fields to getBaseJson through the record set and then adds the ClassType
 * string; the order matters, since ClassType is written after the base map exists and overrides
 * any value it held.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * smt parmispi 协议参数类
 */
@SDK.Model(name = "iiot_config_smt_parmispi_protocol",parent="iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt parmispi协议模型")
public class ConfigSmtPARMISPIProtocal extends Model {
    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    static Property FloderPath_Bak =  Property.String().displayName("备份目录").tooltips("请输入备份目录");
    static  Property ScanRate=Property.Integer().displayName("采集周期(ms)").tooltips("请输入采集周期").defaultValue(2000).isRequired();
    /**
     * Required; defaults to 30 days.
     */
    static  Property LogSaveDays=Property.Integer().displayName("备份过期天数").tooltips("请输入备份过期天数").defaultValue(30).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.PARMISPI.PARMISPIDeviceSetting,SIE.SCADA.IO.PARMISPI.dll");
        return jsonData;
    }
}
