/*
 * Defines the AOISKT protocol's configuration data model as a child of iiot_config_base_protocol,
 * with directory inputs for FTP, files, backups and pictures plus a scan period and a backup
 * retention period. getJson returns null for null input; otherwise it lets the record set's
 * getBaseJson assemble the common fields and adds this protocol's ClassType entry.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * smt AOISKT 协议参数类
 */
@SDK.Model(name = "iiot_config_smt_aoiskt_protocol",parent="iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt AOISKT协议模型")
public class ConfigSmtAOISKTProtocal extends Model {
    static Property FTPPath = Property.String().displayName("FTP目录").tooltips("请输入FTP目录");
    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    static Property FloderPath_Bak =  Property.String().displayName("备份目录").tooltips("请输入备份目录");
    static Property PictureFloderPath = Property.String().displayName("图片目录").tooltips("请输入图片目录");
    static Property PictureLocalPath = Property.String().displayName("本地目录").tooltips("请输入本地图片目录");
    static  Property ScanRate=Property.Integer().displayName("采集周期(ms)").tooltips("请输入采集周期").defaultValue(2000).isRequired();
    /**
     * Required integer with a default of 30 days, labelled as the backup expiry.
     */
    static  Property LogSaveDays=Property.Integer().displayName("备份过期天数").tooltips("请输入备份过期天数").defaultValue(30).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {

        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // put replaces any ClassType already present in the base map, so this value always wins.
        jsonData.put("ClassType", "SIE.SCADA.IO.AOISTK.AOISTKDeviceSetting,SIE.SCADA.IO.AOISTK.dll");
        return jsonData;
    }
}
