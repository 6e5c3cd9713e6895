/*
 * Declares the ICTSimba protocol's configuration data model, a child of iiot_config_base_protocol
 * holding file and backup directories plus required scan-period and retention integers. getJson
 * adds nothing of its own beyond ClassType to the map that getBaseJson returns through the record
 * set.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * smt ictsimba 协议参数类
 */
@SDK.Model(name = "iiot_config_smt_ictsimba_protocol",parent="iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt ictsimba协议模型")
public class ConfigSmtICTSimbaProtocal extends Model {
    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    static Property FloderPath_Bak =  Property.String().displayName("备份目录").tooltips("请输入备份目录");
    /**
     * Scan period in milliseconds, required; the 2000 default gives one pass every 2 seconds.
     */
    static  Property ScanRate=Property.Integer().displayName("采集周期(ms)").tooltips("请输入采集周期").defaultValue(2000).isRequired();
    static  Property LogSaveDays=Property.Integer().displayName("备份过期天数").tooltips("请输入备份过期天数").defaultValue(30).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.ICTSimba.ICTSimbaDeviceSetting,SIE.SCADA.IO.ICTSimba.dll");
        return jsonData;
    }
}
