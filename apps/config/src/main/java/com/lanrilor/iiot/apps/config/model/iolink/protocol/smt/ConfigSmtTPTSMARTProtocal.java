/*
 * Declares the data model for a file-based SMT protocol, storing a folder, a backup folder, a scan
 * period and a backup expiry for each protocol record. Its getJson turns a record into driver JSON
 * by taking the shared base JSON and adding the driver class type.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/** 
 * @ClassName: ConfigSmtTPTSMARTProtocal 
 * @Description: smt tptsmart协议
 */
@SDK.Model(name = "iiot_config_smt_tptsmart_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "smt tptsmart协议模型")
public class ConfigSmtTPTSMARTProtocal extends Model {



    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    static Property FloderPath_Bak = Property.String().displayName("备份目录").tooltips("请输入备份目录");
    static Property ScanRate = Property.Integer().displayName("采集周期(ms)").tooltips("请输入采集周期").defaultValue(2000).isRequired();
    static Property LogSaveDays = Property.Integer().displayName("备份过期天数").tooltips("请输入备份过期天数").defaultValue(30).isRequired();


    /**
     * Returns null for a null record. Otherwise getBaseJson on rs must return a mutable map,
     * because the class type is put straight into it.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        //基础驱动信息
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        //驱动初始化信息
        jsonData.put("ClassType", "SIE.SCADA.IO.TPTSMART.TPTSMARTDeviceSetting,SIE.SCADA.IO.TPTSMART.dll");
        return jsonData;
    }
}
